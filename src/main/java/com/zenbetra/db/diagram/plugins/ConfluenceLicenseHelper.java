package com.zenbetra.db.diagram.plugins;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseManager;

import java.util.prefs.Preferences;

/**
 * Makes the plugin's TrueLicense licence manager. An installed licence is kept in the user preferences of this
 * package and checked with the public key store "publicCerts.store" beside this class. Neither a store nor a
 * licence ships with the plugin, so verify() refuses; the password only meets TrueLicense's password policy and
 * opens nothing.
 */
public class ConfluenceLicenseHelper
{
    private static final String NO_STORE_PASSWORD = "nostore1";

    public static LicenseManager getLicenseManager()
    {
        return new LicenseManager(new DefaultLicenseParam("ZenbetraDBDiagram",
                Preferences.userNodeForPackage(ConfluenceLicenseHelper.class),
                new DefaultKeyStoreParam(ConfluenceLicenseHelper.class, "publicCerts.store", "publiccert", NO_STORE_PASSWORD, NO_STORE_PASSWORD),
                new DefaultCipherParam(NO_STORE_PASSWORD)));
    }
}
