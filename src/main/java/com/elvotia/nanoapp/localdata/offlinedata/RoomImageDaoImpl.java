/*
 * Reads and deletes rows of the RoomImage SQLite table through Room. findByLocalId runs a pooled
 * query with one parameter and turns every matching row into a new RoomImage. It maps the
 * createdUser_ columns onto the createdUser fields and the integer syncd column onto a nullable
 * Boolean. delete runs the delete-by-localId adapter inside its own transaction. Both methods use
 * the one RoomDatabase passed to the constructor.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RoomImageDao; it holds no state besides the database and the delete adapter.
 */
public final class RoomImageDaoImpl implements RoomImageDao {
   /**
    * Database that the query and the delete transaction run on.
    */
   private final RoomDatabase __db;

   /**
    * Delete-by-localId statement that delete runs.
    */
   private final EntityDeletionOrUpdateAdapter<RoomImage> __deletionAdapterOfRoomImage;

   /**
    * Builds the adapters; their SQL is compiled against __db only when a statement is first
    * acquired.
    */
   public RoomImageDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      new EntityInsertionAdapter<RoomImage>(__db) {
         @Override
         public String createQuery() {
            return "INSERT OR REPLACE INTO `RoomImage` (`localId`,`status`,`imageLocation`,`parseClass`,`imageField`,`parentObjectId`,`type`,`syncd`,`createdUser_objectId`,`createdUser_status`,`createdUser_name`,`createdUser_roleType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, RoomImage value) {
            if (value.getLocalId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getLocalId());
            }

            if (value.getStatus() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getStatus());
            }

