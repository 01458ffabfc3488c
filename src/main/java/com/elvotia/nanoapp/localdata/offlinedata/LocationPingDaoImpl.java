/*
 * Stores, removes and looks up RoomLocationPing rows in a Room database, one location record per
 * row. Writes use the insertion adapter's INSERT OR REPLACE statement, and deletes use the
 * deletion adapter's keyed DELETE. Each write or delete runs in its own transaction on the shared
 * RoomDatabase. findById is the only read: it runs a one-parameter SELECT and copies the first
 * matching row into a new RoomLocationPing. Nullable numbers and Booleans are stored as SQL NULL
 * when null. Booleans are stored as 1 or 0 and read back as true for any nonzero value.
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
 * Room DAO for the RoomLocationPing table. Each RoomLocationPing getter is bound to a column by
 * position, from getObjectId to `objectId` through getSyncd to `syncd`, so the column lists in
 * the SQL strings and the bind indices below must stay in the same order.
 */
public final class LocationPingDaoImpl implements LocationPingDao {
    /**
     * The database that every statement and transaction in this DAO runs against; the adapters
     * below are bound to this same instance.
     */
    private final RoomDatabase __db;
    /**
     * Holds the INSERT OR REPLACE statement and reuses it across calls; update uses it, and insert
     * reaches it through update.
     */
    private final EntityInsertionAdapter<RoomLocationPing> __insertionAdapterOfRoomLocationPing;

    /**
     * Holds the DELETE statement keyed on objectId; only delete uses it.
     */
    private final EntityDeletionOrUpdateAdapter<RoomLocationPing> __deletionAdapterOfRoomLocationPing;

