/*
 * Uploads one cached log record, chosen by the logRecordId input key, to Parse and removes it from
 * the Room database. The worker looks up the row and treats a missing row, or one already flagged
 * syncd, as done. Otherwise it maps and saves the record, flags it synced, stores that flag, and
 * then deletes the row. Only a ParseException from the save yields retry; a missing input key, a
 * missing database or a null syncd flag throws.
 */
package com.elvotia.nanoapp.localdata.sync;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.nanoapp.localdata.offlinedata.LogRecord;
import com.elvotia.nanoapp.localdata.offlinedata.LogRecordDao;
import com.elvotia.nanoapp.localdata.offlinedata.NanoDatabase;
import com.elvotia.nanoapp.utils.AppLogger;
import com.elvotia.nanoapp.utils.NanoApplication;
import com.elvotia.nanoapp.utils.NetworkUtils;
import com.parse.ParseException;
import com.parse.ParseObject;

import core.data.source.local.mapper.ParseMapper;

public final class SyncLocalToCloudLogRecordsWorker extends Worker {

    private String tag;

    private Context context;

    /**
     * localId holds the logRecordId input value; companyId appears only in log output.
     */
    protected String companyId, localId;

    public SyncLocalToCloudLogRecordsWorker(Context mContext, WorkerParameters workerParams) {
        super(mContext, workerParams);

        this.context = mContext;

        this.tag = SyncLocalToCloudLogRecordsWorker.class.getSimpleName();
    }


    @Override
    public Result doWork() {

        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Initiate background worker...");

        // Both keys must be present, and the record id is read from the logRecordId key rather
        // than from localId.
        String companyId = getInputData().getString("companyId");
        if (companyId == null) {
            throw new NullPointerException();
        }
        this.companyId = companyId;

        String logRecordId = getInputData().getString("logRecordId");

        if (logRecordId == null) {
            throw new NullPointerException();
        }

        this.localId = logRecordId;
        NanoDatabase db = NanoApplication.Companion.getDatabase();

        if (db == null) {
            throw new NullPointerException();
        }

        LogRecordDao lDao = db.logRecordDao();

        AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Initiate background worker for " + "[LogRecord]" + ' ' + this.localId + " in company " + this.companyId);

        // Each branch after the null check replaces this initial failure.
        Result[] successResult = new Result[]{Result.failure()};


        LogRecord lRecord = lDao.findById(this.localId);
        // Already uploaded and removed by another worker or an earlier run.
        if (lRecord == null) {
            return Result.success();
        }

        // A null flag throws rather than being treated as unsynced.
        Boolean synced = lRecord.getSyncd();
        if (synced == null) {
            throw new NullPointerException();
        }

        if (!synced) {
            // Mapping sits outside the try block, so an exception thrown while mapping is not
            // converted to retry.
            ParseObject pObject = ParseMapper.INSTANCE.toLogRecordObject(lRecord);


            try {

                pObject.save();
                // The record is marked and stored as synced before it is deleted. A run that stops
                // between the update and the delete is therefore finished later by the
                // already-synced branch, without a second upload.
                lRecord.setSyncd(true);
                lDao.update(lRecord);
                AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Sync'd " + "[LogRecord]" + ' ' + this.localId + " to the cloud");
                lDao.delete(lRecord);
                AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Removed local " + "[LogRecord]" + ' ' + this.localId + " from the device database");
                AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Successful result for " + "[LogRecord]" + ' ' + this.localId + " worker");
                successResult[0] = Result.success();
            } catch (ParseException e) {
                boolean isOnline = NetworkUtils.Companion.isNetworkAvailable(this.context);

                AppLogger.Companion.saveLog(this.context, this.companyId, this.tag, "[LogRecord]", this.localId, isOnline, "failed-worker", "There was an error saving " + "[LogRecord]" + ' ' + this.localId + " to the cloud", e.getMessage(), "XgqPsuTFAD", "retry");
                // On retry the row still has syncd false, so the next attempt maps and saves it
                // again.
                successResult[0] = Result.retry();
            }
        } else {

            // Already uploaded by another worker; just drop the local copy.
            lDao.delete(lRecord);
            AppLogger.Companion.logDebug(this.tag + " | sync-ops", "[LogRecord]" + ' ' + this.localId + " has already been syncd by another worker");
            AppLogger.Companion.logDebug(this.tag + " | sync-ops", "Successful result " + "[LogRecord]" + ' ' + this.localId + " worker");
            successResult[0] = Result.success();
        }

        return successResult[0];
    }

}
