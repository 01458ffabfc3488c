/*
 * Drives ViewPostActivity under Robolectric against the Parse backend reached through the Backend
 * helpers. Each test seeds users and posts there, then asserts on the screen's views and on the
 * intents it starts. The screen is handed a post and its author as parcelable extras, so the
 * server copy can be changed underneath to show that the screen fetches the post again. The first
 * test views another user's post; the second views the signed-in user's own post through edit,
 * resume and delete.
 */
package com.elvotia.nanoapp.ui.posts;

import static com.elvotia.nanoapp.Backend.*;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.group;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.otherUser;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.common.ImageFullScreenActivity;
import com.elvotia.nanoapp.ui.map.MapActivity;
import com.elvotia.nanoapp.ui.messages.GroupMessagesActivity;
import com.elvotia.nanoapp.ui.myaccount.MyAccountActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewPostTest {
    @Before public void setUp() {
        // Every test starts signed out, so whose post counts as the viewer's own depends only on
        // the user that test signs up.
        ParseUser.logOut();
    }

    /** The screen as PostMessagesActivity opens it, with the post and its author. */
    private static ActivityController<ViewPostActivity> open(String id) throws Exception {
        // include fetches the createdUser pointer together with the post, so getParseUser gives
        // the postUser extra a fetched user rather than a bare pointer.
        ParseObject post = ParseQuery.getQuery("Post").include("createdUser").get(id);
        Intent intent = new Intent(app(), ViewPostActivity.class).putExtra("post", post).putExtra("postUser", post.getParseUser("createdUser"));
        return Robolectric.buildActivity(ViewPostActivity.class, intent).setup();
    }

    @Test public void showsTheReloadedPostAndOpensItsAuthorMapAndImage() throws Exception {
        signUpWithGroup();
        String other = otherUser();
        // Tagging the upload's JSON with __type File turns it into a Parse file value that can be
        // stored in the thumbnail field.
        JSONObject file = call("POST", "files/thumb.jpg", new JSONObject().put("a", 1)).put("__type", "File");
        String id = create("Post", post(group(), other, "first").put("checkInLat", 12.5).put("checkInLng", -3.25).put("thumbnail", file));
        // The post is read before the PUT below, so the intent carries the old text first; the
        // description can only reach changed if the screen reloads the post itself.
        ParseObject post = ParseQuery.getQuery("Post").include("createdUser").get(id);
        call("PUT", "classes/Post/" + id, new JSONObject().put("post", "changed"));
        Intent intent = new Intent(app(), ViewPostActivity.class).putExtra("post", post).putExtra("postUser", post.getParseUser("createdUser"));
        ViewPostActivity screen = Robolectric.buildActivity(ViewPostActivity.class, intent).setup().get();
        TextView description = screen.findViewById(R.id.lblPostDescription);
        // The reload is asynchronous, so the test waits for the text instead of reading it once.
        await(() -> description.getText().toString().equals("changed"));
        // The author is the other user, so the owner-only edit control stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.postEditHolder).getVisibility());

        // The message link opens the group chat with the post's author passed as otherUser.
        screen.findViewById(R.id.lblPostMessage).performClick();
        Intent chat = awaitStarted();
        assertEquals(GroupMessagesActivity.class, target(chat));
        assertEquals(other, ((ParseUser) chat.getParcelableExtra("otherUser")).getObjectId());
        // The check-in row can be clicked because the post was given coordinates (12.5, -3.25);
        // the map receives both the post and its author.
        screen.findViewById(R.id.checkInLocation).performClick();
        Intent map = awaitStarted();
        assertEquals(MapActivity.class, target(map));
        assertEquals(id, ((ParseObject) map.getParcelableExtra("post")).getObjectId());
        assertEquals(other, ((ParseUser) map.getParcelableExtra("postUser")).getObjectId());
        // The image shows because the post has a thumbnail; the full-screen viewer gets a URL
        // ending in the stored file name.
        assertTrue(screen.findViewById(R.id.postImageView).isShown());
        screen.findViewById(R.id.postImageView).performClick();
        Intent full = awaitStarted();
        assertEquals(ImageFullScreenActivity.class, target(full));
        assertTrue(full.getStringExtra("thumbnailUrl").endsWith(file.getString("name")));
    }

    @Test public void ownPostEditsAndDeletes() throws Exception {
        ParseUser me = signUpWithGroup();
        // The post's author is the signed-in user, which enables the avatar link to the account
        // screen and the edit and delete controls.
        String id = create("Post", post(group(), me.getObjectId(), "mine"));
        ActivityController<ViewPostActivity> controller = open(id);
        ViewPostActivity screen = controller.get();
        // The post has no thumbnail yet, so waiting for the image view to be GONE waits for the
        // first load to finish.
        await(() -> screen.findViewById(R.id.postImageView).getVisibility() == View.GONE);
        screen.findViewById(R.id.postUserImgViewProfile).performClick();
        assertEquals(MyAccountActivity.class, target(awaitStarted()));
        screen.findViewById(R.id.postEditHolder).performClick();
        Intent edit = awaitStarted();
        assertEquals(PostEditorActivity.class, target(edit));
        assertEquals("edit", edit.getStringExtra("mode"));
        assertEquals(id, ((ParseObject) edit.getParcelableExtra("post")).getObjectId());
        // the edit adds a photo, which shows when the screen comes back
        call("PUT", "classes/Post/" + id, new JSONObject().put("thumbnail", call("POST", "files/thumb.jpg", new JSONObject().put("a", 1)).put("__type", "File")));
        // Pausing and resuming is how the test returns from the editor; the photo added by the PUT
        // above only appears if the screen reloads the post on resume.
        controller.pause().resume();
        await(() -> screen.findViewById(R.id.postImageView).isShown());

        screen.findViewById(R.id.postDeleteHolder).performClick();
        assertEquals("Are you sure you wish to delete this post?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the confirmed delete go ahead before the test
        // starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
        await(screen::isFinishing);
        // Deleting is checked as a status of deleted on the server copy of the post.
        assertEquals("deleted", get("Post", id).getString("status"));
    }
}
