/*
 * Wraps java.net.http calls to a test host and keeps each response's status, raw bytes and the
 * full response object. send is the one place that builds a request. It adds Basic authorization,
 * using the user name as both name and password, only when a user is given, and a Content-Type
 * only when one is given. get, form and multipart encode their bodies and delegate to send.
 * formFields turns a served HTML page into the name, value list that form takes, so a page can be
 * posted back the way a browser would.
 */
package com.alvavel.jira.documentvault;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInJira;

/** A user's HTTP calls to the host: Basic log-in with the seed password (the user name), or anonymous. */
public final class Http {
    /**
     * Created once and reused by every request this class sends.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public final int status;
    public final byte[] bytes;
    public final HttpResponse<byte[]> response;

    private Http(HttpResponse<byte[]> response) {
        this.response = response;
        this.status = response.statusCode();
        // The handler used in send reads the whole body into memory, so bytes is complete as soon
        // as the response returns.
        this.bytes = response.body();
    }

    public String body() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public JsonElement json() {
        // Parses the body, decoded as UTF-8, as JSON.
        return JsonParser.parseString(body());
    }

    public static Http send(StandInJira jira, String method, String path, String user, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(jira.getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (user != null) {
            // The password is the user name, so user rw sends the Base64 encoding of rw:rw.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return new Http(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()));
    }

    public static Http get(StandInJira jira, String path, String user) throws Exception {
        return send(jira, "GET", path, user, null, null);
    }

    /** A form-encoded request; fields are name, value pairs. */
    public static Http form(StandInJira jira, String method, String path, String user, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Steps two at a time over name, value pairs; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException. A repeated name, as for multi-value pickers, is sent
        // again as its own pair.
        for (int i = 0; i < fields.length; i += 2) {
            // URLEncoder turns spaces into +, so " a " is sent as +a+ and the server sees the
            // spaces again.
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return send(jira, method, path, user, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * What a browser sends for the page's first form, as name, value pairs: text and hidden inputs, checked boxes,
     * selected options and text areas; inputs of another form, disabled ones, buttons and files are left out.
     */
    public static List<String> formFields(String page) {
        // Only the text up to the first </form> is searched. A page without a form makes indexOf
        // return -1, and substring then throws.
        String form = page.substring(page.indexOf("<form"), page.indexOf("</form>"));
        // The first alternative matches an input tag, with group 1 holding its attributes. The
        // second matches a select or textarea up to its own closing tag via the \2 backreference:
        // group 2 is the tag name, group 3 its attributes and group 4 its content. DOTALL lets
        // that content span lines.
        Matcher field = Pattern.compile("<input([^>]*)>|<(select|textarea)([^>]*)>(.*?)</\\2>", Pattern.DOTALL).matcher(form);
        List<String> fields = new ArrayList<>();
        while (field.find()) {
            String attributes = field.group(1) != null ? field.group(1) : field.group(3);
            String name = attribute(attributes, "name");
            // An input without a type counts as text. A select or textarea takes its tag name as
            // its type, so the checks below can tell the two apart.
            String type = Objects.requireNonNullElse(attribute(attributes, "type"), field.group(1) != null ? "text" : field.group(2));
            // checked is searched as a whole word anywhere in the attributes.
            boolean checked = attributes.matches("(?s).*\\bchecked\\b.*");
            // A field is skipped when it has no name, is bound to another form, is disabled, is a
            // submit, button or file input, or is an unchecked checkbox or radio.
            if (name == null || attribute(attributes, "form") != null || attributes.contains(" disabled")
                    || type.matches("submit|button|file") || type.matches("checkbox|radio") && !checked) {
                continue;
            }
            // A checked box or radio without a value attribute sends "on", as browsers do; any
            // other field without one sends an empty string.
            String value = Objects.requireNonNullElse(attribute(attributes, "value"), type.matches("checkbox|radio") ? "on" : "");
            if ("textarea".equals(type)) {
                // A textarea's content is taken raw from between its tags, overriding any value
                // attribute.
                value = field.group(4);
            } else if ("select".equals(type)) {
                Matcher option = Pattern.compile("<option([^>]*)>([^<]*)").matcher(field.group(4));
                // The first option sets the default, and each later option marked selected
                // overwrites it, so the last selected option wins. An option without a value
                // attribute uses its trimmed text. A select with no options keeps the empty
                // default.
                for (boolean first = true; option.find(); first = false) {
                    if (first || option.group(1).contains(" selected")) {
                        value = Objects.requireNonNullElse(attribute(option.group(1), "value"), option.group(2).trim());
                    }
                }
            }
            fields.add(name);
            // Only these four entities are decoded. &amp; is decoded last, so &amp;lt; ends as
            // &lt; rather than <.
            fields.add(value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return fields;
    }

    private static String attribute(String attributes, String name) {
        // The name must start the string or follow whitespace, so "name" does not match inside
        // "data-name". Only double-quoted values are found, and the first match wins.
        Matcher value = Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"").matcher(attributes);
        return value.find() ? value.group(1) : null;
    }

    /** A multipart request; parts are name, file name (null for a plain field), content triples. */
    public static Http multipart(StandInJira jira, String method, String path, String user, String... parts) throws Exception {
        // nanoTime varies the boundary between calls.
        String boundary = "----standin" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 3) {
            // A null file name makes a plain form field. Otherwise a filename is added with a
            // Content-Type guessed from its extension, falling back to application/octet-stream;
            // a.txt, for example, gets text/plain.
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
                    + (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: "
                    + Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(parts[i + 1]), "application/octet-stream")) + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(parts[i + 2].getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter is the boundary with two extra trailing dashes.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(jira, method, path, user, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }
}
