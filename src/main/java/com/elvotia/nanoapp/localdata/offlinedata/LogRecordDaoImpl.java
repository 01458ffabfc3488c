/*
 * Maps LogRecord objects to rows of the LogRecord SQLite table and back through Room. Three
 * adapter fields hold the insert-or-replace of all sixteen columns, the delete by objectId and the
 * update by objectId. insert, delete and update each run one of these adapters inside their own
 * transaction on the shared RoomDatabase. findById runs a pooled query, copies the first matching
 * row column by column into a new LogRecord, and returns null when nothing matches. In both
 * directions the nullable Boolean fields are stored as the integers 1 or 0, or as NULL.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Implements LogRecordDao on the one RoomDatabase given to the constructor; it keeps no per-call
 * state beyond that database and the three adapters.
 */
public final class LogRecordDaoImpl implements LogRecordDao {
   /**
    * Database that every statement and query runs on; it also supplies the transactions that
    * insert, delete and update open and close.
    */
   private final RoomDatabase __db;

   /**
    * Writes a whole LogRecord with INSERT OR REPLACE; only insert uses it.
    */
   private final EntityInsertionAdapter<LogRecord> __insertionAdapterOfLogRecord;

   /**
    * Deletes the row whose objectId equals the given record's objectId; delete uses it.
    */
   private final EntityDeletionOrUpdateAdapter<LogRecord> __deletionAdapterOfLogRecord;

   /**
    * Rewrites every column of the row matched by objectId; update uses it.
    */
   private final EntityDeletionOrUpdateAdapter<LogRecord> __updateAdapterOfLogRecord;

   /**
    * Only builds the adapters; each one compiles its SQL against __db when a statement is first
    * acquired, not here.
    */
   public LogRecordDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfLogRecord = new EntityInsertionAdapter<LogRecord>(__db) {
         @Override
         public String createQuery() {
            // OR REPLACE means a record that breaks a uniqueness constraint of an existing row
            // deletes that row and is written in its place instead of failing; the sixteen
            // placeholders take bind indexes 1 to 16 in column order.
            return "INSERT OR REPLACE INTO `LogRecord` (`objectId`,`tag`,`recordType`,`recordLocalId`,`networkStatus`,`errorMessage`,`log`,`type`,`errorLocation`,`logAction`,`pointerCompanyId`,`timestamp`,`currentUserId`,`currentUser`,`appVersion`,`syncd`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, LogRecord value) {
            if (value.getObjectId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getObjectId());
            }

            if (value.getTag() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getTag());
            }

