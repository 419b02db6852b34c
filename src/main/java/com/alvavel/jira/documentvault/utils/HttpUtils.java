/*
 * Posts an object as a JSON body to a webhook URL with jsoup and logs the response; errors never
 * reach the caller.
 */
package com.alvavel.jira.documentvault.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.log4j.Logger;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HttpUtils {
    
    private static final Logger LOG = Logger.getLogger(HttpUtils.class);
    
    public static void postData(final String webhookUrl, final Object event) {
        try {
            // Send data
            Gson gson = new GsonBuilder().create();
            
            Connection c = Jsoup.connect(webhookUrl);
            
            c.requestBody(gson.toJson(event));
            c.ignoreContentType(true);
            // With content-type and HTTP-error checks off, any response, including a 4xx or 5xx
            // status, is parsed and logged instead of thrown.
            c.ignoreHttpErrors(true);
            c.header("Content-Type", "application/json");
            
            c.method(Connection.Method.POST);
            Document d = c.post();
            
            LOG.info("Result = " + d.data());
        } catch(Exception e) {
            String m = e.getMessage();
            // A null message or one mentioning an unexpected end of file is logged at info level;
            // every other failure is logged as an error.
            if ( m != null && m.indexOf("Unexpected end of file from server") < 0){
                LOG.error(e);
            } else {
                LOG.info("Response = " + (m == null ? "NULL" : m));
            }
        }
    }
}
