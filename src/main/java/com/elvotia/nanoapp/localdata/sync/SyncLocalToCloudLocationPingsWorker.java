/*
 * Uploads one cached location ping, chosen by the companyId and objectId input keys, from the Room
 * database to Parse. A ping not yet marked synced is mapped to a ParseObject and saved; on success
 * it is flagged synced, stored, then deleted locally. A ping that is already flagged or already
 * gone ends in success, so repeated runs for the same id settle without a second upload. A
 * ParseException leaves the row unsynced and returns retry, while a missing input key, database or
 * flag throws.
 */
package com.elvotia.nanoapp.localdata.sync;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.nanoapp.localdata.offlinedata.RoomLocationPing;
import com.elvotia.nanoapp.localdata.offlinedata.LocationPingDao;
import com.elvotia.nanoapp.localdata.offlinedata.NanoDatabase;
import com.elvotia.nanoapp.utils.AppLogger;
import com.elvotia.nanoapp.utils.NanoApplication;
import com.elvotia.nanoapp.utils.NetworkUtils;
import com.parse.ParseException;
import com.parse.ParseObject;

import core.data.source.local.mapper.ParseMapper;

/**
 * Uploads one cached location ping to Parse. The cached ping's syncd flag marks whether it has
 * already been uploaded.
 */
public final class SyncLocalToCloudLocationPingsWorker extends Worker {

    private String tag;
    private Context context;

    /**
     * Set from the input data by doWork and used in log output; companyId is also passed to the
     * failure log.
     */
    protected String companyId, objectId;

    public SyncLocalToCloudLocationPingsWorker(Context mContext,
                                               WorkerParameters workerParams) {
        super(mContext, workerParams);
        this.context = mContext;
        this.tag = SyncLocalToCloudLocationPingsWorker.class.getSimpleName();
    }


    @Override
    public Result doWork() {
        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Initiate background worker...");

        String companyId = super.getInputData().getString("companyId");
        if (companyId == null) {
            throw new NullPointerException();
        }

        this.companyId = companyId;

        String objectId = super.getInputData().getString("objectId");

        if (objectId == null) {
            throw new NullPointerException();
        }

        this.objectId = objectId;

        NanoDatabase db = NanoApplication.Companion.getDatabase();

        if (db == null) {
            throw new NullPointerException();
        }

        LocationPingDao locationPingDao = db.locationPingDao();

        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Initiate background worker for " + "[LocationPing]" + ' ' + this.objectId + " in company " + this.companyId);

        // Both branches below replace this initial failure.
        Result[] successResult = new Result[]{Result.failure()};

        RoomLocationPing locationPing = locationPingDao.findById(objectId);
        // Already uploaded and removed by another worker or an earlier run.
        if (locationPing == null) {
            return Result.success();
        }

        // A null flag throws instead of being read as false.
        Boolean synced = locationPing.getSyncd();
        if (synced == null) {
            throw new NullPointerException();
        }

        if (!synced) {
            // Mapping happens outside the try block, so only a ParseException from the save is
            // turned into a retry.
            ParseObject pObject = ParseMapper.INSTANCE.toLocationPingObject(locationPing);


            try {
                pObject.save();
                AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Sync'd " + "[LocationPing]" + ' ' + this.objectId + " to the cloud");
                // The flag is stored before the row is deleted. For example, if a run saves and
                // updates but stops before the delete, the next run finds syncd true and only
                // removes the row.
                locationPing.setSyncd(true);
                locationPingDao.update(locationPing);
                locationPingDao.delete(locationPing);
                AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Removed local " + "[LocationPing]" + ' ' + this.objectId + " from the device database");
                AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Successful result for " + "[LocationPing]" + ' ' + this.objectId + " worker");
                successResult[0] = Result.success();
            } catch (ParseException e) {
                boolean online = NetworkUtils.Companion.isNetworkAvailable(this.context);

                AppLogger.Companion.saveLog(this.context, this.companyId, this.tag, "[LocationPing]", this.objectId, online, "failed-worker", "There was an error saving " + "[LocationPing]" + ' ' + this.objectId + " to the cloud", e.getMessage(), "EHSDSf1uWE", "retry");
                // The row keeps syncd false, so the next attempt maps and uploads it again.
                successResult[0] = Result.retry();
            }
        } else {
            // Already uploaded by another worker; only the local copy is handled here.
            locationPingDao.delete(locationPing);
            AppLogger.Companion.logDebug(this.tag + " | sync-ops", "[LocationPing]" + ' ' + this.objectId + " has already been syncd by another worker");
            AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Successful result " + "[LocationPing]" + ' ' + this.objectId + " worker");
            successResult[0] = Result.success();
        }

        return successResult[0];
    }


}
