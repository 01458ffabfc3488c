/*
 * Creates a company for the current user as soon as the screen opens. It builds a company named
 * "My Nano" and an admin membership that links the user to it, then saves both in one background
 * batch. On success it records the company's id, name, role and status in preferences, marks setup
 * and company selection as done, and opens home with a cleared back stack. On failure it shows an
 * error and stays on this screen.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.elvotia.nanoapp.ui.common.BaseActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.elvotia.nanoapp.utils.CommonUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import core.data.source.remote.model.CompanyObject;
import core.data.source.remote.model.CompanyUserObject;
import core.data.source.remote.model.ParseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public final class SetUpActivity extends BaseActivity {
    private HashMap _$_findViewCache;
    /**
     * Set in onCreate before registerCompany runs, because the save callback reads it.
     */
    private AppPreferences prefs;

    private final void registerCompany() {
        // Both objects go into this one list so a single saveAllInBackground call saves them
        // together.
        ArrayList objects = new ArrayList();
        ParseEntity companyInstance = ParseObject.create(CompanyObject.class);
        companyInstance.setActive();
        CompanyObject companyObject = (CompanyObject) companyInstance;
        CommonUtils commonUtils = CommonUtils.instance;
        // The generated id is kept in a local so the callback can store it in preferences without
        // reading it from the saved object.
        String companyId = commonUtils.randomAlphanumeric(32);
        companyObject.put("objectId", companyId);
        companyObject.put("name", "My Nano");
        // With no signed-in user this throws a NullPointerException before anything is built or
        // saved.
        ParseUser currentUser = Objects.requireNonNull(getCurrentUser());
        companyObject.put("createdUser", currentUser);
        companyObject.put("createdUserId", currentUser.getObjectId());
        companyObject.put("status", "active");
        companyObject.put("parentApp", "app");
        companyObject.put("timestamp", new Date());
        // The company code is a separate 7-character random string from the same helper.
        companyObject.put("companyCode", CommonUtils.instance.randomAlphanumeric(7));
        ParseEntity companyUserInstance = ParseObject.create(CompanyUserObject.class);
        companyUserInstance.setActive();
        CompanyUserObject companyUserObject = (CompanyUserObject) companyUserInstance;
        String companyUserId = commonUtils.randomAlphanumeric(32);
        companyUserObject.put("objectId", companyUserId);
        companyUserObject.put("user", currentUser);
        companyUserObject.put("userId", currentUser.getObjectId());
        // The membership stores the company both as a pointer and as an id string; the id comes
        // from getObjectIdOf.
        companyUserObject.put("company", companyObject);
        companyUserObject.put("companyId", getObjectIdOf(companyObject));
        companyUserObject.put("status", "active");
        companyUserObject.put("timestamp", new Date());
        companyUserObject.put("roleType", "admin");
        // Starting at 0 keeps the unread badge hidden when GroupsAdapter shows this membership.
        companyUserObject.put("unreadMessages", 0);
        objects.add(companyObject);
        objects.add(companyUserObject);
        ParseObject.saveAllInBackground(objects, new SaveCallback() {
            @Override
            public final void done(ParseException exception) {
                if (exception == null) {
                    AppPreferences currentPrefs = SetUpActivity.this.prefs;
                    // Setup is marked done on the instance made in onCreate. The company fields
                    // below are written through a second instance.
                    currentPrefs.setSetUpRequired(false);
                    AppPreferences newPrefs = new AppPreferences(SetUpActivity.this);
                    // SplashActivity opens home rather than the groups list when getCompanyId is
                    // non-null.
                    newPrefs.setCompanyUserId(companyUserId);
                    newPrefs.setCompanyId(companyId);
                    // The name, role and status are read back from the objects just saved, so they
                    // match what was sent.
                    newPrefs.setCompanyName(companyObject.getString("name"));
                    newPrefs.setCompanyRole(companyUserObject.getString("roleType"));
                    newPrefs.setCompanyStatus(companyUserObject.getString("status"));
                    newPrefs.setCompanySelectionRequired(false);
                    SetUpActivity.this.openHome();
                } else {
                    SetUpActivity.this.showErrorDialog("There was an issue registering this company. Please try again!");
                }
            }
        });
    }

    private final void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // The two flags together clear the back stack, so back cannot return to this setup screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override // com.elvotia.nanoapp.ui.common.BaseActivity
    protected int getLayoutId() {
        return R.layout.activity_set_up;
    }

    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View foundView = findViewById(id);
        this._$_findViewCache.put(Integer.valueOf(id), foundView);
        return foundView;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.prefs = new AppPreferences(this);
        TextView textView = (TextView) _$_findCachedViewById(R.id.lblMessage);
        textView.setTypeface(getRegularTypeface());
        // The save starts directly from onCreate, so each creation of this activity starts a new
        // registration.
        registerCompany();
    }
}