            if (value.getImageLocation() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getImageLocation());
            }

            if (value.getParseClass() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getParseClass());
            }

            if (value.getImageField() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindString(5, value.getImageField());
            }

            if (value.getParentObjectId() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getParentObjectId());
            }

            if (value.getType() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getType());
            }

            Integer _tmp;
            if (value.getSyncd() == null) {
               _tmp = null;
            } else {
               _tmp = value.getSyncd() ? 1 : 0;
            }

            if (_tmp == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindLong(8, _tmp);
            }

            if (value.getCreatedUserObjectId() == null) {
               stmt.bindNull(9);
            } else {
               stmt.bindString(9, value.getCreatedUserObjectId());
            }

            if (value.getCreatedUserStatus() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindString(10, value.getCreatedUserStatus());
            }

            if (value.getCreatedUserName() == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, value.getCreatedUserName());
            }

            if (value.getCreatedUserRoleType() == null) {
               stmt.bindNull(12);
            } else {
               stmt.bindString(12, value.getCreatedUserRoleType());
            }

         }
      };
      this.__deletionAdapterOfRoomImage = new EntityDeletionOrUpdateAdapter<RoomImage>(__db) {
         @Override
         public String createQuery() {
            // A row's identity here is localId alone; every other field of the passed image is
            // ignored.
            return "DELETE FROM `RoomImage` WHERE `localId` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, RoomImage value) {
            // A null localId would bind NULL, which no row's localId equals in SQL, so that delete
            // would remove nothing.
            if (value.getLocalId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getLocalId());
            }

         }
      };
      new EntityDeletionOrUpdateAdapter<RoomImage>(__db) {
         @Override
         public String createQuery() {
            return "UPDATE OR ABORT `RoomImage` SET `localId` = ?,`status` = ?,`imageLocation` = ?,`parseClass` = ?,`imageField` = ?,`parentObjectId` = ?,`type` = ?,`syncd` = ?,`createdUser_objectId` = ?,`createdUser_status` = ?,`createdUser_name` = ?,`createdUser_roleType` = ? WHERE `localId` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, RoomImage value) {
            if (value.getLocalId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getLocalId());
            }

            if (value.getStatus() == null) {
               stmt.bindNull(2);
            } else {
               stmt.bindString(2, value.getStatus());
            }

            if (value.getImageLocation() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getImageLocation());
            }

            if (value.getParseClass() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getParseClass());
            }

            if (value.getImageField() == null) {
               stmt.bindNull(5);
            } else {
               stmt.bindString(5, value.getImageField());
            }

            if (value.getParentObjectId() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getParentObjectId());
            }

            if (value.getType() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getType());
            }

            Integer _tmp;
            if (value.getSyncd() == null) {
               _tmp = null;
            } else {
               _tmp = value.getSyncd() ? 1 : 0;
            }

            if (_tmp == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindLong(8, _tmp);
            }

            if (value.getCreatedUserObjectId() == null) {
               stmt.bindNull(9);
            } else {
               stmt.bindString(9, value.getCreatedUserObjectId());
            }

            if (value.getCreatedUserStatus() == null) {
               stmt.bindNull(10);
            } else {
               stmt.bindString(10, value.getCreatedUserStatus());
            }

            if (value.getCreatedUserName() == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, value.getCreatedUserName());
            }

            if (value.getCreatedUserRoleType() == null) {
               stmt.bindNull(12);
            } else {
               stmt.bindString(12, value.getCreatedUserRoleType());
            }

            if (value.getLocalId() == null) {
               stmt.bindNull(13);
            } else {
               stmt.bindString(13, value.getLocalId());
            }

         }
      };
   }

   /**
    * Returns every image whose localId equals the argument, as a new list that is empty, not null,
    * when nothing matches.
    */
   @Override
   public List<RoomImage> findByLocalId(final String localId) {
      // Pooled query object with one parameter slot; the finally block releases it back to the
      // pool.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM RoomImage WHERE localId = ?", 1);
      int _argIndex = 1;
      // A null argument binds NULL, so the query matches no rows and an empty list comes back.
      if (localId == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, localId);
      }

      // Throws if the database is inside a suspending transaction; this method must run as a plain
      // blocking call.
      this.__db.assertNotSuspendingTransaction();
      // Opens a cursor over all matching rows; the finally block closes it.
      Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

      List<RoomImage> _resultList;
      try {
         // Each column position is looked up by name, so SELECT * column order does not matter; a
         // missing column throws IllegalArgumentException before any row is read.
         int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
         int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
         int _cursorIndexOfImageLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLocation");
         int _cursorIndexOfParseClass = CursorUtil.getColumnIndexOrThrow(_cursor, "parseClass");
         int _cursorIndexOfImageField = CursorUtil.getColumnIndexOrThrow(_cursor, "imageField");
         int _cursorIndexOfParentObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentObjectId");
         int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
         int _cursorIndexOfSyncd = CursorUtil.getColumnIndexOrThrow(_cursor, "syncd");
         // The table uses createdUser_ column names, which are mapped here onto the createdUser
         // fields of RoomImage.
         int _cursorIndexOfCreatedUserObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "createdUser_objectId");
         int _cursorIndexOfCreatedUserStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "createdUser_status");
         int _cursorIndexOfCreatedUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "createdUser_name");
         int _cursorIndexOfCreatedUserRoleType = CursorUtil.getColumnIndexOrThrow(_cursor, "createdUser_roleType");
         // Sized to the row count up front, so adding every row does not need to grow the list.
         List<RoomImage> _result = new ArrayList<>(_cursor.getCount());

         // The cursor starts before the first row, so the loop visits each row once and runs zero
         // times on an empty result.
         while(_cursor.moveToNext()) {
            // A new RoomImage starts with syncd true, but the value read below always overwrites
            // it, with null when the column is NULL.
            RoomImage _item = new RoomImage();
            // The non-null setters throw NullPointerException on a NULL column, so every column
            // except imageField and syncd must hold a value for the row to load.
            _item.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
            _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            _item.setImageLocation(_cursor.getString(_cursorIndexOfImageLocation));
            _item.setParseClass(_cursor.getString(_cursorIndexOfParseClass));
            _item.setImageField(_cursor.getString(_cursorIndexOfImageField));
            _item.setParentObjectId(_cursor.getString(_cursorIndexOfParentObjectId));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            // A NULL syncd stays null; otherwise 0 reads as false and any other integer, such as
            // 1, reads as true.
            Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfSyncd)) {
               _tmp = null;
            } else {
               _tmp = _cursor.getInt(_cursorIndexOfSyncd);
            }

            Boolean _tmp_1;
            if (_tmp == null) {
               _tmp_1 = null;
            } else {
               _tmp_1 = _tmp != 0;
            }

            _item.setSyncd(_tmp_1);
            _item.setCreatedUserObjectId(_cursor.getString(_cursorIndexOfCreatedUserObjectId));
            _item.setCreatedUserStatus(_cursor.getString(_cursorIndexOfCreatedUserStatus));
            _item.setCreatedUserName(_cursor.getString(_cursorIndexOfCreatedUserName));
            _item.setCreatedUserRoleType(_cursor.getString(_cursorIndexOfCreatedUserRoleType));
            _result.add(_item);
         }

         _resultList = _result;
      } finally {
         // Closes the cursor and returns the query object to the pool even when reading throws.
         _cursor.close();
         _statement.release();
      }

      return _resultList;
   }

   /**
    * Deletes the row whose localId matches the given image, in its own transaction; having no
    * matching row is not an error.
    */
   @Override
   public void delete(final RoomImage roomImage) {
      // Same blocking-call check as findByLocalId.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      try {
         // handle binds localId from roomImage and executes the DELETE.
         this.__deletionAdapterOfRoomImage.handle(roomImage);
         // Reached only when the delete did not throw; otherwise endTransaction rolls it back.
         this.__db.setTransactionSuccessful();
      } finally {
         // Ends the transaction on every path, committing only if it was marked successful.
         this.__db.endTransaction();
      }

   }
}
