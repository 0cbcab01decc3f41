// Stand-in for the licensing library (not its real class), for building and running the plugin without it:
// the plugin's licence page: it shows the licence state that the plugin's TrueLicense LicenseManager verifies.
package net.customware.license.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import de.schlichtherle.license.LicenseManager;

public abstract class AbstractLicenseAction extends ConfluenceActionSupport
{
    private String licenseState;

    protected abstract LicenseManager createLicenseManager();

    public abstract String getPluginName();

    public abstract String getEulaPath();

    public String execute()
    {
        try
        {
            createLicenseManager().verify();
            licenseState = "Licensed";
        }
        catch (Exception e)
        {
            licenseState = "Not licensed: " + e.getLocalizedMessage();
        }
        return SUCCESS;
    }

    public String getLicenseState()
    {
        return licenseState;
    }
}