            if (value.getRecordType() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getRecordType());
            }

            if (value.getRecordLocalId() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getRecordLocalId());
            }

            // The nullable Boolean becomes an integer: true binds 1, false binds 0 and null binds
            // NULL, so the column keeps all three states.
            Integer _tmp;
            if (value.getNetworkStatus() == null) {
               _tmp = null;
            } else {
               _tmp = value.getNetworkStatus() ? 1 : 0;
            }

            if (_tmp == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindLong(5, _tmp);
            }

            if (value.getErrorMessage() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getErrorMessage());
            }

            if (value.getLog() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getLog());
            }

            if (value.getType() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, value.getType());
            }

            if (value.getErrorLocation() == null) {
               stmt.bindNull(9);
            } else {
               stmt.bindString(9, value.getErrorLocation());
            }

            if (value.getLogAction() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindString(10, value.getLogAction());
            }

            if (value.getPointerCompanyId() == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, value.getPointerCompanyId());
            }

            if (value.getTimestamp() == null) {
               stmt.bindNull(12);
            } else {
               stmt.bindString(12, value.getTimestamp());
            }

            if (value.getCurrentUserId() == null) {
               stmt.bindNull(13);
            } else {
               stmt.bindString(13, value.getCurrentUserId());
            }

            if (value.getCurrentUser() == null) {
               stmt.bindNull(14);
            } else {
               stmt.bindString(14, value.getCurrentUser());
            }

            if (value.getAppVersion() == null) {
               stmt.bindNull(15);
            } else {
               stmt.bindString(15, value.getAppVersion());
            }

            // syncd follows the same mapping as networkStatus: true is 1, false is 0 and null is
            // NULL.
            Integer _tmp_1;
            if (value.getSyncd() == null) {
               _tmp_1 = null;
            } else {
               _tmp_1 = value.getSyncd() ? 1 : 0;
            }

            if (_tmp_1 == null) {
               stmt.bindNull(16);
            } else {
               stmt.bindLong(16, _tmp_1);
            }

         }
      };
      this.__deletionAdapterOfLogRecord = new EntityDeletionOrUpdateAdapter<LogRecord>(__db) {
         @Override
         public String createQuery() {
            // Matches on objectId only; all other fields of the passed record are ignored.
            return "DELETE FROM `LogRecord` WHERE `objectId` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, LogRecord value) {
            // A null objectId binds NULL, and objectId = NULL is never true in SQL, so that delete
            // removes no rows.
            if (value.getObjectId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getObjectId());
            }

         }
      };
      this.__updateAdapterOfLogRecord = new EntityDeletionOrUpdateAdapter<LogRecord>(__db) {
         @Override
         public String createQuery() {
            // OR ABORT makes a constraint violation fail the statement with an exception instead
            // of replacing rows; placeholder 17 is the WHERE key.
            return "UPDATE OR ABORT `LogRecord` SET `objectId` = ?,`tag` = ?,`recordType` = ?,`recordLocalId` = ?,`networkStatus` = ?,`errorMessage` = ?,`log` = ?,`type` = ?,`errorLocation` = ?,`logAction` = ?,`pointerCompanyId` = ?,`timestamp` = ?,`currentUserId` = ?,`currentUser` = ?,`appVersion` = ?,`syncd` = ? WHERE `objectId` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, LogRecord value) {
            if (value.getObjectId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getObjectId());
            }

            if (value.getTag() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getTag());
            }

            if (value.getRecordType() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getRecordType());
            }

            if (value.getRecordLocalId() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getRecordLocalId());
            }

            // Same true 1, false 0, null NULL mapping as in the insert binder.
            Integer _tmp;
            if (value.getNetworkStatus() == null) {
               _tmp = null;
            } else {
               _tmp = value.getNetworkStatus() ? 1 : 0;
            }

            if (_tmp == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindLong(5, _tmp);
            }

            if (value.getErrorMessage() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getErrorMessage());
            }

            if (value.getLog() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getLog());
            }

            if (value.getType() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, value.getType());
            }

            if (value.getErrorLocation() == null) {
               stmt.bindNull(9);
            } else {
               stmt.bindString(9, value.getErrorLocation());
            }

            if (value.getLogAction() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindString(10, value.getLogAction());
            }

            if (value.getPointerCompanyId() == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, value.getPointerCompanyId());
            }

            if (value.getTimestamp() == null) {
               stmt.bindNull(12);
            } else {
               stmt.bindString(12, value.getTimestamp());
            }

            if (value.getCurrentUserId() == null) {
               stmt.bindNull(13);
            } else {
               stmt.bindString(13, value.getCurrentUserId());
            }

            if (value.getCurrentUser() == null) {
               stmt.bindNull(14);
            } else {
               stmt.bindString(14, value.getCurrentUser());
            }

            if (value.getAppVersion() == null) {
               stmt.bindNull(15);
            } else {
               stmt.bindString(15, value.getAppVersion());
            }

            Integer _tmp_1;
            if (value.getSyncd() == null) {
               _tmp_1 = null;
            } else {
               _tmp_1 = value.getSyncd() ? 1 : 0;
            }

            if (_tmp_1 == null) {
               stmt.bindNull(16);
            } else {
               stmt.bindLong(16, _tmp_1);
            }

            // Index 17 takes the record's current objectId as the WHERE key. Index 1 therefore
            // writes back that same value, so this statement cannot change a row's key. A record
            // with no matching row updates nothing.
            if (value.getObjectId() == null) {
               stmt.bindNull(17);
            } else {
               stmt.bindString(17, value.getObjectId());
            }

         }
      };
      new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM LogRecord WHERE objectId = ?";
         }
      };
      new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM LogRecord";
         }
      };
      new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM LogRecord WHERE pointerCompanyId = ?";
         }
      };
      new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM LogRecord WHERE syncd = ?";
         }
      };
   }

   /**
    * Writes one record in its own transaction; writing a record again replaces its old row under
    * the INSERT OR REPLACE rule.
    */
   @Override
   public void insert(final LogRecord logRecord) {
      // Throws if the database is inside a suspending transaction; this method must run as a plain
      // blocking call.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         this.__insertionAdapterOfLogRecord.insert(logRecord);
         // Reached only after the insert returned; if it threw, this line is skipped and
         // endTransaction rolls the insert back.
         this.__db.setTransactionSuccessful();
      } finally {
         // Runs on every path, committing when the transaction was marked successful and rolling
         // back otherwise, so an exception never leaves a transaction open.
         this.__db.endTransaction();
      }

   }

   @Override
   public void delete(final LogRecord logRecord) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // handle runs the DELETE for this record; a record with no matching row is not an error
         // and changes nothing.
         this.__deletionAdapterOfLogRecord.handle(logRecord);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   @Override
   public void update(final LogRecord logRecord) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // An ABORT on a constraint throws out of this block before setTransactionSuccessful, so
         // nothing from the update is committed.
         this.__updateAdapterOfLogRecord.handle(logRecord);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   /**
    * Returns the record whose objectId equals the argument, or null when there is none; a null
    * argument always yields null because objectId = NULL matches no row.
    */
   @Override
   public LogRecord findById(final String objectId) {
      // Pooled query object with one parameter slot; it must go back to the pool through release
      // in the finally block.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM LogRecord WHERE objectId = ?", 1);
      int _argIndex = 1;
      if (objectId == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, objectId);
      }

      // Same blocking-call check as the write methods.
      this.__db.assertNotSuspendingTransaction();
      // Opens a cursor over the matching rows; it stays open until the finally block closes it.
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      LogRecord _result;
      try {
         // Each column position is looked up by name, so SELECT * column order does not matter; a
         // missing column throws IllegalArgumentException before any row is read.
         int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
         int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
         int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
         int _cursorIndexOfRecordLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordLocalId");
         int _cursorIndexOfNetworkStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "networkStatus");
         int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
         int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, "log");
         int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
         int _cursorIndexOfErrorLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "errorLocation");
         int _cursorIndexOfLogAction = CursorUtil.getColumnIndexOrThrow(_cursor, "logAction");
         int _cursorIndexOfPointerCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointerCompanyId");
         int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
         int _cursorIndexOfCurrentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUserId");
         int _cursorIndexOfCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUser");
         int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
         int _cursorIndexOfSyncd = CursorUtil.getColumnIndexOrThrow(_cursor, "syncd");
         // Only the first row is read, and any further rows with the same objectId are ignored; an
         // empty result leaves _result null.
         if (_cursor.moveToFirst()) {
            _result = new LogRecord();
            _result.setObjectId(_cursor.getString(_cursorIndexOfObjectId));
            _result.setTag(_cursor.getString(_cursorIndexOfTag));
            _result.setRecordType(_cursor.getString(_cursorIndexOfRecordType));
            _result.setRecordLocalId(_cursor.getString(_cursorIndexOfRecordLocalId));
            // A NULL networkStatus stays null, while any stored integer becomes a Boolean by
            // comparison with zero: 1 reads as true, 0 as false, and 5 would also read as true.
            Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfNetworkStatus)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getInt(_cursorIndexOfNetworkStatus);
            }

            Boolean _tmp_1;
            if (_tmp == null) {
               _tmp_1 = null;
            } else {
               _tmp_1 = _tmp != 0;
            }

            _result.setNetworkStatus(_tmp_1);
            _result.setErrorMessage(_cursor.getString(_cursorIndexOfErrorMessage));
            _result.setLog(_cursor.getString(_cursorIndexOfLog));
            _result.setType(_cursor.getString(_cursorIndexOfType));
            _result.setErrorLocation(_cursor.getString(_cursorIndexOfErrorLocation));
            _result.setLogAction(_cursor.getString(_cursorIndexOfLogAction));
            _result.setPointerCompanyId(_cursor.getString(_cursorIndexOfPointerCompanyId));
            _result.setTimestamp(_cursor.getString(_cursorIndexOfTimestamp));
            _result.setCurrentUserId(_cursor.getString(_cursorIndexOfCurrentUserId));
            _result.setCurrentUser(_cursor.getString(_cursorIndexOfCurrentUser));
            _result.setAppVersion(_cursor.getString(_cursorIndexOfAppVersion));
            // syncd uses the same rule: NULL stays null, and any nonzero value is true.
            Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfSyncd)) {
               _tmp_2 = null;
            } else {
               _tmp_2 = _cursor.getInt(_cursorIndexOfSyncd);
            }

            Boolean _tmp_3;
            if (_tmp_2 == null) {
               _tmp_3 = null;
            } else {
               _tmp_3 = _tmp_2 != 0;
            }

            _result.setSyncd(_tmp_3);
         } else {
            _result = null;
         }
      } finally {
         // Closes the cursor and returns the query object to the pool even when reading throws, so
         // neither is left held.
         _cursor.close();
         _statement.release();
      }

      return _result;
   }
}
