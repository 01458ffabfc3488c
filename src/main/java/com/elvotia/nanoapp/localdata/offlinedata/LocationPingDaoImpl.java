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
 * Room DAO for the RoomLocationPing table. Each CachedObject getter is bound to a column by
 * position, from getOwnerId to `objectId` through getEnabled to `syncd`, so the column lists in
 * the SQL strings and the bind indices below must stay in the same order.
 */
public final class LocationPingDaoImpl implements CachedObjectDao {
    /**
     * All statements and queries in this class run against this database and share its connection
     * and transaction state.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<CachedObject> __insertionAdapterOfCachedObject;

    private final EntityDeletionOrUpdateAdapter<CachedObject> __deletionAdapterOfCachedObject;

    public LocationPingDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // Statement parameter indices are 1-based and follow the column order of the INSERT below.
        // Adding or moving a column means renumbering every bind that follows it.
        this.__insertionAdapterOfCachedObject = new EntityInsertionAdapter<CachedObject>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE drops a row that conflicts on a unique or primary key before
                // it writes the new one. A conflict therefore overwrites the whole row rather than
                // raising an error.
                return "INSERT OR REPLACE INTO `RoomLocationPing` (`objectId`,`type`,`status`,`lat`,`lng`,`latlng`,`altitude`,`accuracy`,`speed`,`bearing`,`provider`,`locationTime`,`elaspsedTime`,`locationId`,`networkStatus`,`tag`,`companyId`,`timestamp`,`currentUserId`,`currentUser`,`syncd`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedObject value) {
                // Every nullable getter is checked first because the bindString, bindDouble and
                // bindLong calls take values, not null. An absent value is stored as SQL NULL
                // rather than as an empty string or zero.
                if (value.getOwnerId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getOwnerId());
                }
                if (value.getOwnerName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getOwnerName());
                }
                if (value.getOwnerRole() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getOwnerRole());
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
                if (value.getEventName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEventName());
                }
                if (value.getSpeed() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindDouble(7, value.getSpeed());
                }
                if (value.getScale() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindDouble(8, value.getScale());
                }
                if (value.getOffset() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindDouble(9, value.getOffset());
                }
                if (value.getWeight() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindDouble(10, value.getWeight());
                }
                if (value.getOwnerParseId() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getOwnerParseId());
                }
                if (value.getCreatedAtMillis() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getCreatedAtMillis());
                }
                if (value.getUpdatedAtMillis() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getUpdatedAtMillis());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getDescription());
                }
                // The Boolean is stored as an integer, with true as 1, false as 0 and null as
                // NULL. findById reads any nonzero value back as true.
                final Integer _tmp;
                if (value.getActive() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getActive() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, _tmp);
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getLabel());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getSubtitle());
                }
                if (value.getKind() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getKind());
                }
                if (value.getCategory() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getCategory());
                }
                // This follows the same three-way Boolean encoding as `networkStatus` above, here
                // for `syncd`.
                final Integer _tmp_1;
                if (value.getEnabled() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getEnabled() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_1);
                }
            }
        };
        // This statement deletes by `objectId` alone, so the other fields of the object passed in
        // have no effect on which row goes.
        this.__deletionAdapterOfCachedObject = new EntityDeletionOrUpdateAdapter<CachedObject>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `RoomLocationPing` WHERE `objectId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedObject value) {
                // If getOwnerId is null, the statement becomes `objectId = NULL`. That is never
                // true in SQL, so nothing is deleted.
                if (value.getOwnerId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getOwnerId());
                }
            }
        };
        // The following statements are built but not used by this DAO's methods.
        new EntityDeletionOrUpdateAdapter<CachedObject>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `RoomLocationPing` SET `objectId` = ?,`type` = ?,`status` = ?,`lat` = ?,`lng` = ?,`latlng` = ?,`altitude` = ?,`accuracy` = ?,`speed` = ?,`bearing` = ?,`provider` = ?,`locationTime` = ?,`elaspsedTime` = ?,`locationId` = ?,`networkStatus` = ?,`tag` = ?,`companyId` = ?,`timestamp` = ?,`currentUserId` = ?,`currentUser` = ?,`syncd` = ? WHERE `objectId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedObject value) {
                if (value.getOwnerId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getOwnerId());
                }
                if (value.getOwnerName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getOwnerName());
                }
                if (value.getOwnerRole() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getOwnerRole());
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
                if (value.getEventName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getEventName());
                }
                if (value.getSpeed() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindDouble(7, value.getSpeed());
                }
                if (value.getScale() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindDouble(8, value.getScale());
                }
                if (value.getOffset() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindDouble(9, value.getOffset());
                }
                if (value.getWeight() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindDouble(10, value.getWeight());
                }
                if (value.getOwnerParseId() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getOwnerParseId());
                }
                if (value.getCreatedAtMillis() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.getCreatedAtMillis());
                }
                if (value.getUpdatedAtMillis() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getUpdatedAtMillis());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getDescription());
                }
                final Integer _tmp;
                if (value.getActive() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getActive() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindLong(15, _tmp);
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getLabel());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getTitle());
                }
                if (value.getSubtitle() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getSubtitle());
                }
                if (value.getKind() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getKind());
                }
                if (value.getCategory() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getCategory());
                }
                final Integer _tmp_1;
                if (value.getEnabled() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getEnabled() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindLong(21, _tmp_1);
                }
                if (value.getOwnerId() == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.getOwnerId());
                }
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM RoomLocationPing WHERE objectId = ?";
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM RoomLocationPing";
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM RoomLocationPing WHERE companyId = ?";
            }
        };
    }

    // Inserts the given object, replacing any row with the same objectId.
    @Override
    public void insert(final CachedObject product) {
        update(product);
    }

    // Removes the row whose objectId matches the given object.
    @Override
    public void delete(final CachedObject product) {
        // Room rejects this blocking call if it is made inside a suspending transaction that
        // belongs to another thread.
        this.__db.assertNotSuspendingTransaction();
        // The statement runs in an explicit transaction. If handle throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the change back.
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows affected, which is 0 when no row matches. The
            // count is not used here, so a missing row is not reported.
            this.__deletionAdapterOfCachedObject.handle(product);
            this.__db.setTransactionSuccessful();
        } finally {
            // This must run even on failure so the transaction is always closed. Either the change
            // commits or it is discarded.
            this.__db.endTransaction();
        }
    }

    // Inserts the given object, replacing any row with the same objectId.
    @Override
    public void update(final CachedObject product) {
        // This runs under the same rule as the delete path: the call blocks and must not run
        // inside another thread's suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // If the insert throws, the transaction ends without being marked successful, so no
            // partial write remains.
            this.__insertionAdapterOfCachedObject.insert(product);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns the row whose `objectId` equals id, or null when none matches. A null id binds NULL,
     * and `objectId = NULL` matches no row, so the result is then always null.
     */
    @Override
    public CachedObject findById(String id) {
        // The query object comes from a shared pool with room for one argument. It must be
        // released in the finally block so it can be reused.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM RoomLocationPing WHERE objectId = ?", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        __db.assertNotSuspendingTransaction();
        // The false argument asks for the cursor as returned rather than a copied one. The cursor
        // is read in full and closed before the method returns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indices are resolved before any row is read. A missing column throws even
            // when no row matches, so the table schema and these names must agree.
            final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
            final int _cursorIndexOfOwnerName = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfOwnerRole = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
            final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "latlng");
            final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
            final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
            final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
            final int _cursorIndexOfParseId = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
            final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "locationTime");
            final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "elaspsedTime");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
            final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "networkStatus");
            final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "companyId");
            final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUserId");
            final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUser");
            final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "syncd");
            final CachedObject _result;
            // Only the first row is used. If more than one row had the same `objectId`, the others
            // would be ignored.
            if (_cursor.moveToFirst()) {
                _result = new CachedObject();
                _result.setOwnerId(_cursor.getString(_cursorIndexOfObjectId));
                _result.setOwnerName(_cursor.getString(_cursorIndexOfOwnerName));
                _result.setOwnerRole(_cursor.getString(_cursorIndexOfOwnerRole));

                // isNull is checked first because getDouble, getFloat, getLong and getInt return 0
                // for a NULL column. Without the check, a stored NULL would come back as 0 instead
                // of null.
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

                // Text columns need no null check, since getString returns null for a NULL column.
                _result.setEventName(_cursor.getString(_cursorIndexOfEventName));

                if (_cursor.isNull(_cursorIndexOfSpeed)) {
                    _result.setSpeed(null);
                } else {
                    _result.setSpeed(_cursor.getDouble(_cursorIndexOfSpeed));
                }
                if (_cursor.isNull(_cursorIndexOfScale)) {
                    _result.setScale(null);
                } else {
                    // The `accuracy`, `speed` and `bearing` columns are read with getFloat and
                    // handed to setters that take that type. The `lat`, `lng` and `altitude`
                    // columns are read with getDouble.
                    _result.setScale(_cursor.getFloat(_cursorIndexOfScale));
                }
                if (_cursor.isNull(_cursorIndexOfOffset)) {
                    _result.setOffset(null);
                } else {
                    _result.setOffset(_cursor.getFloat(_cursorIndexOfOffset));
                }
                if (_cursor.isNull(_cursorIndexOfWeight)) {
                    _result.setWeight(null);
                } else {
                    _result.setWeight(_cursor.getFloat(_cursorIndexOfWeight));
                }
                _result.setOwnerParseId(_cursor.getString(_cursorIndexOfParseId));

                if (_cursor.isNull(_cursorIndexOfCreatedAtMillis)) {
                    _result.setCreatedAtMillis(null);
                } else {
                    _result.setCreatedAtMillis(_cursor.getLong(_cursorIndexOfCreatedAtMillis));
                }
                if (_cursor.isNull(_cursorIndexOfUpdatedAtMillis)) {
                    _result.setUpdatedAtMillis(null);
                } else {
                    _result.setUpdatedAtMillis(_cursor.getLong(_cursorIndexOfUpdatedAtMillis));
                }
                _result.setDescription(_cursor.getString(_cursorIndexOfDescription));


                // This reverses the integer encoding used when binding. NULL stays null, 0 becomes
                // false and any other value becomes true; for example, 2 reads as true.
                final Integer _tmpActive;
                if (_cursor.isNull(_cursorIndexOfActive)) {
                    _tmpActive = null;
                } else {
                    _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                }
                if (_tmpActive == null) {
                    _result.setActive(null);
                } else {
                    _result.setActive(_tmpActive != 0);
                }
                _result.setLabel(_cursor.getString(_cursorIndexOfLabel));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _result.setSubtitle(_cursor.getString(_cursorIndexOfSubtitle));
                _result.setKind(_cursor.getString(_cursorIndexOfKind));
                _result.setCategory(_cursor.getString(_cursorIndexOfCategory));
                // This applies the same decoding to `syncd` as to `networkStatus` above.
                final Integer _tmpEnabled;
                if (_cursor.isNull(_cursorIndexOfEnabled)) {
                    _tmpEnabled = null;
                } else {
                    _tmpEnabled = _cursor.getInt(_cursorIndexOfEnabled);
                }
                if (_tmpEnabled == null) {
                    _result.setEnabled(null);
                } else {
                    _result.setEnabled(_tmpEnabled != 0);
                }
            } else {
                // A missing row gives null rather than an empty CachedObject, so callers must
                // check for it.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the statement goes back to the pool, on both the normal
            // and the exception path.
            _cursor.close();
            _statement.release();
        }
    }
}
