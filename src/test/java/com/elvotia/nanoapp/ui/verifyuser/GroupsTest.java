/*
 * Exercises the group list and the group creation screen under Robolectric against the Parse
 * backend, seeding memberships through the Backend helpers. The list tests check which memberships
 * are shown and in what order, and that picking one stores the group in AppPreferences, records a
 * visit and opens Home as a new task. The AddGroupActivity tests check that a trimmed name creates
 * an active company with an admin membership, and that a blank name is refused while skipping
 * leaves no group id stored.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseUser;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Both flags together make the started screen the only one in a fresh task, so back cannot
     * return to the group list.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Before public void setUp() {
        ParseUser.logOut();
    }

    @Test public void listsActiveGroupsByNameAndOpensTheChosenOne() throws Exception {
        ParseUser user = signUp();
        String beta = membership(user, "beta", "active", "app", "active", 0);
        membership(user, "Alpha", "active", "app", "active", 3);
        membership(user, "Archived", "archived", "app", "active", 0);
        membership(user, "Other app", "active", "other", "active", 0);
        membership(user, "Left", "active", "app", "inactive", 0);
        GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        // Two rows remain: Archived, Other app and Left each differ from Alpha and beta in a
        // single argument of membership, and each of those differences keeps the group off the
        // list.
        await(() -> list.getAdapter().getCount() == 2);
        View alpha = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        // Alpha comes first although beta was created first, so rows follow names, not creation
        // order.
        assertEquals("Alpha", ((TextView) alpha.findViewById(R.id.lblCompanyName)).getText().toString());
        // Alpha's unread count of 3 is shown as text in its badge.
        assertEquals("3", ((TextView) alpha.findViewById(R.id.lblUnreadMessages)).getText().toString());
        assertEquals("beta", ((TextView) second.findViewById(R.id.lblCompanyName)).getText().toString());
        // With 0 unread, beta's notification badge is hidden rather than showing 0.
        assertEquals(View.GONE, second.findViewById(R.id.notificationHolder).getVisibility());

        activity.findViewById(R.id.fabAdd).performClick();
        assertEquals(AddGroupActivity.class, target(awaitStarted()));
        shadowOf(activity).clickMenuItem(R.id.action_my_account);
        assertEquals(MyAccountActivity.class, target(awaitStarted()));

        // Choosing beta opens Home as a new task and stores the membership id, company id, name
        // and the role user.
        second.findViewById(R.id.contentHolder).performClick();
        Intent home = awaitStarted();
        assertEquals(HomeActivity.class, target(home));
        assertEquals(NEW_TASK, home.getFlags());
        AppPreferences preferences = new AppPreferences(app());
        JSONObject membership = get("CompanyUser", beta);
        String company = membership.getJSONObject("company").getString("objectId");
        assertEquals(beta, preferences.getCompanyUserId());
        assertEquals(company, preferences.getCompanyId());
        assertEquals("beta", preferences.getCompanyName());
        assertEquals("user", preferences.getCompanyRole());
        JSONObject visit = new JSONObject().put("userId", user.getObjectId()).put("companyId", company);
        // The visit is saved in the background, so the test polls until exactly one CompanyVisit
        // matches this user and company.
        awaitTrue(() -> find("CompanyVisit", visit).length() == 1);
    }

    @Test public void noGroupsOpensAddGroupAndOfflineShowsDialogs() throws Exception {
        signUp();
        GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        // With no memberships the list hands off to AddGroupActivity straight away, also as a new
        // task.
        Intent addGroup = awaitStarted();
        assertEquals(AddGroupActivity.class, target(addGroup));
        assertEquals(NEW_TASK, addGroup.getFlags());

        // Once offline, the add button and the account menu each show a dialog, and the final
        // check confirms that neither started a screen.
        goOffline();
        activity.findViewById(R.id.fabAdd).performClick();
        assertTrue(dialogMessage().startsWith("It looks like you are not connected to a network. Before creating"));
        shadowOf(activity).clickMenuItem(R.id.action_my_account);
        assertTrue(dialogMessage().endsWith("Before accessing your account and profile, please make sure you are online!"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test public void addGroupCreatesTheGroupWithAnAdminMembership() throws Exception {
        ParseUser user = signUp();
        // A random suffix keeps the name from matching a group left by an earlier run.
        String name = "Team " + UUID.randomUUID().toString().substring(0, 6);
        AddGroupActivity activity = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.appName)).setText("  " + name + " ");
        activity.findViewById(R.id.btnNext).performClick();
        Intent home = awaitStarted();
        assertEquals(HomeActivity.class, target(home));
        assertEquals(NEW_TASK, home.getFlags());

        AppPreferences preferences = new AppPreferences(app());
        JSONObject company = get("Company", preferences.getCompanyId());
        // The expected value is the bare name, so the spaces typed around it must have been
        // trimmed before the company was created.
        assertEquals(name, company.getString("name"));
        assertEquals("active", company.getString("status"));
        assertEquals("app", company.getString("parentApp"));
        JSONObject membership = get("CompanyUser", preferences.getCompanyUserId());
        assertEquals(preferences.getCompanyId(), membership.getString("companyId"));
        assertEquals(user.getObjectId(), membership.getString("userId"));
        assertEquals("admin", membership.getString("roleType"));
        assertEquals(name, preferences.getCompanyName());
        assertEquals("admin", preferences.getCompanyRole());
    }

    @Test public void addGroupRefusesAnEmptyNameAndSkipOpensHome() throws Exception {
        signUp();
        AddGroupActivity activity = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.appName)).setText("   ");
        // A name of only spaces counts as empty once trimmed.
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("Please make sure you name your group!", dialogMessage());

        // Skipping still opens Home, but with no group chosen no company id is stored.
        activity.findViewById(R.id.btnSkip).performClick();
        assertEquals(HomeActivity.class, target(awaitStarted()));
        assertNull(new AppPreferences(app()).getCompanyId());
    }
}
