/*
 * Exercises the group members list for admins and plain members against a seeded group: the
 * signed-in admin, two active members and one inactive one. launch waits until the progress bar is
 * gone, and row builds a fresh row view from the adapter so visibility and click handlers can be
 * checked without layout. The tests drive role menus and removal dialogs, then read CompanyUser
 * rows back over REST. Removal sets a membership to inactive rather than deleting it, and inactive
 * members are left out of the list.
 */
package com.elvotia.nanoapp.ui.companysetup.users;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.messages.GroupMessagesActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyUsersActivityTest {
    private ParseUser me;
    private String company, anna, zoe;

    @Before public void setUp() throws Exception {
        ParseUser.logOut();
        me = signUpWithGroup();
        company = new AppPreferences(app()).getCompanyId();
        // One shared random suffix keeps usernames unique across runs; the capital in Zoe checks
        // that sorting ignores case.
        String id = UUID.randomUUID().toString().substring(0, 8);
        zoe = addMember(company, "Zoe" + id, "active", "user");
        anna = addMember(company, "anna" + id, "active", "user");
        // The inactive member must not appear, which is why three rows are expected rather than
        // four.
        addMember(company, "gone" + id, "inactive", "user");
    }

    private CompanyUsersActivity launch() throws Exception {
        CompanyUsersActivity activity = Robolectric.buildActivity(CompanyUsersActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.llProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row on each call, so a row fetched
        // after a change shows the new data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.lblName)).getText().toString();
    }

    private static String roleOf(String user) throws Exception {
        // Each user here has exactly one membership, so the first result is theirs.
        return find("CompanyUser", new JSONObject().put("userId", user)).getJSONObject(0).getString("roleType");
    }

    /** Picks "Admin" in the role context menu that is showing. */
    private static void chooseAdmin() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    @Test public void adminListsSetsRolesRemovesAndOpensScreens() throws Exception {
        CompanyUsersActivity activity = launch();
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        // Sorted ignoring case: anna, then the admin's generated "user" name tagged (admin), then
        // Zoe; an admin sees the configure button on other rows.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(name(row(list, 0)).startsWith("anna"));
        assertEquals(me.getUsername() + " (admin)", name(row(list, 1)));
        assertTrue(name(row(list, 2)).startsWith("Zoe"));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.configure).getVisibility());

        // The configure button opens the role menu, whose first item is Admin.
        row(list, 2).findViewById(R.id.configure).performClick();
        chooseAdmin();
        await(() -> "Updated successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("admin", roleOf(zoe));

        // Resetting makes the next wait need a new toast, and waiting on the progress bar lets the
        // list reload after the role change.
        ShadowToast.reset();
        await(() -> activity.findViewById(R.id.llProgressBar).getVisibility() == View.GONE);
        // A long click on the first laid-out child, anna's row, opens the same role menu.
        list.getChildAt(0).performLongClick();
        chooseAdmin();
        await(() -> "Updated successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("admin", roleOf(anna));

        // After confirming, anna is dropped and the list goes from three rows to two.
        row(list, 0).findViewById(R.id.delete).performClick();
        assertEquals("Are you sure you wish to remove this user from your company?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("inactive", find("CompanyUser", new JSONObject().put("userId", anna)).getJSONObject(0).getString("status"));

        // Removing anna left the admin at index 0 and Zoe at index 1: the fab opens sign-up, the
        // admin's own name opens the account screen, and Zoe's picture opens a direct chat whose
        // otherUser extra is Zoe.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(SignUpUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.lblName).performClick();
        assertEquals(MyAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(list, 1).findViewById(R.id.imgViewProfile).performClick();
        Intent dm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupMessagesActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals(zoe, ((ParseUser) dm.getParcelableExtra("otherUser")).getObjectId());
    }

    @Test public void adminRemovesAMemberWhoseRowHasNoUserId() throws Exception {
        // This membership is created with the user pointer but without the plain userId copy; the
        // test checks it is still listed and can be removed.
        String bob = call("POST", "users", new JSONObject().put("username", "bob" + UUID.randomUUID().toString().substring(0, 8))
                .put("password", "secret").put("status", "active")).getString("objectId");
        String row = create("CompanyUser", new JSONObject().put("company", pointer("Company", company)).put("companyId", company)
                .put("user", pointer("_User", bob)).put("status", "active").put("roleType", "user"));
        CompanyUsersActivity activity = launch();
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        // bob sorts between anna and the admin, at index 1 of four active rows, and removal brings
        // the count to three.
        assertTrue(name(row(list, 1)).startsWith("bob"));
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals("Are you sure you wish to remove this user from your company?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("inactive", get("CompanyUser", row).getString("status"));
    }

    @Test public void memberSeesOnlyLeaveOnOwnRow() throws Exception {
        // Only the stored role is lowered to user, so the screen shows a plain member's view while
        // the server row still says admin.
        new AppPreferences(app()).setCompanyRole("user");
        CompanyUsersActivity activity = launch();
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // Another member's row offers a plain member no actions at all.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.configure).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete).getVisibility());
        // Index 1 is the member's own row, which keeps only delete, here meaning leave the group.
        View own = row(list, 1);
        assertEquals(View.GONE, own.findViewById(R.id.configure).getVisibility());
        own.findViewById(R.id.delete).performClick();
        assertEquals("Are you sure you wish to leave this company? You will not be able to add yourself back without another user adding you!", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving marks the member's own membership inactive, and the list drops from three rows
        // to two.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("inactive", find("CompanyUser", new JSONObject().put("userId", me.getObjectId())).getJSONObject(0).getString("status"));
    }
}
