/*
 * Exercises the local-to-cloud sync path end to end: rows are put into the app's Room database, a
 * worker is run synchronously against the live Parse Server, and each test checks both what
 * reached the server and what was removed locally. Every test starts and ends signed out, and
 * random ids keep rows from different tests apart. All Room calls go through onBackground since
 * Room refuses the main thread.
 */
package com.elvotia.nanoapp.localdata.sync;

import static com.elvotia.nanoapp.Backend.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.elvotia.nanoapp.localdata.offlinedata.RoomLocationPing;
import com.elvotia.nanoapp.localdata.offlinedata.LogRecord;
import com.elvotia.nanoapp.localdata.offlinedata.NanoDatabase;
import com.elvotia.nanoapp.utils.AppLogger;
import com.elvotia.nanoapp.utils.AppPreferences;
import com.elvotia.nanoapp.utils.NanoApplication;
import com.parse.ParseUser;
import core.data.source.remote.sync.SyncStatusChecker;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkersTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private NanoDatabase db;

    @Before public void setUp() {
        ParseUser.logOut();
        // The test reads the database instance that NanoApplication exposes, so assertions about
        // removed rows see the same data the workers changed.
        db = NanoApplication.Companion.getDatabase();
    }

    @After public void tearDown() {
        ParseUser.logOut();
    }

    /**
     * Builds the worker with TestWorkerBuilder and calls doWork directly, without WorkManager's
     * scheduling, constraints or retries, so the returned Result is exactly what the worker
     * decided.
     */
    private ListenableWorker.Result run(Class<? extends Worker> worker, Data input) throws Exception {
        return onBackground(() -> TestWorkerBuilder.from(context, worker, Executors.newSingleThreadExecutor())
                .setInputData(input).build().doWork());
    }

    @Test public void saveLogStoresTheRecordAndTheWorkerUploadsIt() throws Exception {
        // The upload that saveLog starts needs a WorkManager; PRESERVE_EXECUTORS lets the work
        // really run on background executors, so the outcome is awaited on the server rather than
        // checked at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        ParseUser user = signUp();
        String company = create("Company", new JSONObject().put("name", "Logs"));
        String text = "log " + UUID.randomUUID();
        // The second call below differs in passing false and a null error text, and is made signed
        // out.
        AppLogger.saveLog(context, company, "SomeTag", "[Post]", "local-1", true, "failed-worker", text, "boom", "CODE", "retry");

        JSONObject where = new JSONObject().put("log", text);
        // Polls by the unique log text until exactly one row matches, so a duplicate upload would
        // also fail the test.
        awaitTrue(() -> find("LogRecord", where).length() == 1);
        JSONObject uploaded = find("LogRecord", where).getJSONObject(0);
        assertEquals("SomeTag", uploaded.getString("tag"));
        assertEquals(company, uploaded.getJSONObject("company").getString("objectId"));
        assertEquals(user.getObjectId(), uploaded.getString("createdUserId"));
        assertEquals("1.0", uploaded.getString("appVersion"));
        assertTrue(uploaded.has("timestamp"));
        String id = uploaded.getString("objectId");
        // The local row is looked up by the server's objectId, so its removal shows both that the
        // upload finished and that local and remote ids are the same.
        awaitTrue(() -> onBackground(() -> db.logRecordDao().findById(id)) == null);

        // with no error message and nobody signed in, the empty fields are left out
        ParseUser.logOut();
        JSONObject anonymous = new JSONObject().put("log", "log " + UUID.randomUUID());
        AppLogger.saveLog(context, company, "SomeTag", "[Post]", "local-2", false, "failed-worker", anonymous.getString("log"), null, "CODE", "retry");
        awaitTrue(() -> find("LogRecord", anonymous).length() == 1);
        assertFalse(find("LogRecord", anonymous).getJSONObject(0).has("createdUserId"));
    }

    @Test public void aFailedLogUploadIsRetriedAndAnUploadedOneOnlyRemoved() throws Exception {
        // A UUID with its dashes removed gives a 32-character id used as both the local key and
        // the server objectId.
        LogRecord record = new LogRecord();
        record.setObjectId(UUID.randomUUID().toString().replace("-", ""));
        record.setLog("x");
        record.setSyncd(false);
        onBackground(() -> { db.logRecordDao().insert(record); return null; });
        // the server already holds this objectId, so the upload is refused
        create("LogRecord", new JSONObject().put("objectId", record.getObjectId()));
        Data input = new Data.Builder().putString("companyId", "c").putString("logRecordId", record.getObjectId()).build();
        // The worker answers retry, not failure, and keeps the row, so a later run can try the
        // upload again.
        assertEquals(ListenableWorker.Result.retry(), run(SyncLocalToCloudLogRecordsWorker.class, input));
        assertNotNull(onBackground(() -> db.logRecordDao().findById(record.getObjectId())));

        // Once the row is marked synced, the same input yields success and the row is deleted,
        // with no second upload attempt to refuse.
        record.setSyncd(true);
        onBackground(() -> { db.logRecordDao().update(record); return null; });
        assertEquals(ListenableWorker.Result.success(), run(SyncLocalToCloudLogRecordsWorker.class, input));
        assertNull(onBackground(() -> db.logRecordDao().findById(record.getObjectId())));
    }

    private RoomLocationPing ping(boolean synced) {
        RoomLocationPing ping = new RoomLocationPing();
        ping.setObjectId(UUID.randomUUID().toString().replace("-", ""));
        // Fixed coordinates make the uploaded coordinate text predictable: 52.5 and 13.25 become
        // "52.5,13.25".
        ping.setLatitude(52.5);
        ping.setLongitude(13.25);
        ping.setProvider("gps");
        ping.setStatus("active");
        ping.setSyncd(synced);
        return ping;
    }

    @Test public void locationPingIsUploadedOnceThenCleared() throws Exception {
        String company = create("Company", new JSONObject().put("name", "Pings"));
        RoomLocationPing ping = ping(false);
        ping.setCompanyId(company);
        onBackground(() -> { db.locationPingDao().insert(ping); return null; });
        Data input = new Data.Builder().putString("companyId", company).putString("objectId", ping.getObjectId()).build();
        assertEquals(ListenableWorker.Result.success(), run(SyncLocalToCloudLocationPingsWorker.class, input));
        JSONObject uploaded = get("LocationPing", ping.getObjectId());
        // The ping reaches the server both as a Parse GeoPoint and as a comma-joined coordinate
        // string.
        assertEquals(52.5, uploaded.getJSONObject("geoPoint").getDouble("latitude"), 1e-9);
        assertEquals("52.5,13.25", uploaded.getString("coordinate"));
        assertEquals("gps", uploaded.getString("provider"));
        assertEquals(company, uploaded.getJSONObject("company").getString("objectId"));
        assertNull(onBackground(() -> db.locationPingDao().findById(ping.getObjectId())));

        RoomLocationPing synced = ping(true);
        // Room's update matches rows by primary key and this new ping has no stored row, so the
        // worker runs for an id with nothing local.
        onBackground(() -> { db.locationPingDao().update(synced); return null; });
        input = new Data.Builder().putString("companyId", company).putString("objectId", synced.getObjectId()).build();
        assertEquals(ListenableWorker.Result.success(), run(SyncLocalToCloudLocationPingsWorker.class, input));
        // has("code") holds because get returns Parse's error body when no LocationPing has this
        // id, showing nothing was uploaded.
        assertTrue(get("LocationPing", synced.getObjectId()).has("code"));
        assertNull(onBackground(() -> db.locationPingDao().findById(synced.getObjectId())));
    }

    private String storeImage(String type, String parseClass, String field, String parent) throws Exception {
        // A real PNG is written with the app's Bitmap API, then raw SQL fills the RoomImage
        // columns directly with syncd set to 0.
        File file = new File(context.getFilesDir(), UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // localId is the key the worker receives as input and that findByLocalId looks up.
        String localId = UUID.randomUUID().toString();
        onBackground(() -> {
            db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO RoomImage (localId, status, imageLocation, parseClass, imageField,"
                    + " parentObjectId, type, syncd, createdUser_objectId, createdUser_status, createdUser_name, createdUser_roleType)"
                    + " VALUES (?, 'active', ?, ?, ?, ?, ?, 0, '', '', '', '')",
                    new Object[] {localId, file.getPath(), parseClass, field, parent, type});
            return null;
        });
        return localId;
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing file decodes to no bitmap
    @Test public void imageIsUploadedToItsParentOrTheUserProfile() throws Exception {
        ParseUser user = signUp();
        String post = create("Post", new JSONObject().put("post", "with photo"));
        String localId = storeImage("image", "Post", "image", post);
        // With type object the file goes to the field the row names on its parent object; type
        // profile, used below, targets the user's row.
        Data input = new Data.Builder().putString("localId", localId).putString("type", "object").build();
        assertEquals(ListenableWorker.Result.success(), run(SyncLocalToCloudImagesWorker.class, input));
        // Parse stores an uploaded file as a File-typed JSON value on the field.
        assertEquals("File", get("Post", post).getJSONObject("image").getString("__type"));
        assertTrue(onBackground(() -> db.imageDao().findByLocalId(localId)).isEmpty());

        input = new Data.Builder().putString("localId", storeImage("thumbnail", "_User", "profileThumbnail", user.getObjectId())).putString("type", "profile").build();
        assertEquals(ListenableWorker.Result.success(), run(SyncLocalToCloudImagesWorker.class, input));
        // The profile thumbnail arrives under a .jpg name even though a PNG was stored.
        assertTrue(get("_User", user.getObjectId()).getJSONObject("profileThumbnail").getString("name").endsWith(".jpg"));

        input = new Data.Builder().putString("localId", "missing").putString("type", "object").build();
        // An unknown localId gives failure rather than retry, so WorkManager would not run it
        // again.
        assertEquals(ListenableWorker.Result.failure(), run(SyncLocalToCloudImagesWorker.class, input));

        // a thumbnail that no longer decodes is not uploaded empty, and its row stays
        String unreadable = storeImage("thumbnail", "Post", "thumbnail", post);
        // The file is deleted after its row is stored, so only decoding can fail.
        new File(onBackground(() -> db.imageDao().findByLocalId(unreadable)).get(0).getImageLocation()).delete();
        input = new Data.Builder().putString("localId", unreadable).putString("type", "object").build();
        assertEquals(ListenableWorker.Result.failure(), run(SyncLocalToCloudImagesWorker.class, input));
        assertFalse(get("Post", post).has("thumbnail"));
        assertFalse(onBackground(() -> db.imageDao().findByLocalId(unreadable)).isEmpty());
    }

    @Test public void checkSyncPendingMarksTheMemberActiveWhenSignedIn() throws Exception {
        // Only the membership id stored in AppPreferences ties the checker to this row.
        String companyUser = create("CompanyUser", new JSONObject().put("status", "active"));
        new AppPreferences(context).setCompanyUserId(companyUser);
        List<Boolean> results = new ArrayList<>();
        // The Observable emits before subscribe returns, so results is already filled when
        // checked; signed out it emits false.
        SyncStatusChecker.getInstance().checkSyncPending().subscribe(results::add);
        assertEquals(List.of(false), results);

        signUp();
        SyncStatusChecker.getInstance().checkSyncPending().subscribe(results::add);
        // Signed in it emits true, and the membership's lastActive is then set on the server,
        // which the poll waits for.
        assertEquals(List.of(false, true), results);
        awaitTrue(() -> get("CompanyUser", companyUser).has("lastActive"));
    }
}
