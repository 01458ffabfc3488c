/*
 * Robolectric tests of the post editor in new and edit modes, run against the Parse backend.
 * newPost reaches the editor the way the home menu does, and pickPhoto relays a PNG through
 * ImagePickerActivity. confirm presses the latest dialog's positive button and drains the main
 * looper. Locations come from the shadow LocationManager: setUp enables GPS, and each test either
 * pushes a fix or seeds a last known one. Outcomes are checked by reading the Post, PostChatUser
 * and LocationPing rows back over REST.
 */
package com.elvotia.nanoapp.ui.posts;

import static com.elvotia.nanoapp.Backend.*;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.group;
import static com.elvotia.nanoapp.ui.posts.PostFeedTest.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostEditorTest {
    /**
     * Runs before each test so the check-in path can read a location without extra setup.
     */
    @Before public void setUp() {
        ParseUser.logOut();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Shadow of the app's LocationManager, used to enable providers, seed a last known location
     * and push new fixes.
     */
    private static ShadowLocationManager gps() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The editor in mode "new", opened as HomeActivity's "New post" opens it. */
    private static PostEditorActivity newPost() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_new_post);
        // Reuses the intent the menu click started, so the editor gets exactly the extras
        // HomeActivity sends for a new post.
        return Robolectric.buildActivity(PostEditorActivity.class, awaitStarted()).setup().get();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-thread work applies the click handler's effects before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a PNG through the ImagePicker stand-in; its uploads then start. */
    private static void pickPhoto(PostEditorActivity editor) throws Exception {
        // Granted before the click so the permission checks along the picker path pass.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.addImage).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(editor).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker.intent).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // Delivering the picker's result to the editor is what starts the photo uploads.
        shadowOf(editor).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test public void newPostSavesTextPhotoAndAFreshCheckInWithItsChatUser() throws Exception {
        ParseUser me = signUpWithGroup();
        PostEditorActivity editor = newPost();
        ((EditText) editor.findViewById(R.id.txtPost)).setText("  Hello group ");

        pickPhoto(editor);
        // Saving right after the pick, while the upload is still running, must be refused with
        // this message.
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("Please wait until the photo has finished uploading!", dialogMessage());
        // selectedPhoto becoming visible is taken as the sign that the upload has finished.
        await(() -> editor.findViewById(R.id.selectedPhoto).isShown());

        editor.findViewById(R.id.addCheckIn).performClick();
        // The fix arrives only after the check-in dialog is open, so the await waits for the
        // dialog to offer its check-in button.
        gps().simulateLocation(at(12.5, -3.25));
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkInButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.checkInButton).performClick();
        // A completed check-in shows the map holder in the editor.
        assertTrue(editor.findViewById(R.id.mapHolder).isShown());

        editor.findViewById(R.id.btnSave).performClick();
        await(editor::isFinishing);
        // Reads the saved post back by its creator. The fix at 12.5, -3.25 must be stored both as
        // checkInLat and as the "lat,lng" string "12.5,-3.25".
        JSONObject post = find("Post", new JSONObject().put("createdUserId", me.getObjectId())).getJSONObject(0);
        assertEquals("Hello group", post.getString("post"));
        assertEquals("active", post.getString("status"));
        assertEquals(group(), post.getString("companyId"));
        assertEquals(12.5, post.getDouble("checkInLat"), 0);
        assertEquals("12.5,-3.25", post.getString("checkInCoordinate"));
        assertTrue(post.getJSONObject("thumbnail").getString("name").endsWith(".jpg"));
        assertTrue(post.getJSONObject("image").getString("name").endsWith(".jpg"));
        // Saving a new post also records its creator as a PostChatUser of that post.
        JSONArray chatUsers = find("PostChatUser", new JSONObject().put("postId", post.getString("objectId")));
        assertEquals(me.getObjectId(), chatUsers.getJSONObject(0).getString("userId"));
        // The ping is polled rather than read once because it may be written after the post; it
        // must carry the same coordinate string.
        awaitTrue(() -> find("LocationPing", new JSONObject().put("createdUserId", me.getObjectId()))
                .getJSONObject(0).getString("coordinate").equals("12.5,-3.25"));
    }

    @Test public void anEmptyPostIsRefusedAndTheLastKnownLocationChecksInAtOnce() throws Exception {
        ParseUser me = signUpWithGroup();
        // With a last known location seeded before opening, the check-in button works without a
        // simulated fix.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, at(48.5, 2.25));
        PostEditorActivity editor = newPost();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("There is nothing to post. Please add comments, posts, or an image!", dialogMessage());
        // The message dialog is closed so the next clicks reach the editor.
        ShadowDialog.getLatestDialog().dismiss();
        // a photo deleted after its upload, or a check-in dialog closed without checking in, adds nothing
        pickPhoto(editor);
        await(() -> editor.findViewById(R.id.selectedPhoto).isShown());
        editor.findViewById(R.id.deletePhoto).performClick();
        // Accepts the delete confirmation, so the uploaded photo no longer counts.
        confirm();
        editor.findViewById(R.id.addCheckIn).performClick();
        // Closing the dialog without checking in must leave the post still empty.
        ShadowDialog.getLatestDialog().dismiss();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("There is nothing to post. Please add comments, posts, or an image!", dialogMessage());

        editor.findViewById(R.id.addCheckIn).performClick();
        // No await is needed here because the seeded last known location is available at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkInButton).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        await(editor::isFinishing);
        JSONObject post = find("Post", new JSONObject().put("createdUserId", me.getObjectId())).getJSONObject(0);
        assertEquals("48.5,2.25", post.getString("checkInCoordinate"));
        // Only the check-in was saved: the text, thumbnail and image keys are absent from the row.
        assertFalse(post.has("post") || post.has("thumbnail") || post.has("image"));
    }

    @Test public void editUpdatesTheTextAndRemovesPhotoAndCheckIn() throws Exception {
        ParseUser me = signUpWithGroup();
        // Uploads a small body as a file named thumb.jpg and tags the reply with __type File, so
        // it can be stored in both thumbnail and image.
        JSONObject file = call("POST", "files/thumb.jpg", new JSONObject().put("a", 1)).put("__type", "File");
        String id = create("Post", post(group(), me.getObjectId(), "before").put("checkInLat", 12.5).put("checkInLng", -3.25)
                .put("thumbnail", file).put("image", file));
        // Fetched through the Parse SDK so a real ParseObject can go into the intent, as the
        // feed's edit action sends it.
        ParseObject stored = ParseQuery.getQuery("Post").get(id);
        Intent intent = new Intent(app(), PostEditorActivity.class).putExtra("post", stored).putExtra("mode", "edit");
        PostEditorActivity editor = Robolectric.buildActivity(PostEditorActivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.txtPost);
        // In edit mode the editor fills the text box from the passed post.
        assertEquals("before", text.getText().toString());
        text.setText("after");
        editor.findViewById(R.id.deletePhoto).performClick();
        confirm();
        // Removing the check-in also asks for confirmation.
        editor.findViewById(R.id.deleteCheckIn).performClick();
        confirm();
        editor.findViewById(R.id.btnSave).performClick();
        await(editor::isFinishing);
        // Edit mode reports success with a toast rather than a dialog.
        assertEquals("Post updated!", ShadowToast.getTextOfLatestToast());
        JSONObject post = get("Post", id);
        assertEquals("after", post.getString("post"));
        // The removed photo and check-in must be cleared on the server; org.json's isNull is true
        // for a key that is missing or holds null.
        assertTrue(post.isNull("thumbnail") && post.isNull("image") && post.isNull("checkInLat") && post.isNull("checkInCoordinate"));
    }
}
