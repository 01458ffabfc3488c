/*
 * Entry screen that decides where the app opens. initCurrentUser loads the cached Parse user. A
 * signed-in user goes to home if a company id is stored, otherwise to the groups list. With no
 * user, the app opens sign-up on first launch and sign-in otherwise. onCreate lays the window out
 * under the status bar, hides the action bar and asks Google Play services to become available.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

import com.elvotia.nanoapp.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.elvotia.nanoapp.ui.common.BaseActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseUser;


public final class SplashActivity extends BaseActivity {

    /**
     * Like openHome, this clears the task, so back cannot return to the splash screen.
     */
    private final void openGroups() {
        Intent intent = new Intent(this, GroupsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private final void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private final void routeUser() {
        // A stored company id means a company was already chosen or set up, so the groups list is
        // skipped.
        if (new AppPreferences(this).getCompanyId() != null) {
            openHome();
        } else {
            openGroups();
        }
    }

    @Override // com.elvotia.nanoapp.ui.common.BaseActivity
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override // com.elvotia.nanoapp.ui.common.BaseActivity
    protected void initCurrentUser() {
        setCurrentUser(ParseUser.getCurrentUser());
        if (getCurrentUser() != null) {
            routeUser();
        } else if (new AppPreferences(this).isFirstTimeLaunch()) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            redirectToSignIn();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Lets the layout draw under the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        // This may show a dialog to install or update Play services. The returned task is not
        // observed, so routing does not wait on it.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
    }
}
