/*
 * Declares one getter per paid feature that returns that feature's product identifier, plus
 * getAllIDs for the whole list. lib3c_inapp.getInApps loads an implementation by reflection, and
 * its fallback returns null for every single ID.
 */
package lib3c.inapps;

public interface ilib3c_inapps {
    String getAdvancedThemeID();
    String getBuildPresetsID();
    String getFullRecordingID();
    String getManageTabsID();
    String getMultiWatches();
    String getAutoMarkers();
    String getSortApps();
    String getTrim();
    String getChargerConfig();
    String getAutoKillID();
    String getPercentMV();
    String getCleanSystem();
    String getAppsInstall();
    String getBoost();
    String getFileMultiSelectID();
    String getMultiSDLinksID();
    String getWidgetsID();
    String getMultiApps();
    String getMultiSchedules();
    String getMultiBatteries();
    String getMultiLimits();
    String getMultiBackups();
    String getMultiNotifs();
    String getMultiOverlays();
    String getMultiProfiles();
    String getRateID();
    String getProID();
    String getAdsRemovalID();
    /**
     * The fallback implementation returns an empty array here, never null.
     */
    String[] getAllIDs();
}
