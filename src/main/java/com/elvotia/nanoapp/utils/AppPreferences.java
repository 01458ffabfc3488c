/*
 * Thin wrapper over one SharedPreferences file, with typed getters and setters for the selected
 * company and its membership plus two launch flags. Every instance reads the same file, so a value
 * set through one instance is visible through another. Writes use apply, which updates memory at
 * once and writes to disk in the background; string getters return null when a key was never set
 * or has been cleared.
 */
package com.elvotia.nanoapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the chosen company (group) and membership, and launch flags.
 */
public final class AppPreferences {
    private static final String FIRST_TIME_LAUNCH = "isFirstTimeLaunch";
    private static final String FIRST_BUILD = "isFirstBuild";
    private static final String COMPANY_USER_ID = "companyUserId";
    private static final String COMPANY_ID = "companyId";
    private static final String COMPANY_NAME = "companyName";
    private static final String COMPANY_ROLE = "companyRole";
    private static final String COMPANY_STATUS = "companyStatus";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences("nano-preferences", Context.MODE_PRIVATE);
    }

    /** Writes the launch flags' defaults where they are not set yet. */
    public void initialize() {
        // Each flag is written with its current value, which is true when unset, so a flag already
        // set to false stays false. Example: on first run both keys are absent and both become
        // true; calling initialize again changes nothing.
        preferences.edit().putBoolean(FIRST_TIME_LAUNCH, isFirstTimeLaunch()).putBoolean(FIRST_BUILD, isFirstBuild()).apply();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true when the key is absent.
        return preferences.getBoolean(FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean firstTimeLaunch) {
        preferences.edit().putBoolean(FIRST_TIME_LAUNCH, firstTimeLaunch).apply();
    }

    public boolean isFirstBuild() {
        return preferences.getBoolean(FIRST_BUILD, true);
    }

    public void setFirstBuild(boolean firstBuild) {
        preferences.edit().putBoolean(FIRST_BUILD, firstBuild).apply();
    }

    public void setSetUpRequired(boolean setUpRequired) {
        preferences.edit().putBoolean("isSetUpRequired", setUpRequired).apply();
    }

    public void setCompanySelectionRequired(boolean companySelectionRequired) {
        preferences.edit().putBoolean("isCompanySelectionRequired", companySelectionRequired).apply();
    }

    public String getCompanyUserId() {
        // null means no company membership is stored.
        return preferences.getString(COMPANY_USER_ID, null);
    }

    public void setCompanyUserId(String companyUserId) {
        preferences.edit().putString(COMPANY_USER_ID, companyUserId).apply();
    }

    public String getCompanyId() {
        return preferences.getString(COMPANY_ID, null);
    }

    public void setCompanyId(String companyId) {
        preferences.edit().putString(COMPANY_ID, companyId).apply();
    }

    public String getCompanyName() {
        return preferences.getString(COMPANY_NAME, null);
    }

    public void setCompanyName(String companyName) {
        preferences.edit().putString(COMPANY_NAME, companyName).apply();
    }

    public String getCompanyRole() {
        return preferences.getString(COMPANY_ROLE, null);
    }

    public void setCompanyRole(String companyRole) {
        preferences.edit().putString(COMPANY_ROLE, companyRole).apply();
    }

    public void setCompanyStatus(String companyStatus) {
        preferences.edit().putString(COMPANY_STATUS, companyStatus).apply();
    }

    /**
     * Each clear removes one key, after which its getter returns null again.
     */
    public void clearCompanyUserId() {
        clear(COMPANY_USER_ID);
    }

    public void clearCompanyId() {
        clear(COMPANY_ID);
    }

    public void clearCompanyName() {
        clear(COMPANY_NAME);
    }

    public void clearCompanyStatus() {
        clear(COMPANY_STATUS);
    }

    public void clearCompanyRole() {
        clear(COMPANY_ROLE);
    }

    /**
     * These remove keys that no setter here writes; removing an absent key does nothing.
     */
    public void clearAccountId() {
        clear("accountId");
    }

    public void clearAccountName() {
        clear("accountName");
    }

    public void clearThingDefinitionId() {
        clear("thingDefinitionId");
    }

    public void clearThingDefinitionName() {
        clear("thingDefinitionName");
    }

    public void clearAppDisplayFragment() {
        clear("appDisplayFragment");
    }

    private void clear(String key) {
        // Each clear is its own apply, so clearing several keys makes several separate edits
        // instead of one batch.
        preferences.edit().remove(key).apply();
    }
}
