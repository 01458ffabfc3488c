/*
 * Walks the sign-in screens under Robolectric against the Parse backend: splash routing, sign in,
 * sign up, password reset, password change and first set-up. Tests seed accounts through the
 * Backend helpers, type into fields directly and read the outcome from dialogs, toasts, started
 * intents, AppPreferences and the server's records. Inputs are often padded or upper-cased to show
 * that the screens trim and lower-case them. The reset test briefly blocks the server's mail log
 * to force a failed send, and puts it back in a finally block.
 */
package com.elvotia.nanoapp.ui.verifyuser;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.elvotia.nanoapp.R;
import com.elvotia.nanoapp.ui.HomeActivity;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.parse.ParseUser;
import java.nio.file.Files;
import java.nio.file.Path;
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
public class SignInFlowTest {
    @Before public void setUp() {
        ParseUser.logOut();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The four splash launches share one test's preferences and session, so each step builds on
     * the last: no user on first launch opens sign-up, a cleared first-launch flag opens sign-in,
     * a signed-in user opens the group list, and a stored group id opens Home as a new task.
     */
    @Test public void splashRoutesByUserAndStoredGroup() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(SignUpActivity.class, target(awaitStarted()));

        new AppPreferences(app()).setFirstTimeLaunch(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(SignInActivity.class, target(awaitStarted()));

        signUp();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(GroupsActivity.class, target(awaitStarted()));

        // Any non-null id will do: the splash routes on the stored id without the group having to
        // exist.
        new AppPreferences(app()).setCompanyId("someGroup");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = awaitStarted();
        assertEquals(HomeActivity.class, target(home));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test public void signInWithTrimmedLowerCasedNameTiesTheInstallation() throws Exception {
        ParseUser user = signUp();
        ParseUser.logOut();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The name is upper-cased and padded, so the sign-in only works if the screen trims and
        // lower-cases it to the stored username.
        type(activity, R.id.txtUsername, "  " + user.getUsername().toUpperCase() + " ");
        type(activity, R.id.txtPassword, " secret ");
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals(GroupsActivity.class, target(awaitStarted()));
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        JSONObject byUser = new JSONObject().put("user", pointer("_User", user.getObjectId()));
        // Signing in ties the device's installation record to the user; the poll expects exactly
        // one such record.
        awaitTrue(() -> find("_Installation", byUser).length() == 1);
    }

    @Test public void signInErrorsShowTheirDialogs() throws Exception {
        ParseUser user = signUp();
        ParseUser.logOut();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // With every field empty the screen stops at its own check and shows a dialog.
        activity.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please make sure you have filled out all fields!", dialogMessage());

        type(activity, R.id.txtUsername, user.getUsername());
        type(activity, R.id.txtPassword, "wrong");
        activity.findViewById(R.id.btnSignIn).performClick();
        // A wrong password fails on the server, so the dialog arrives later and the test waits for
        // it; no session is left behind.
        await(() -> dialogMessage().equals("There was an error signing in, please try again!"));
        assertNull(ParseUser.getCurrentUser());

        goOffline();
        activity.findViewById(R.id.btnSignIn).performClick();
        assertTrue(dialogMessage().startsWith("It looks like you are offline!"));
    }

    @Test public void signUpCreatesTheUserAndAWorkspace() throws Exception {
        // A random address keeps sign-up from meeting an account made by an earlier run.
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The address is entered with a leading space and in capitals; the username and email
        // checked below are the plain lower-case address.
        type(activity, R.id.txtUsername, " " + email.toUpperCase());
        type(activity, R.id.txtPassword, "pass1");
        type(activity, R.id.txtConfirmPassword, "pass1");
        activity.findViewById(R.id.btnSignUp).performClick();
        assertEquals(HomeActivity.class, target(awaitStarted()));

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        assertEquals(email, get("_User", user.getObjectId()).getString("email"));
        AppPreferences preferences = new AppPreferences(app());
        // Sign-up also makes a My Workspace group with the new user as admin, stores it in
        // AppPreferences and clears the first-launch flag.
        JSONObject company = get("Company", preferences.getCompanyId());
        assertEquals("My Workspace", company.getString("name"));
        assertEquals("My Workspace", preferences.getCompanyName());
        JSONObject membership = get("CompanyUser", preferences.getCompanyUserId());
        assertEquals("admin", membership.getString("roleType"));
        assertEquals(user.getObjectId(), membership.getString("userId"));
        assertEquals("admin", preferences.getCompanyRole());
        assertFalse(preferences.isFirstTimeLaunch());
    }

    @Test public void signUpRefusesATakenNameAndMismatchedPasswords() throws Exception {
        ParseUser existing = signUp();
        ParseUser.logOut();
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(activity, R.id.txtUsername, existing.getUsername());
        type(activity, R.id.txtPassword, "a");
        type(activity, R.id.txtConfirmPassword, "b");
        activity.findViewById(R.id.btnSignUp).performClick();
        // The name is already taken, yet the mismatch is reported first, so passwords are compared
        // before the server is asked about the name.
        assertEquals("Please make sure your passwords match!", dialogMessage());

        type(activity, R.id.txtConfirmPassword, "a");
        activity.findViewById(R.id.btnSignUp).performClick();
        // With matching passwords the sign-up reaches the server, which rejects the taken name;
        // the dialog comes asynchronously.
        await(() -> dialogMessage().equals("That username is already registered!"));

        activity.findViewById(R.id.lblTerms).performClick();
        Intent browser = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.company.example/terms/", browser.getDataString());
    }

    @Test public void resetPasswordMailsARegisteredAddress() throws Exception {
        ParseUser user = signUp();
        // The username is also saved as the account's email, so the reset below can find the
        // account by it.
        user.setEmail(user.getUsername());
        user.save();
        ParseUser.logOut();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertTrue(signIn.findViewById(R.id.lblResetPassword).isShown());
        signIn.findViewById(R.id.lblResetPassword).performClick();
        Intent reset = awaitStarted();
        assertEquals(ResetPasswordActivity.class, target(reset));
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        activity.findViewById(R.id.btnSendPassword).performClick();
        // Validation runs in order: an empty field, then a malformed address, then a server lookup
        // for an unregistered one, which is why only the last needs waiting.
        assertEquals("Please provide an email before resetting!", dialogMessage());
        type(activity, R.id.txtEmail, "not an address");
        activity.findViewById(R.id.btnSendPassword).performClick();
        assertEquals("Please make sure you have provided a valid email!", dialogMessage());
        type(activity, R.id.txtEmail, "nobody" + UUID.randomUUID() + "@example.com");
        activity.findViewById(R.id.btnSendPassword).performClick();
        await(() -> dialogMessage().equals("That email is not registered!"));

        type(activity, R.id.txtEmail, user.getUsername());
        // while no mail can be stored the request fails, and the form comes back
        Path mail = Path.of(System.getenv().getOrDefault("PARSE_RUN_DIR", "/tmp/nanoapp-parse"), "parse", "mail.log");
        Path kept = mail.resolveSibling("mail.kept");
        // The log's folder comes from PARSE_RUN_DIR or a fixed /tmp path; an existing log is moved
        // aside and an empty directory put at its path, so writing the mail there cannot succeed.
        if (Files.exists(mail)) Files.move(mail, kept);
        Files.createDirectory(mail);
        try {
            activity.findViewById(R.id.btnSendPassword).performClick();
            // The failure shows as a toast, and the progress bar must be hidden again so the form
            // can be used.
            await(() -> "There was an error - please try again!".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, activity.findViewById(R.id.llProgressBar).getVisibility());
        } finally {
            Files.delete(mail);
            if (Files.exists(kept)) Files.move(kept, mail);
        }

        activity.findViewById(R.id.btnSendPassword).performClick();
        assertEquals(SignInActivity.class, target(awaitStarted()));
        // With the log back in place the retry sends the mail and returns to sign-in; the log must
        // hold an entry addressed to the user.
        assertTrue(Files.readString(mail).contains("\"to\":\"" + user.getUsername() + "\""));
    }

    @Test public void changePasswordSavesItAndSignsOut() throws Exception {
        ParseUser user = signUp();
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.txtNewPassword, "first");
        type(activity, R.id.txtConfirmNewPassword, "second");
        activity.findViewById(R.id.btnSave).performClick();
        // Mismatched new passwords are refused with a dialog.
        assertEquals("Please make sure the new passwords match!", dialogMessage());

        // The padded confirmation still matches first after trimming; logging in with first
        // afterwards proves the trimmed value was saved and that saving signed the user out.
        type(activity, R.id.txtConfirmNewPassword, " first ");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(SignInActivity.class, target(awaitStarted()));
        assertNull(ParseUser.getCurrentUser());
        assertEquals(user.getObjectId(), ParseUser.logIn(user.getUsername(), "first").getObjectId());
    }

    @Test public void setUpCreatesAWorkspaceWithAnAdminMembership() throws Exception {
        ParseUser user = signUp();
        // SetUpActivity needs no input: it makes a My Nano group with the user as its only member,
        // an admin with no unread messages, and opens Home.
        Robolectric.buildActivity(SetUpActivity.class).setup();
        assertEquals(HomeActivity.class, target(awaitStarted()));
        AppPreferences preferences = new AppPreferences(app());
        assertEquals("My Nano", get("Company", preferences.getCompanyId()).getString("name"));
        JSONArray memberships = find("CompanyUser", new JSONObject().put("companyId", preferences.getCompanyId()));
        assertEquals(1, memberships.length());
        assertEquals("admin", memberships.getJSONObject(0).getString("roleType"));
        assertEquals(0, memberships.getJSONObject(0).getInt("unreadMessages"));
        assertEquals(user.getObjectId(), memberships.getJSONObject(0).getString("userId"));
        assertEquals("admin", preferences.getCompanyRole());
    }
}
