package com.alvavel.jira.documentvault;

import com.alvavel.jira.documentvault.utils.LicenseUtil;

/** Test only: a licence check that passes, handed to the host before the plug-in loads. */
public class LicensedLicenseUtil extends LicenseUtil {
    public LicensedLicenseUtil() {
        super(null);
    }

    @Override
    public boolean isLicensed() {
        return true;
    }
}
