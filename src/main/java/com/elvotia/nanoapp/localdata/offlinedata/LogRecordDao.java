/*
 * Declares data access for stored log entries; NanoDatabase.logRecordDao returns one lazily
 * created instance shared by all callers.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

/**
 * Insert, delete, lookup and update of LogRecord rows, keyed by objectId.
 */
public interface LogRecordDao {
   void insert(LogRecord logRecord);

   void delete(LogRecord logRecord);

   LogRecord findById(String objectId);

   void update(LogRecord logRecord);
}
