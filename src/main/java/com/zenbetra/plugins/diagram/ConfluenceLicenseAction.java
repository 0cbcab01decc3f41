/*
 * License management action for the Confluence plugin, handing AbstractLicenseAction the shared
 * license manager from ConfluenceLicenseHelper, a localized plugin name and the path to the
 * bundled EULA resource.
 */
package com.zenbetra.plugins.diagram;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.confluence.AbstractLicenseAction;

public class ConfluenceLicenseAction extends AbstractLicenseAction {
	protected LicenseManager createLicenseManager() {
		return ConfluenceLicenseHelper.getLicenseManager();
	}

	public String getPluginName() {
		return getText("com.zenbetra.plugins.diagram.ConfluenceLicenseAction.plugin.name");
	}

	public String getEulaPath() {
		return "/download/resources/com.zenbetra.integration.confluence:ZenbetraUIDiagram-key/eula.txt";
	}
}
