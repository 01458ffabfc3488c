/*
 * Checks HomeActivity's options menu and resume behaviour for a signed-in admin of a fresh group.
 * Setting the activity up runs it through resume, and the test first waits for the membership
 * stored in AppPreferences to get lastActive on the server. Each menu id is then clicked and the
 * Intent the activity starts is compared with the expected screen class.
 */
package com.elvotia.nanoapp.ui;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.companysetup.CompanyInfoActivity;
import com.elvotia.nanoapp.ui.companysetup.users.CompanyUsersActivity;
import com.elvotia.nanoapp.ui.messages.AddChatGroupActivity;
import com.elvotia.nanoapp.ui.messages.SelectChatUsersActivity;
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity;
import com.elvotia.nanoapp.ui.posts.PostEditorActivity;
import com.elvotia.nanoapp.ui.verifyuser.ChangePasswordActivity;
import com.elvotia.nanoapp.ui.verifyuser.GroupsActivity;
import com.elvotia.nanoapp.ui.verifyuser.SetUpActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseUser;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before public void setUp() {
        // Each test starts signed out, so the user that signUpWithGroup creates is the only
        // current user.
        ParseUser.logOut();
    }

    @Test public void menuOpensTheScreensAndResumeMarksTheMemberActive() throws Exception {
        signUpWithGroup();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String member = new AppPreferences(app()).getCompanyUserId();
        // Resume's update reaches the server asynchronously, so the field is polled rather than
        // read once.
        awaitTrue(() -> get("CompanyUser", member).has("lastActive"));

        // Map.of takes at most ten pairs and iterates in no set order; order does not matter
        // because each click's Intent is taken right after it.
        Map<Integer, Class<?>> screens = Map.of(R.id.action_new_post, PostEditorActivity.class,
                R.id.action_new_message, SelectChatUsersActivity.class, R.id.action_new_chat_group, AddChatGroupActivity.class,
                R.id.action_group_setup, CompanyInfoActivity.class, R.id.action_group_users, CompanyUsersActivity.class,
                R.id.action_switch_group, GroupsActivity.class, R.id.action_my_account, MyAccountActivity.class,
                R.id.action_change_password, ChangePasswordActivity.class, R.id.action_new_workspace, SetUpActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // The click must be handled, and exactly one started Intent is then consumed, keeping
            // Robolectric's queue in step with the map.
            assertTrue(shadowOf(home).clickMenuItem(screen.getKey()));
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(screen.getValue().getName(), intent.getComponent().getClassName());
            // These two screens also take an extra that selects new-item mode.
            if (screen.getValue() == PostEditorActivity.class) assertEquals("new", intent.getStringExtra("mode"));
            if (screen.getValue() == AddChatGroupActivity.class) assertEquals("new", intent.getStringExtra("type"));
        }
    }
}
