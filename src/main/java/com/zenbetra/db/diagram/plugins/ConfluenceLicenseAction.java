/*
 * Plugs this plugin into the shared license action by supplying the license manager from
 * ConfluenceLicenseHelper, a localized plugin name and the download-resource path of the EULA.
 */
package com.zenbetra.db.diagram.plugins;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.confluence.AbstractLicenseAction;

public class ConfluenceLicenseAction extends AbstractLicenseAction
{
    
    public ConfluenceLicenseAction()
    {        
    }
    
    protected LicenseManager createLicenseManager()
    {            
        return ConfluenceLicenseHelper.getLicenseManager();
    }

    @Override
    public String getPluginName()
    {        
        return getText("com.zenbetra.db.diagram.plugins.ConfluenceLicenseAction.plugin.name");
    }
    
    @Override
    public String getEulaPath()
    {        
        // Points to eula.txt under the plugin's web resource key.
        return "/download/resources/com.zenbetra.integration.dbconfluence:ZenbetraDBDiagram-key/eula.txt";
    }

}
