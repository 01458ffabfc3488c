/*
 * Robolectric tests of the account screen against a live Parse backend. Each test signs up a fresh
 * user, opens MyAccountActivity through open and then drives clicks and activity results. The
 * photo test routes the profile image's request through a real ImagePickerActivity and answers its
 * gallery request with a PNG. It then relays the picker's result back, checks that the stored file
 * is JPEG, and checks that a reopened screen draws it.
 */
package com.elvotia.nanoapp.ui.myaccount;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.verifyuser.SignInActivity;
import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.parse.ParseUser;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    /**
     * Drops any cached Parse session so each test's signUp starts with no current user.
     */
    @Before public void setUp() {
        ParseUser.logOut();
    }

    /**
     * Builds the activity through its full start-up, then waits until the username field shows
     * this user's name. Callers can then edit or click knowing the profile has loaded.
     */
    private static MyAccountActivity open(ParseUser user) throws Exception {
        MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.txtUsername);
        await(() -> user.getUsername().equals(name.getText().toString()));
        return activity;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws; decoding the photo needs java.io opened
    @Test public void showsTheProfileAndUploadsAPickedPhoto() throws Exception {
        ParseUser user = signUp();
        // Granted before the click so the permission checks along the picker path pass.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyAccountActivity activity = open(user);
        activity.findViewById(R.id.imgViewProfile).performClick();
        // The click starts the picker for a result; its intent is kept so the reply can be routed
        // back as the answer to this exact request.
        ShadowActivity.IntentForResult toPicker = shadowOf(activity).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker.intent).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers the picker's gallery request with a PNG file URI, as a user's choice would; the
        // picker then sets its own result.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        // Hands the picker's result code and intent to the account screen, which is what triggers
        // the upload.
        shadowOf(activity).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The upload is asynchronous, so this polls the stored _User until the thumbnail's file
        // name ends in .jpg even though a PNG was picked.
        awaitTrue(() -> get("_User", user.getObjectId()).getJSONObject("profileThumbnail").getString("name").endsWith(".jpg"));
        String url = get("_User", user.getObjectId()).getJSONObject("profileThumbnail").getString("url");
        byte[] jpeg = new java.net.URL(url).openStream().readAllBytes();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes, not just the name, must be
        // JPEG.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        ImageView reopened = open(user).findViewById(R.id.imgViewProfile);
        await(() -> reopened.getDrawable().getIntrinsicWidth() > 48); // the photo, no longer the 48 px placeholder
    }

    @Test public void savesANewUsernameAndSignsOutButRefusesATakenOne() throws Exception {
        ParseUser other = signUp();
        // Signing out here makes the next signUp run with no session, giving a second, separate
        // user.
        ParseUser.logOut();
        ParseUser user = signUp();
        MyAccountActivity activity = open(user);
        EditText name = activity.findViewById(R.id.txtUsername);
        name.setText(other.getUsername());
        activity.findViewById(R.id.btnSave).performClick();
        // The first save is refused because the name belongs to other; the dialog text must match
        // exactly.
        assertEquals("That username is already registered!", awaitDialog());

        // The random eight-character slice keeps the new name unique across runs.
        String renamed = "renamed" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The leading space and uppercase mean the save must trim and lowercase: the stored
        // username has to equal renamed exactly.
        name.setText(" " + renamed.toUpperCase());
        activity.findViewById(R.id.btnSave).performClick();
        // A successful rename both signs the user out and starts SignInActivity.
        assertEquals(SignInActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(renamed, get("_User", user.getObjectId()).getString("username"));
    }

    @Test public void logOutSignsOutToSignIn() throws Exception {
        MyAccountActivity activity = open(signUp());
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Intent signIn = awaitStarted();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // Together these flags make sign-in replace the whole task, so Back cannot return to the
        // account screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, signIn.getFlags());
        assertNull(ParseUser.getCurrentUser());
    }
}