    /**
     * Only builds the statement holders; no SQL runs until a DAO method executes one.
     */
    public LocationPingDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRoomLocationPing = new EntityInsertionAdapter<RoomLocationPing>(__db) {
            // Twenty-one columns and twenty-one placeholders. OR REPLACE deletes any row that
            // conflicts with the new one and then writes the new row, so the same call serves as
            // both insert and update.
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `RoomLocationPing` (`objectId`,`type`,`status`,`lat`,`lng`,`latlng`,`altitude`,`accuracy`,`speed`,`bearing`,`provider`,`locationTime`,`elaspsedTime`,`locationId`,`networkStatus`,`tag`,`companyId`,`timestamp`,`currentUserId`,`currentUser`,`syncd`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Fills placeholders 1 to 21 in the column order of the INSERT text. Each nullable
            // getter is checked first because a null needs an explicit bindNull; unboxing a null
            // Double or Long into bindDouble or bindLong would throw NullPointerException.
            @Override
            public void bind(SupportSQLiteStatement stmt, RoomLocationPing value) {
                if (value.getObjectId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getObjectId());
                }
                if (value.getType() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getType());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getStatus());
                }
                // Latitude and longitude are bound as REAL values, while latlng at position 6 is a
                // separate text value, so both forms are stored as given and nothing here keeps
                // them consistent.
                if (value.getLatitude() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindDouble(4, value.getLatitude());
                }
                if (value.getLongitude() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindDouble(5, value.getLongitude());
                }
                if (value.getLatlng() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getLatlng());
                }
                if (value.getAltitude() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindDouble(7, value.getAltitude());
                }
                if (value.getAccuracy() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindDouble(8, value.getAccuracy());
                }
                if (value.getSpeed() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindDouble(9, value.getSpeed());
                }
                if (value.getBearing() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindDouble(10, value.getBearing());
                }
                if (value.getProvider() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getProvider());
                }
                // Both time values are bound as INTEGER with bindLong; a null leaves the column
                // NULL rather than 0.
                if (value.getLocationTime() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getLocationTime());
                }
                if (value.getElapsedTime() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getElapsedTime());
                }
                if (value.getLocationId() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getLocationId());
                }
                // SQLite has no Boolean type, so networkStatus becomes an Integer first: true
                // gives 1, false gives 0, and null stays null and is then bound as NULL.
                final Integer _tmp;
                if (value.getNetworkStatus() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getNetworkStatus() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, _tmp);
                }
                if (value.getTag() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getTag());
                }
                if (value.getCompanyId() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getCompanyId());
                }
                // The timestamp is kept as text, unlike locationTime and elaspsedTime, which are
                // bound as numbers.
                if (value.getTimestamp() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getTimestamp());
                }
                if (value.getCurrentUserId() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getCurrentUserId());
                }
                if (value.getCurrentUser() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getCurrentUser());
                }
                // The same Boolean-to-integer step as networkStatus, for the last placeholder, 21;
                // for example, syncd false is stored as 0.
                final Integer _tmp_1;
                if (value.getSyncd() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getSyncd() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_1);
                }
            }
        };
        this.__deletionAdapterOfRoomLocationPing = new EntityDeletionOrUpdateAdapter<RoomLocationPing>(__db) {
            @Override
            public String createQuery() {
                // Only the objectId decides which row is removed; the other fields of the passed
                // object are ignored.
                return "DELETE FROM `RoomLocationPing` WHERE `objectId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RoomLocationPing value) {
                // If getObjectId is null, the statement becomes `objectId = NULL`. That is never
                // true in SQL, so nothing is deleted.
                if (value.getObjectId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getObjectId());
                }
            }
        };
        // The following statements are built but not used by this DAO's methods.
        new EntityDeletionOrUpdateAdapter<RoomLocationPing>(__db) {
            @Override
            public String createQuery() {
                // Sets all twenty-one columns and matches the row by objectId in placeholder 22,
                // so it only changes the row whose key equals the object's current objectId.
                return "UPDATE OR ABORT `RoomLocationPing` SET `objectId` = ?,`type` = ?,`status` = ?,`lat` = ?,`lng` = ?,`latlng` = ?,`altitude` = ?,`accuracy` = ?,`speed` = ?,`bearing` = ?,`provider` = ?,`locationTime` = ?,`elaspsedTime` = ?,`locationId` = ?,`networkStatus` = ?,`tag` = ?,`companyId` = ?,`timestamp` = ?,`currentUserId` = ?,`currentUser` = ?,`syncd` = ? WHERE `objectId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RoomLocationPing value) {
                if (value.getObjectId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getObjectId());
                }
                if (value.getType() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getType());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getStatus());
                }
                if (value.getLatitude() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindDouble(4, value.getLatitude());
                }
                if (value.getLongitude() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindDouble(5, value.getLongitude());
                }
                if (value.getLatlng() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getLatlng());
                }
                if (value.getAltitude() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindDouble(7, value.getAltitude());
                }
                if (value.getAccuracy() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindDouble(8, value.getAccuracy());
                }
                if (value.getSpeed() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindDouble(9, value.getSpeed());
                }
                if (value.getBearing() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindDouble(10, value.getBearing());
                }
                if (value.getProvider() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getProvider());
                }
                if (value.getLocationTime() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getLocationTime());
                }
                if (value.getElapsedTime() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getElapsedTime());
                }
                if (value.getLocationId() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getLocationId());
                }
                final Integer _tmp;
                if (value.getNetworkStatus() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getNetworkStatus() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, _tmp);
                }
                if (value.getTag() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getTag());
                }
                if (value.getCompanyId() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getCompanyId());
                }
                if (value.getTimestamp() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getTimestamp());
                }
                if (value.getCurrentUserId() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getCurrentUserId());
                }
                if (value.getCurrentUser() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getCurrentUser());
                }
                final Integer _tmp_1;
                if (value.getSyncd() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getSyncd() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_1);
                }
                // The WHERE key comes from the same getter as placeholder 1, so this statement
                // cannot change a row's objectId.
                if (value.getObjectId() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getObjectId());
                }
            }
        };
        // Deletes one row by its objectId.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM RoomLocationPing WHERE objectId = ?";
            }
        };
        // Deletes every row in the table.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM RoomLocationPing";
            }
        };
        // Deletes all rows that share the given companyId.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM RoomLocationPing WHERE companyId = ?";
            }
        };
    }

    // Inserts the given object, replacing any row with the same objectId.
    @Override
    public void insert(final RoomLocationPing locationPing) {
        // Delegating keeps insert and update on the same statement and transaction, so the two
        // calls behave the same.
        update(locationPing);
    }

    // Removes the row whose objectId matches the given object.
    @Override
    public void delete(final RoomLocationPing locationPing) {
        // Fails fast when called from a suspending transaction context, before any transaction is
        // opened.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds the object's objectId and runs the DELETE. If it throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the transaction back.
            this.__deletionAdapterOfRoomLocationPing.handle(locationPing);
            this.__db.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction begun above is always closed; it
            // commits only when the transaction was marked successful.
            this.__db.endTransaction();
        }
    }

    // Inserts the given object, replacing any row with the same objectId.
    @Override
    public void update(final RoomLocationPing locationPing) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // If binding or the insert throws, the transaction is never marked successful and
            // endTransaction rolls it back, so no partly applied write is committed.
            this.__insertionAdapterOfRoomLocationPing.insert(locationPing);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public RoomLocationPing findById(String id) {
        // acquire hands out a pooled query with one argument slot. The release in the finally
        // block returns it to the pool, so it must not be used after this method returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM RoomLocationPing WHERE objectId = ?", 1);
        // A null id binds NULL; objectId = NULL is never true, so the query finds nothing and the
        // method returns null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        __db.assertNotSuspendingTransaction();
        // Runs the query on the calling thread with no cancellation signal, so the call blocks
        // until SQLite returns the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indices are looked up by name once, before any row is read. If a column such
            // as elaspsedTime is missing from the result, getColumnIndexOrThrow throws instead of
            // reading the wrong column.
            final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
            final int _cursorIndexOfLatlng = CursorUtil.getColumnIndexOrThrow(_cursor, "latlng");
            final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
            final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
            final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
            final int _cursorIndexOfLocationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "locationTime");
            final int _cursorIndexOfElapsedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "elaspsedTime");
            final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
            final int _cursorIndexOfNetworkStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "networkStatus");
            final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final int _cursorIndexOfCompanyId = CursorUtil.getColumnIndexOrThrow(_cursor, "companyId");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfCurrentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUserId");
            final int _cursorIndexOfCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUser");
            final int _cursorIndexOfSyncd = CursorUtil.getColumnIndexOrThrow(_cursor, "syncd");
            final RoomLocationPing _result;
            // Only the first row is read. If several rows shared an objectId, the query has no
            // ORDER BY, so which one comes back is not fixed.
            if (_cursor.moveToFirst()) {
                _result = new RoomLocationPing();
                // Text columns need no null check here, because getString returns null for a NULL
                // column.
                _result.setObjectId(_cursor.getString(_cursorIndexOfObjectId));
                _result.setType(_cursor.getString(_cursorIndexOfType));
                _result.setStatus(_cursor.getString(_cursorIndexOfStatus));

                // Numeric getters return 0 for a NULL column, so isNull is checked first to keep
                // null apart from a stored 0.0.
                if (_cursor.isNull(_cursorIndexOfLatitude)) {
                    _result.setLatitude(null);
                } else {
                    _result.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
                }

                if (_cursor.isNull(_cursorIndexOfLongitude)) {
                    _result.setLongitude(null);
                } else {
                    _result.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
                }

                _result.setLatlng(_cursor.getString(_cursorIndexOfLatlng));

                if (_cursor.isNull(_cursorIndexOfAltitude)) {
                    _result.setAltitude(null);
                } else {
                    _result.setAltitude(_cursor.getDouble(_cursorIndexOfAltitude));
                }
                // Accuracy, speed and bearing were bound with bindDouble but are read back with
                // getFloat, so they return narrowed to float precision.
                if (_cursor.isNull(_cursorIndexOfAccuracy)) {
                    _result.setAccuracy(null);
                } else {
                    _result.setAccuracy(_cursor.getFloat(_cursorIndexOfAccuracy));
                }
                if (_cursor.isNull(_cursorIndexOfSpeed)) {
                    _result.setSpeed(null);
                } else {
                    _result.setSpeed(_cursor.getFloat(_cursorIndexOfSpeed));
                }
                if (_cursor.isNull(_cursorIndexOfBearing)) {
                    _result.setBearing(null);
                } else {
                    _result.setBearing(_cursor.getFloat(_cursorIndexOfBearing));
                }
                _result.setProvider(_cursor.getString(_cursorIndexOfProvider));

                // The same null check for the long time values, so a missing time stays null
                // rather than becoming 0.
                if (_cursor.isNull(_cursorIndexOfLocationTime)) {
                    _result.setLocationTime(null);
                } else {
                    _result.setLocationTime(_cursor.getLong(_cursorIndexOfLocationTime));
                }
                if (_cursor.isNull(_cursorIndexOfElapsedTime)) {
                    _result.setElapsedTime(null);
                } else {
                    _result.setElapsedTime(_cursor.getLong(_cursorIndexOfElapsedTime));
                }
                _result.setLocationId(_cursor.getString(_cursorIndexOfLocationId));


                // Reverses the write mapping: NULL stays null, 0 gives false and any other integer
                // gives true, so both 1 and 2 become true.
                final Integer _tmpNetworkStatus;
                if (_cursor.isNull(_cursorIndexOfNetworkStatus)) {
                    _tmpNetworkStatus = null;
                } else {
                    _tmpNetworkStatus = _cursor.getInt(_cursorIndexOfNetworkStatus);
                }
                if (_tmpNetworkStatus == null) {
                    _result.setNetworkStatus(null);
                } else {
                    _result.setNetworkStatus(_tmpNetworkStatus != 0);
                }
                _result.setTag(_cursor.getString(_cursorIndexOfTag));
                _result.setCompanyId(_cursor.getString(_cursorIndexOfCompanyId));
                _result.setTimestamp(_cursor.getString(_cursorIndexOfTimestamp));
                _result.setCurrentUserId(_cursor.getString(_cursorIndexOfCurrentUserId));
                _result.setCurrentUser(_cursor.getString(_cursorIndexOfCurrentUser));
                // The same integer-to-Boolean step for syncd, so a row written with syncd false
                // reads back as false and one written with null reads back as null.
                final Integer _tmpSyncd;
                if (_cursor.isNull(_cursorIndexOfSyncd)) {
                    _tmpSyncd = null;
                } else {
                    _tmpSyncd = _cursor.getInt(_cursorIndexOfSyncd);
                }
                if (_tmpSyncd == null) {
                    _result.setSyncd(null);
                } else {
                    _result.setSyncd(_tmpSyncd != 0);
                }
            } else {
                // A missing row gives null rather than an empty RoomLocationPing, so callers must
                // check for it.
                _result = null;
            }
            return _result;
        } finally {
            // Runs even when a column lookup throws, so the cursor is closed and the pooled
            // statement returned on every path.
            _cursor.close();
            _statement.release();
        }
    }
}
