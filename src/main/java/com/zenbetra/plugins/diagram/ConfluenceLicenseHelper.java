package com.zenbetra.plugins.diagram;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.prefs.Preferences;

/**
 * Makes the plugin's TrueLicense licence manager. An installed licence is kept in the user preferences of this
 * package and checked with the public key store "publicCerts.store" beside this class. Neither a store nor a
 * licence ships with the plugin, and the store password is drawn at random, so no store opens and verify() refuses.
 */
public class ConfluenceLicenseHelper
{
    public static LicenseManager getLicenseManager()
    {
        String unknownPassword = "k1" + new BigInteger(130, new SecureRandom()).toString(36);
        return new LicenseManager(new DefaultLicenseParam("ZenbetraUIDiagram",
                Preferences.userNodeForPackage(ConfluenceLicenseHelper.class),
                new DefaultKeyStoreParam(ConfluenceLicenseHelper.class, "publicCerts.store", "publiccert", unknownPassword, unknownPassword),
                new DefaultCipherParam(unknownPassword)));
    }
}
