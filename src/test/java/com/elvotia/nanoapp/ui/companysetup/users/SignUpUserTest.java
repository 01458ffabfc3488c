/*
 * Drives the screen that adds a company member by username, through its username field and save
 * button, against the server behind the Backend helpers. Each test signs out, signs up a user with
 * a group, and only then builds the activity, so the company id in AppPreferences already exists
 * when the screen loads.
 */
package com.elvotia.nanoapp.ui.companysetup.users;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseUser;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpUserTest {
    private SignUpUserActivity activity;

    @Before public void setUp() throws Exception {
        ParseUser.logOut();
    }

    /**
     * Types the text exactly as given and clicks save, so callers control padding and case.
     */
    private void add(String username) {
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(username);
        activity.findViewById(R.id.btnSave).performClick();
    }

    @Test public void addsAnExistingUserAsAMember() throws Exception {
        ParseUser other = signUp();
        ParseUser.logOut();
        signUpWithGroup();
        String company = new AppPreferences(app()).getCompanyId();
        activity = Robolectric.buildActivity(SignUpUserActivity.class).setup().get();
        // The leading space and upper-casing check that the screen still finds the other user
        // after trimming and ignoring case.
        add(" " + other.getUsername().toUpperCase());
        await(() -> activity.isFinishing());
        assertEquals("User added successfully!", ShadowToast.getTextOfLatestToast());
        // Exactly one CompanyUser row must link this company to the added user, with role "user"
        // and status "active".
        JSONArray added = find("CompanyUser", new JSONObject().put("companyId", company).put("userId", other.getObjectId()));
        assertEquals(1, added.length());
        assertEquals("user", added.getJSONObject(0).getString("roleType"));
        assertEquals("active", added.getJSONObject(0).getString("status"));
    }

    @Test public void refusesAnEmptyOrUnknownUsername() throws Exception {
        signUpWithGroup();
        activity = Robolectric.buildActivity(SignUpUserActivity.class).setup().get();
        // Blank input counts as no username, and the dialog appears at once. The random address
        // then guarantees a user the server cannot find, so the screen stays open.
        add("  ");
        assertEquals("Please make sure you have provided a username!", dialogMessage());
        add("nobody" + UUID.randomUUID() + "@example.com");
        await(() -> dialogMessage().startsWith("Please ask them to register for Nano"));
        assertFalse(activity.isFinishing());
    }
}
