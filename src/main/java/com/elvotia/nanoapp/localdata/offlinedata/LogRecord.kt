/*
 * Mutable holder for one log entry whose properties match the LogRecord table's columns, with
 * objectId as the primary key that AppLogger.saveLog fills with 32 random letters and digits.
 */
package com.elvotia.nanoapp.localdata.offlinedata

/**
 * A log entry kept on the device (table LogRecord) until the log worker uploads it. Text fields
 * start as "", which ParseMapper leaves out of the upload.
 */
class LogRecord {
    var objectId: String = ""
    var tag: String? = ""
    var recordType: String? = ""
    var recordLocalId: String? = ""
    /**
     * Both Booleans start null; saveLog sets networkStatus from its argument and syncd to false
     * for every new record.
     */
    var networkStatus: Boolean? = null
    var errorMessage: String? = ""
    var log: String? = ""
    var type: String? = ""
    var errorLocation: String? = ""
    var logAction: String? = ""
    var pointerCompanyId: String? = ""
    var timestamp: String? = ""
    var currentUserId: String? = ""
    var currentUser: String? = ""
    var appVersion: String? = ""
    var syncd: Boolean? = null
}
