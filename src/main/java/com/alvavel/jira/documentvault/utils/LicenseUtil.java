/*
 * Wraps the plugin license manager to report whether the add-on holds a valid license;
 * canUserSeeDocumentVault calls isLicensed before any other access check.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.log4j.Logger;

/**
 * Used to check for the status of license
 */
public class LicenseUtil {
    static final Logger LOG = Logger.getLogger(LicenseUtil.class);
    
    private final PluginLicenseManager licenseManager;
    
    public LicenseUtil(final PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
    
    /**
     * Check if license is OK
     * @return true if a valid license is defined
     */
    public boolean isLicensed() {
        // A null license manager means unlicensed; otherwise a license must be present and valid,
        // and exceptions from the manager are logged rather than thrown.
        boolean licenseOk = licenseManager != null;
        
        if (licenseOk){
            try {
                licenseOk = licenseManager.getLicense().isDefined();
                if(licenseOk){
                    PluginLicense pluginLicense = licenseManager.getLicense().get();
                    licenseOk = pluginLicense.isValid();                    
                }
            }catch(Exception exception) {
                LOG.error(exception);
            }            
        }
        
        return licenseOk;
    }
}
