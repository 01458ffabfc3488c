/*
 * Gives the Robolectric tests two kinds of tools: REST calls that seed and read the local Parse
 * Server directly, and helpers that drive the main looper until the app reaches an expected state.
 * call is the single path to the server; create, get, find, permit, membership and addMember build
 * on it, and pointer supplies the Pointer JSON they use to link rows. signUp and signUpWithGroup
 * go through the app's own Parse SDK instead, so the SDK's current user is set, and
 * signUpWithGroup also writes the new group into AppPreferences. await is the polling loop that
 * awaitStarted, awaitTrue and awaitDialog all rely on.
 */
package com.elvotia.nanoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import org.robolectric.shadows.ShadowDialog;
import com.parse.ParseUser;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers: the local Parse Server over REST with the master key, and waiting on the main looper. */
public final class Backend {
    /**
     * REST root of the local Parse Server; every path handed to call is appended to it, so paths
     * are written without a leading slash, e.g. "classes/Post".
     */
    private static final String URL = "http://127.0.0.1:1337/parse/";

    /**
     * Sends one JSON request and always parses the reply as a JSON object, success or not, so a
     * refused request returns Parse's error body instead of throwing; a caller that then asks for
     * a field such as objectId gets a JSONException.
     */
    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setRequestMethod(method);
        // Master-key requests bypass class-level permissions and ACLs, so seeding and reading
        // still work after permit has refused an operation to clients.
        c.setRequestProperty("X-Parse-Application-Id", "myAppId");
        c.setRequestProperty("X-Parse-Master-Key", "myMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        // GET calls pass a null body and never open an output stream; the body must be written
        // before getResponseCode sends the request.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        }
        // getInputStream throws for error statuses, so codes of 400 and above are read from the
        // error stream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Creates an object with the master key and returns its objectId. */
    public static String create(String className, JSONObject fields) throws Exception {
        return call("POST", "classes/" + className, fields).getString("objectId");
    }

    public static JSONObject get(String className, String objectId) throws Exception {
        // Returns the stored fields with pointer and file fields in their JSON form, e.g. a
        // company field holding only className and objectId.
        return call("GET", "classes/" + className + "/" + objectId, null);
    }

    public static JSONArray find(String className, JSONObject where) throws Exception {
        // where is a Parse query constraint object, URL-encoded because its JSON has braces and
        // quotes; include=* expands pointer fields, and the array under results is returned, empty
        // when nothing matches.
        return call("GET", "classes/" + className + "?include=*&where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        // Parse's JSON form of a pointer, used when seeding rows that reference a Company or
        // _User.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Signs a new user up through the app's Parse SDK; the user stays signed in. */
    public static ParseUser signUp() throws Exception {
        // The blocking signUp makes this user the SDK's current user; the test classes log out in
        // setUp so one test's user does not carry into the next.
        ParseUser user = ParseUser.create(ParseUser.class);
        // A random eight-character suffix keeps usernames unique across runs against the same
        // server, which refuses duplicate usernames.
        String name = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        user.setUsername(name);
        user.setPassword("secret");
        user.put("status", "active");
        user.signUp();
        return user;
    }

    public static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Signs a new user up, in a new group whose admin they are and which the preferences hold. */
    public static ParseUser signUpWithGroup() throws Exception {
        ParseUser user = signUp();
        // The Company names this user as createdUser, and the CompanyUser row stores both pointers
        // and plain id copies (companyId, userId), which tests query with find.
        String company = create("Company", new JSONObject().put("name", "Group " + UUID.randomUUID().toString().substring(0, 6))
                .put("status", "active").put("parentApp", "app").put("createdUser", pointer("_User", user.getObjectId())));
        String companyUser = create("CompanyUser", new JSONObject().put("company", pointer("Company", company)).put("companyId", company)
                .put("user", pointer("_User", user.getObjectId())).put("userId", user.getObjectId())
                .put("status", "active").put("roleType", "admin").put("unreadMessages", 0));
        // Storing the ids and the admin role means AppPreferences reads in the app see an admin of
        // this group; CompanyUsersActivityTest later lowers only the stored role to test a plain
        // member.
        com.elvotia.nanoapp.utils.AppPreferences preferences = new com.elvotia.nanoapp.utils.AppPreferences(app());
        preferences.setCompanyId(company);
        preferences.setCompanyUserId(companyUser);
        preferences.setCompanyRole("admin");
        return user;
    }

    /** Waits for the next activity that the app starts and returns its Intent. */
    public static Intent awaitStarted() throws Exception {
        // A one-element array lets the lambda hand the Intent out, since lambdas capture only
        // effectively final locals; getNextStartedActivity also removes the Intent from
        // Robolectric's queue, so each started activity is returned once.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test rather than returning null when no dialog is up; the text comes from the
        // framework's android.R.id.message view inside the dialog.
        assertTrue("no dialog showing", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void goOffline() {
        // Null network info makes the app's ConnectivityManager checks see no network, while
        // Backend's own REST calls still reach the server.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs on a background thread (Room refuses the main thread) and returns the result. */
    public static <T> T onBackground(Callable<T> work) throws Exception {
        // Future.get blocks the caller until work finishes and rethrows its failure wrapped in
        // ExecutionException; a new single-thread executor is made on every call.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Lets the main looper run until the condition holds, for at most 30 s. */
    public static void await(BooleanSupplier condition) throws Exception {
        // The deadline is checked only after a false poll, so a condition already true returns at
        // once; each round drains queued main-looper tasks, then sleeps 50 ms so background
        // threads can post more, giving at most about 600 rounds.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The same, for a condition that may throw. */
    public static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Any exception, such as a JSONException from a missing field or a failed call, counts as
        // not yet true and polling goes on until the deadline.
        await(() -> { try { return condition.call(); } catch (Exception e) { return false; } });
    }

    /** Seeds a Company and the user's membership of it; returns the membership's objectId. */
    public static String membership(ParseUser user, String name, String status, String parentApp, String memberStatus, int unread) throws Exception {
        // Unlike signUpWithGroup, the Company gets no createdUser, the role is always user and
        // nothing is written to AppPreferences.
        String company = create("Company", new JSONObject().put("name", name).put("status", status).put("parentApp", parentApp));
        return create("CompanyUser", new JSONObject().put("company", pointer("Company", company)).put("companyId", company)
                .put("user", pointer("_User", user.getObjectId())).put("userId", user.getObjectId())
                .put("status", memberStatus).put("roleType", "user").put("unreadMessages", unread));
    }

    /** The activity class that a started Intent names. */
    public static Class<?> target(Intent intent) throws Exception {
        // Throws NullPointerException for an implicit Intent, which has no component.
        return Class.forName(intent.getComponent().getClassName());
    }

    /** Writes a small real PNG (through the JVM, not the shadowed Android bitmaps) and returns it. */
    public static java.io.File png() throws Exception {
        java.io.File file = java.io.File.createTempFile("picked", ".png");
        // A fresh TYPE_INT_RGB image is all black, which is still a valid 40 by 30 picture for any
        // decoder.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Waits for a dialog to show and returns its message. */
    public static String awaitDialog() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return dialogMessage();
    }

    /** Lets clients run an operation (find, create, ...) on a class, or refuses it, through the class's permissions. */
    public static void permit(String className, String operation, boolean allowed) throws Exception {
        // Opens every listed operation to everyone ("*"), then overwrites the chosen one with an
        // empty object, which lets no client run it; since all seven are sent each time, an
        // earlier permit on the class is undone. For example, permit("Post", "create", false)
        // keeps find and get public but refuses client creates, while master-key calls here still
        // succeed.
        JSONObject all = new JSONObject().put("*", true), permissions = new JSONObject();
        for (String each : new String[] {"find", "count", "get", "create", "update", "delete", "addField"}) permissions.put(each, all);
        call("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", permissions.put(operation, allowed ? all : new JSONObject())));
    }

    /** Signs a user up over REST and adds them to the group with a CompanyUser row of this status and role; returns the user's id. */
    public static String addMember(String company, String username, String status, String role) throws Exception {
        // Uses the REST users endpoint rather than the SDK, so the SDK's current user stays as it
        // was; unlike membership, the row gets no unreadMessages field.
        String user = call("POST", "users", new JSONObject().put("username", username).put("password", "secret")
                .put("status", "active")).getString("objectId");
        create("CompanyUser", new JSONObject().put("company", pointer("Company", company)).put("companyId", company)
                .put("user", pointer("_User", user)).put("userId", user).put("status", status).put("roleType", role));
        return user;
    }
}
