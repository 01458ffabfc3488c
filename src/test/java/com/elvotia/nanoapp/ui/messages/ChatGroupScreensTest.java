/*
 * Exercises the chat-group screens: picking a member to message directly, creating and renaming a
 * group, and managing a group's members and roles. setUp signs up a user with a group, names the
 * company "Group" in AppPreferences, and keeps its id so tests can add other members to it.
 * Screens are launched with Robolectric, and launch waits for the progress bar to hide before rows
 * are read. Rows are bound straight from the list adapter, and server rows are created and checked
 * through the Backend helpers.
 */
package com.elvotia.nanoapp.ui.messages;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.companysetup.users.CompanyUsersActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupScreensTest {
    /**
     * The signed-up user. It becomes the creator and admin of new groups and is never offered as
     * someone to pick.
     */
    private ParseUser me;
    private String company;

    @Before public void setUp() throws Exception {
        ParseUser.logOut();
        me = signUpWithGroup();
        AppPreferences preferences = new AppPreferences(app());
        preferences.setCompanyName("Group");
        company = preferences.getCompanyId();
    }

    /**
     * Appends the first 8 hex characters of a random UUID, for example "bob" plus 8 characters, so
     * names stay unique on a server shared across runs.
     */
    private static String name(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * A GONE llProgressBar marks the end of the screen's first load. Reading the list earlier
     * could see an empty adapter.
     */
    private static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> activity.findViewById(R.id.llProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    /** The row views of the activity's list, bound by its adapter. */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        // Asking the adapter for a fresh view with no convertView binds the row without the
        // ListView laying out. Clicks on it reach the listeners the adapter attached.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test public void newMessageListsOtherActiveMembersOrTheInvite() throws Exception {
        Intent intent = new Intent(app(), SelectChatUsersActivity.class);
        // This first launch happens before any other member exists, so the empty-state message
        // shows. Tapping it opens the company users screen and finishes this one.
        SelectChatUsersActivity empty = launch(SelectChatUsersActivity.class, intent);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noDataMessage).getVisibility());
        empty.findViewById(R.id.addUsersMessage).performClick();
        assertEquals(CompanyUsersActivity.class, target(shadowOf(empty).getNextStartedActivity()));
        assertTrue(empty.isFinishing());

        String bobName = name("bob");
        // Of one active and one inactive member, only the active one may be listed. The signed-in
        // user is not listed either, hence a count of 1.
        String bob = addMember(company, bobName, "active", "user");
        addMember(company, name("gone"), "inactive", "user");
        SelectChatUsersActivity activity = launch(SelectChatUsersActivity.class, intent);
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals(bobName, text(row, R.id.lblUserName));
        row.findViewById(R.id.contentHolder).performClick();
        Intent dm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupMessagesActivity.class, target(dm));
        // The chosen member reaches the message screen as the "otherUser" extra.
        assertEquals(bob, ((ParseUser) dm.getParcelableExtra("otherUser")).getObjectId());
    }

    @Test public void newChatGroupIsCreatedWithItsCreatorAsAdminAndRenamed() throws Exception {
        AddChatGroupActivity activity = Robolectric.buildActivity(AddChatGroupActivity.class,
                new Intent(app(), AddChatGroupActivity.class).putExtra("type", "new")).setup().get();
        // Next with an empty name is refused with a dialog before anything is saved.
        activity.findViewById(R.id.button_next).performClick();
        assertEquals("Please make sure you name your chat group!", dialogMessage());

        ((EditText) activity.findViewById(R.id.chatName)).setText(" Team ");
        activity.findViewById(R.id.button_next).performClick();
        Intent users = awaitStarted();
        assertEquals(ChatGroupUsersActivity.class, target(users));
        String group = ((ParseObject) users.getParcelableExtra("chatGroup")).getObjectId();
        JSONObject stored = get("ChatGroup", group);
        assertEquals("Team", stored.getString("name"));
        // The creator is stored as the first entry of usersList.
        assertEquals(me.getObjectId(), stored.getJSONArray("usersList").getJSONObject(0).getString("objectId"));

        ChatGroupUsersActivity groupUsers = launch(ChatGroupUsersActivity.class, users);
        // The creator sees the add-member button, and its row is labelled with the username plus "
        // (admin)".
        assertEquals(View.VISIBLE, groupUsers.findViewById(R.id.fab).getVisibility());
        assertEquals(me.getUsername() + " (admin)", text(row(groupUsers, 0), R.id.lblUserName));

        // Type "existing" plus the group reuses the same screen for renaming. Next saves the new
        // name and opens the members screen again.
        Intent rename = new Intent(app(), AddChatGroupActivity.class).putExtra("type", "existing")
                .putExtra("chatGroup", (ParseObject) users.getParcelableExtra("chatGroup"));
        activity = Robolectric.buildActivity(AddChatGroupActivity.class, rename).setup().get();
        ((EditText) activity.findViewById(R.id.chatName)).setText("Crew");
        activity.findViewById(R.id.button_next).performClick();
        assertEquals(ChatGroupUsersActivity.class, target(awaitStarted()));
        assertEquals("Crew", get("ChatGroup", group).getString("name"));
    }

    @Test public void adminSetsRoleAddsRemovesMembersAndLeaves() throws Exception {
        String bobName = name("bob"), carolName = name("carol");
        String bob = addMember(company, bobName, "active", "user");
        String carol = addMember(company, carolName, "active", "user");
        // The group is written straight to the server with me and bob in usersList, plus one
        // ChatGroupUser row per member carrying its role. Carol is in the company but not the
        // group, so she is the only person the picker can offer.
        String group = create("ChatGroup", new JSONObject().put("name", "Team").put("type", "public").put("status", "active")
                .put("company", pointer("Company", company)).put("usersList", new JSONArray()
                        .put(pointer("_User", me.getObjectId())).put(pointer("_User", bob))));
        for (String[] member : new String[][] {{me.getObjectId(), "admin"}, {bob, "user"}}) {
            create("ChatGroupUser", new JSONObject().put("chatGroup", pointer("ChatGroup", group)).put("chatGroupId", group)
                    .put("user", pointer("_User", member[0])).put("userId", member[0]).put("status", "active").put("roleType", member[1]));
        }
        // The group's chat screen leads to its members and to renaming it.
        GroupMessagesActivity chat = Robolectric.buildActivity(GroupMessagesActivity.class, new Intent(app(), GroupMessagesActivity.class)
                .putExtra("chatGroup", ParseQuery.getQuery("ChatGroup").get(group)).putExtra("otherUser", ParseUser.getQuery().get(bob))).setup().get();
        // The toolbar menu fills in after loading, and this group chat must show exactly two
        // items: rename and members.
        await(() -> ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().size() == 2);
        shadowOf(chat).clickMenuItem(R.id.action_rename);
        Intent rename = shadowOf(chat).getNextStartedActivity();
        assertEquals(AddChatGroupActivity.class, target(rename));
        assertEquals("existing", rename.getStringExtra("type"));
        assertEquals(group, ((ParseObject) rename.getParcelableExtra("chatGroup")).getObjectId());
        shadowOf(chat).clickMenuItem(R.id.action_members);
        ChatGroupUsersActivity activity = launch(ChatGroupUsersActivity.class, shadowOf(chat).getNextStartedActivity());
        ListView list = activity.findViewById(R.id.listViewCompanyUser);
        assertEquals(2, list.getAdapter().getCount());
        // Later row lookups rely on this order: bob at 0, carol at 1 once added, and the signed-in
        // admin after them.
        View bobRow = row(activity, 0);
        assertEquals(bobName + " (user)", text(bobRow, R.id.lblUserName));

        // Role: the configure button opens the role menu.
        bobRow.findViewById(R.id.configure).performClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first item of the role menu makes the member an admin, as the roleType check shows.
        menu.getListView().performItemClick(null, 0, 0);
        await(() -> "Updated successfully!".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject byBob = new JSONObject().put("chatGroupId", group).put("userId", bob);
        assertEquals("admin", find("ChatGroupUser", byBob).getJSONObject(0).getString("roleType"));

        // Add: the FAB picks a member who is not in the group yet.
        activity.findViewById(R.id.fab).performClick();
        // The members screen starts the picker for a result and passes the ids already in the
        // group as excludedUserIds.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> excluded = pick.getStringArrayListExtra("excludedUserIds");
        assertTrue(excluded.contains(bob) && excluded.contains(me.getObjectId()));
        SelectChatUsersActivity picker = launch(SelectChatUsersActivity.class, pick);
        assertEquals(1, ((ListView) picker.findViewById(R.id.listViewCompanyUser)).getAdapter().getCount());
        row(picker, 0).findViewById(R.id.contentHolder).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is delivered by hand to the members screen. The screen then adds
        // carol to the group's usersList and to the list, giving 3 of each.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, get("ChatGroup", group).getJSONArray("usersList").length());

        // Role: a long-press on carol's row opens the menu for that row.
        list.getChildAt(1).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        JSONObject byCarol = new JSONObject().put("chatGroupId", group).put("userId", carol);
        // Waits on the server row, because nothing on screen is checked for this change.
        awaitTrue(() -> find("ChatGroupUser", byCarol).getJSONObject(0).getString("roleType").equals("admin"));

        // Remove bob, then leave.
        row(activity, 0).findViewById(R.id.delete).performClick();
        assertEquals("Are you sure you wish to remove this user from the chat group?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        View own = row(activity, 1);
        assertEquals(me.getUsername() + " (admin)", text(own, R.id.lblUserName));
        // Deleting one's own row means leaving the group, which finishes the screen.
        own.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }
}
