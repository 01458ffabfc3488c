/*
 * Robolectric tests of the home feed, plus static helpers that PostEditorTest also uses.
 * otherUser, post and group build rows over REST, and post fills both the pointer and the plain-id
 * form of company and author. openFeed keeps the controller in home, so tests can pause and resume
 * the screen to force a reload. The adapter puts a date header at position 0 with ParseObject
 * posts after it. For example, 25 posts on the first page give a count of 26, and one post gives
 * 2.
 */
package com.elvotia.nanoapp.ui.posts;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.elvotia.nanoapp.ui.common.ImageFullScreenActivity;
import com.elvotia.nanoapp.ui.companysetup.users.CompanyUsersActivity;
import com.elvotia.nanoapp.ui.map.MapActivity;
import com.elvotia.nanoapp.ui.messages.GroupMessagesActivity;
import com.elvotia.nanoapp.ui.messages.PostMessagesActivity;
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostFeedTest {
    @Before public void setUp() {
        ParseUser.logOut();
    }

    /** A user made over REST, who posts in the group. */
    public static String otherUser() throws Exception {
        // Made over REST so the test's own signed-in session is left untouched; the random suffix
        // keeps names unique.
        return create("_User", new JSONObject().put("username", "other" + UUID.randomUUID().toString().substring(0, 8))
                .put("password", "secret").put("status", "active"));
    }

    public static JSONObject post(String company, String userId, String text) throws Exception {
        // The row is written directly, so both pointer fields and their plain id copies are set
        // here.
        return new JSONObject().put("post", text).put("status", "active").put("company", pointer("Company", company))
                .put("companyId", company).put("createdUser", pointer("_User", userId)).put("createdUserId", userId).put("messageCount", 2);
    }

    public static String group() {
        // Reads the company id the app keeps in AppPreferences, so it follows whatever group the
        // signed-up user joined.
        return new AppPreferences(app()).getCompanyId();
    }

    /**
     * Held so a test can pause and resume the same HomeActivity to make the feed reload.
     */
    private ActivityController<HomeActivity> home;

    private ListView openFeed() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get().findViewById(R.id.listViewFeed);
    }

    private static View row(ListView list, int position) {
        // Builds a new row with no recycled view, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String idAt(ListView list, int position) {
        // Casts to ParseObject, so it must not be called for position 0, the date header.
        return ((ParseObject) list.getAdapter().getItem(position)).getObjectId();
    }

    @Test public void feedPagesNewestFirstAndAResumeOrDeleteReloadsFromTheFirstPage() throws Exception {
        ParseUser me = signUpWithGroup();
        String other = otherUser();
        // 25 posts plus mine give 26 eligible posts; the deleted post and the one in another group
        // must never appear.
        for (int i = 0; i < 25; i++) {
            create("Post", post(group(), other, "old " + i));
        }
        create("Post", post(group(), other, "gone").put("status", "deleted"));
        create("Post", post("elsewhere", other, "other group"));
        // The pause makes mine strictly newer, so it sorts first under newest-first order.
        Thread.sleep(50);
        String mine = create("Post", post(group(), me.getObjectId(), "mine"));

        ListView list = openFeed();
        // 26 = date header + a first page of 25 posts; the oldest eligible post waits for Load
        // more.
        await(() -> list.getAdapter().getCount() == 26);
        // Position 0 is today's date in this pattern, with a US locale so the month name is fixed.
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(new Date()), list.getAdapter().getItem(0));
        assertEquals(mine, idAt(list, 1));
        View loadMore = list.getRootView().findViewById(R.id.lblLoadMore);
        // Denies find on Post so loading more fails and an error dialog shows; finally restores
        // access even if the wait throws.
        permit("Post", "find", false);
        try {
            loadMore.performClick();
            awaitDialog();
        } finally {
            permit("Post", "find", true);
        }
        // The retry succeeds: 27 = header + all 26 posts.
        loadMore.performClick();
        await(() -> list.getAdapter().getCount() == 27);
        // Resuming reloads from the first page, so the list drops back to 26.
        home.pause().resume();
        await(() -> list.getAdapter().getCount() == 26);
        loadMore.performClick();
        await(() -> list.getAdapter().getCount() == 27);

        // The delete asks first, then marks the post deleted on the server; after the reload there
        // are 25 posts, so 26 rows, and mine is gone from position 1.
        row(list, 1).findViewById(R.id.postDeleteHolder).performClick();
        assertEquals("Are you sure you wish to delete this post?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> get("Post", mine).getString("status").equals("deleted"));
        await(() -> list.getAdapter().getCount() == 26 && !idAt(list, 1).equals(mine));
    }

    @Test public void anEmptyGroupShowsTheNoDataMessageUntilAPostComes() throws Exception {
        signUpWithGroup();
        ListView list = openFeed();
        View noData = list.getRootView().findViewById(R.id.noDataMessage);
        // With no posts, the no-data message shows and the list itself is hidden.
        await(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // The get-started link shares a plain-text invite through a chooser wrapping an
        // ACTION_SEND intent.
        list.getRootView().findViewById(R.id.getStartedLink).performClick();
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me on"));

        list.getRootView().findViewById(R.id.addFriendsLink).performClick();
        assertEquals(CompanyUsersActivity.class.getName(), awaitStarted().getComponent().getClassName());

        // A post created after the feed opened appears only after pause and resume reload it: 2 =
        // header + that post.
        create("Post", post(group(), otherUser(), "first post"));
        home.pause().resume();
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, noData.getVisibility());
    }

    @Test public void rowActionsOpenTheirScreens() throws Exception {
        ParseUser me = signUpWithGroup();
        String other = otherUser();
        // A null createdUser gives a post with no author to resolve.
        create("Post", post(group(), other, "nobody's").put("createdUser", JSONObject.NULL));
        // Sleeps keep creation times apart, so newest-first order is mine, theirs, then nobody's.
        Thread.sleep(50);
        // Two small uploads whose returned names are later matched against the full-screen URLs.
        JSONObject thumbnail = call("POST", "files/thumb.jpg", new JSONObject().put("a", 1));
        JSONObject image = call("POST", "files/image.jpg", new JSONObject().put("b", 2));
        String theirs = create("Post", post(group(), other, "theirs").put("checkInLat", 12.5).put("checkInLng", -3.25)
                .put("thumbnail", thumbnail.put("__type", "File")).put("image", image.put("__type", "File")));
        Thread.sleep(50);
        String mine = create("Post", post(group(), me.getObjectId(), "mine"));
        ListView list = openFeed();
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals(mine, idAt(list, 1));
        assertEquals(theirs, idAt(list, 2));
        // a post whose author is missing is shown as Someone's, without edit or delete
        View nobodys = row(list, 3);
        assertTrue(((android.widget.TextView) nobodys.findViewById(R.id.lblPostMessage)).getText().toString().startsWith("Someone"));
        assertEquals(View.GONE, nobodys.findViewById(R.id.postEditHolder).getVisibility());

        // The check-in opens the map with both the post and its author.
        row(list, 2).findViewById(R.id.checkInLocation).performClick();
        Intent map = awaitStarted();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(theirs, ((ParseObject) map.getParcelableExtra("post")).getObjectId());
        assertEquals(other, ((ParseUser) map.getParcelableExtra("postUser")).getObjectId());

        // The message holder opens the post's chat with the post and its author.
        row(list, 2).findViewById(R.id.postMessageHolder).performClick();
        Intent chat = awaitStarted();
        assertEquals(PostMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(theirs, ((ParseObject) chat.getParcelableExtra("post")).getObjectId());
        assertEquals(other, ((ParseUser) chat.getParcelableExtra("postUser")).getObjectId());

        // Tapping the message text opens direct messages with the author.
        row(list, 2).findViewById(R.id.lblPostMessage).performClick();
        Intent direct = awaitStarted();
        assertEquals(GroupMessagesActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals(other, ((ParseUser) direct.getParcelableExtra("otherUser")).getObjectId());

        // Only a post with an image shows postImageView; tapping it passes both file URLs.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.postImageView).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.postImageView).getVisibility());
        row(list, 2).findViewById(R.id.postImageView).performClick();
        Intent full = awaitStarted();
        assertEquals(ImageFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra("thumbnailUrl").endsWith(thumbnail.getString("name")));
        assertTrue(full.getStringExtra("imageUrl").endsWith(image.getString("name")));

        // Edit controls show only on the signed-in user's own posts, and mine opens the editor in
        // edit mode.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.postEditHolder).getVisibility());
        row(list, 1).findViewById(R.id.postEditHolder).performClick();
        Intent edit = awaitStarted();
        assertEquals(PostEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("mode"));
        assertEquals(mine, ((ParseObject) edit.getParcelableExtra("post")).getObjectId());

        // Tapping the avatar on one's own post opens the account screen.
        row(list, 1).findViewById(R.id.postUserImgViewProfile).performClick();
        assertEquals(MyAccountActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
