/*
 * Writes Logcat debug lines and persists structured log entries for upload. saveLog fills a
 * LogRecord from its arguments plus the current user, a timestamp and the app version, inserts it
 * through LocalLogRepository, and only after the insert succeeds enqueues a one-time
 * SyncLocalToCloudLogRecordsWorker carrying the company and the record's id.
 */
package com.elvotia.nanoapp.utils

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.elvotia.nanoapp.localdata.offlinedata.LogRecord
import com.elvotia.nanoapp.localdata.sync.SyncLocalToCloudLogRecordsWorker
import com.parse.ParseUser
import core.data.source.local.repository.LocalLogRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppLogger {
    companion object {
        @JvmStatic
        fun logDebug(tag: String, message: String) {
            // Logcat only; nothing is stored.
            Log.d(tag, message)
        }

        /**
         * Stores the log as a local LogRecord, then hands it to the log worker, which uploads it
         * when the network allows.
         */
        @JvmStatic
        fun saveLog(context: Context, companyId: String, tag: String, recordType: String, recordLocalId: String,
                    networkStatus: Boolean, type: String, log: String, errorMessage: String?, errorLocation: String, logAction: String) {
            val user = ParseUser.getCurrentUser()
            val logRecord = LogRecord().apply {
                // 32 characters from 62 letters and digits; this id is the key the worker is
                // given.
                objectId = CommonUtils.instance.randomAlphanumeric(32)
                this.tag = tag
                this.recordType = recordType
                this.recordLocalId = recordLocalId
                this.networkStatus = networkStatus
                this.type = type
                this.log = log
                // A null error message is stored as an empty string.
                this.errorMessage = errorMessage ?: ""
                this.errorLocation = errorLocation
                this.logAction = logAction
                pointerCompanyId = companyId
                // Uses the device's current time and zone offset.
                timestamp = SimpleDateFormat(CommonUtils.TIMESTAMP_FORMAT, Locale.US).format(Date())
                // With nobody signed in, both user fields are empty strings.
                currentUserId = user?.objectId ?: ""
                currentUser = user?.username ?: ""
                // versionName can be null, which the nullable appVersion property can hold.
                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                syncd = false
            }
            // The worker receives only ids, so it has to run after the row exists, which is why it
            // is enqueued in the success callback. If the insert fails, nothing is enqueued and
            // the error goes to Logcat under the caller's tag.
            LocalLogRepository.getInstance().insertLogRecord(logRecord).subscribe({
                val input = Data.Builder().putString("companyId", companyId).putString("logRecordId", logRecord.objectId).build()
                // Each call enqueues its own request, one per record.
                WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(SyncLocalToCloudLogRecordsWorker::class.java).setInputData(input).build())
            }, { e -> logDebug(tag, "Could not store the log: ${e.message}") })
        }
    }
}
