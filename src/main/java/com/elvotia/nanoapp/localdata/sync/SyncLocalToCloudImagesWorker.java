/*
 * Uploads one locally cached image, found by its local id, to Parse as a ParseFile and then
 * attaches that file to a record. The record is an existing Parse object for type "object" or the
 * signed-in user for type "profile". The input data supplies localId and type, and the database is
 * the application-wide instance. The Room row is deleted only after both the file and its owning
 * record are saved. A ParseException leaves the row in place and asks WorkManager to retry.
 */
package com.elvotia.nanoapp.localdata.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.nanoapp.localdata.offlinedata.NanoDatabase;
import com.elvotia.nanoapp.localdata.offlinedata.RoomImage;
import com.elvotia.nanoapp.localdata.offlinedata.RoomImageDao;
import com.elvotia.nanoapp.utils.AppLogger;
import com.elvotia.nanoapp.utils.CommonUtils;
import com.elvotia.nanoapp.utils.NanoApplication;
import com.elvotia.nanoapp.utils.NetworkUtils;
import com.elvotia.nanoapp.utils.ThumbnailLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public final class SyncLocalToCloudImagesWorker extends Worker {


    private String tag;
    private Context context;

    /**
     * Copied from the input data at the start of doWork, so they hold values only during or after
     * a run.
     */
    protected String type, localId;

    public SyncLocalToCloudImagesWorker(Context mContext,
                                        WorkerParameters workerParams) {
        super(mContext, workerParams);
        this.context = mContext;
        this.tag = SyncLocalToCloudImagesWorker.class.getSimpleName();
    }


    /**
     * Runs on WorkManager's background thread, so the blocking save calls below are made
     * synchronously. A missing input key or database throws NullPointerException instead of
     * returning a result.
     */
    @Override
    public Result doWork() {
        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Initiate background worker...");

        String localId = super.getInputData().getString("localId");
        if (localId == null) {
            throw new NullPointerException();
        }

        this.localId = localId;

        String type = super.getInputData().getString("type");

        if (type == null) {
            throw new NullPointerException();
        }

        this.type = type;

        NanoDatabase db = NanoApplication.Companion.getDatabase();

        if (db == null) {
            throw new NullPointerException();
        }

        RoomImageDao imageDao = db.imageDao();

        // Stays failure on every path that reaches no save: no row found, no file built, or a type
        // other than "object" or "profile".
        Result[] successResult = new Result[]{Result.failure()};

        List<RoomImage> list = imageDao.findByLocalId(this.localId);

        // When several rows share the local id, only the first is synced. An empty list is logged
        // and ends as failure, not retry.
        if (!list.isEmpty()) {
            RoomImage roomImage = list.get(0);

            ParseFile pFile = null;

            // Rows typed "image" are uploaded as the original file, with the MIME type taken from
            // the path's extension. For example, a path ending in .png gives image/png, and an
            // unknown or missing extension falls back to application/octet-stream.
            if ("image".equals(roomImage.getType())) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(roomImage.getImageLocation());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                if (mimeType == null) {
                    pFile = new ParseFile(new File(roomImage.getImageLocation()), "application/octet-stream");
                } else {
                    pFile = new ParseFile(new File(roomImage.getImageLocation()), mimeType);
                }
            } else {
                // Any other image type is sent as a JPEG of its thumbnail at quality 100, under a
                // random 32-character name. If loading fails, the exception is only logged; then,
                // or if it gives no bitmap, pFile stays null and the local row is kept.
                try {
                    Bitmap bitmap = ThumbnailLoader.Companion.loadThumbnail(roomImage.getImageLocation());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                        byte[] imageBytes = baos.toByteArray();

                        pFile = new ParseFile(CommonUtils.instance.randomAlphanumeric(32) + ".jpg", imageBytes);
                    }
                } catch (Exception e) {
                    AppLogger.Companion.logDebug("Error resizing the thumbnail for ", this.localId);
                }
            }

            // A null pFile skips the upload and falls through to the default failure result.
            if (pFile != null) {


                try {
                    // The file is saved first so that it exists on the server before the object or
                    // user below refers to it.
                    pFile.save();
                    AppLogger.Companion.logDebug("Completed saving [" + roomImage.getType() + "] parse file(name, url): (%s, %s)", pFile.getName() + " | " + pFile.getUrl());

                    if ("object".equals(this.type)) {
                        // Setting the stored parent id on a new ParseObject of the stored class
                        // makes save update that existing record's image field.
                        ParseObject pObject = new ParseObject(roomImage.getParseClass());
                        pObject.setObjectId(roomImage.getParentObjectId());
                        String imageField = roomImage.getImageField();

                        if (imageField == null) {
                            throw new NullPointerException();
                        }

                        pObject.put(imageField, pFile);
                        pObject.save();
                        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Successfully saved image " + roomImage.getImageLocation());
                        // The row is deleted only after the owning record is saved, so an
                        // exception before this point keeps it for the retry.
                        imageDao.delete(roomImage);
                        successResult[0] = Result.success();
                    }

                    if ("profile".equals(this.type)) {
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        String imageField = roomImage.getImageField();

                        if (imageField == null) {
                            throw new NullPointerException();
                        }

                        // For profile images the field is set on the signed-in user, and the user
                        // returned by a second getCurrentUser call is saved.
                        currentUser.put(imageField, pFile);
                        ParseUser.getCurrentUser().save();
                        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Successfully saved image " + roomImage.getImageLocation());
                        imageDao.delete(roomImage);
                        successResult[0] = Result.success();
                    }

                    // If the type matches neither branch, the file is still uploaded, but this
                    // returns the default failure and the row is kept.
                    return successResult[0];
                } catch (ParseException e) {

                    // A ParseException from the file, object or user save is logged together with
                    // the current network state, and the result is retry.
                    boolean online = NetworkUtils.Companion.isNetworkAvailable(this.context);

                    AppLogger.Companion.saveLog(context, "", tag, "Image", localId, online, "failed-worker", "There was an error saving Image " + this.localId + " to the cloud " + e.getMessage(), "", "GhvvVifMbK", "retry");
                    successResult[0] = Result.retry();
                    return successResult[0];

                }
            }
        } else {
            // With no local row there is nothing to upload, so this is logged and returned as
            // failure rather than retried.
            boolean online = NetworkUtils.Companion.isNetworkAvailable(this.context);
            AppLogger.Companion.saveLog(this.context, "", this.tag, "Image", this.localId, online, "failed-worker", "Could not find Image " + this.localId + " in the local db", "", "9g6zNUkxZK", "failure");
            successResult[0] = Result.failure();
        }
        return successResult[0];
    }

}
