package lib3c.ui;

import lib3c.inapps.ilib3c_inapps;

/**
 * The icon pack's in-app products, loaded by name by lib3c_inapp.getInApps(). Only the purchases
 * its screens gate have an ID: the advanced theme items, the ads removal and the pro version.
 * Every other feature is not in this app and has none.
 */
@SuppressWarnings("SameReturnValue")
public class lib3c_inapps implements ilib3c_inapps {
    /**
     * The two real in-app products, the only IDs returned by getAllIDs.
     */
    private static final String ADVANCED_THEME = "advanced_theme";
    private static final String ADS_REMOVAL = "ads_removal";
    // the in-app list opens the pro version's store page by this ID, so it is a package name and
    // not one of the in-app products (getAllIDs)
    private static final String PRO = "ccc71.ip.pro";

    @Override
    public String getAdvancedThemeID() {
        return ADVANCED_THEME;
    }

    @Override
    public String getBuildPresetsID() {
        return null;
    }

    @Override
    public String getFullRecordingID() {
        return null;
    }

    @Override
    public String getManageTabsID() {
        return null;
    }

    @Override
    public String getMultiWatches() {
        return null;
    }

    @Override
    public String getAutoMarkers() {
        return null;
    }

    @Override
    public String getSortApps() {
        return null;
    }

    @Override
    public String getTrim() {
        return null;
    }

    @Override
    public String getChargerConfig() {
        return null;
    }

    @Override
    public String getAutoKillID() {
        return null;
    }

    @Override
    public String getPercentMV() {
        return null;
    }

    @Override
    public String getCleanSystem() {
        return null;
    }

    @Override
    public String getAppsInstall() {
        return null;
    }

    @Override
    public String getBoost() {
        return null;
    }

    @Override
    public String getFileMultiSelectID() {
        return null;
    }

    @Override
    public String getMultiSDLinksID() {
        return null;
    }

    @Override
    public String getWidgetsID() {
        return null;
    }

    @Override
    public String getMultiApps() {
        return null;
    }

    @Override
    public String getMultiSchedules() {
        return null;
    }

    @Override
    public String getMultiBatteries() {
        return null;
    }

    @Override
    public String getMultiLimits() {
        return null;
    }

    @Override
    public String getMultiBackups() {
        return null;
    }

    @Override
    public String getMultiNotifs() {
        return null;
    }

    @Override
    public String getMultiOverlays() {
        return null;
    }

    @Override
    public String getMultiProfiles() {
        return null;
    }

    @Override
    public String getRateID() {
        return null;
    }

    @Override
    public String getProID() {
        return PRO;
    }

    @Override
    public String getAdsRemovalID() {
        return ADS_REMOVAL;
    }

    @Override
    public String[] getAllIDs() {
        // Only the purchasable products: PRO is a package name and is left out, and the features
        // whose getters return null have no product to list.
        return new String[] { ADVANCED_THEME, ADS_REMOVAL };
    }
}
