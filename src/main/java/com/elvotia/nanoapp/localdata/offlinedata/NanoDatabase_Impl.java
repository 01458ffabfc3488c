/*
 * Builds the SQLite schema for the three offline tables, wires Room's open helper and invalidation
 * tracker to them, and hands out DAOs. createOpenHelper runs when Room builds the database: on
 * first creation the delegate creates all tables, and every open stores the connection and starts
 * the invalidation tracker. TABLES is shared by dropping, clearing and the tracker, so a new table
 * must be added both there and in createAllTables. Each DAO getter creates its implementation once
 * and then returns that same object.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * NanoDatabase as Room would generate it: the three tables that the DAO implementations read and
 * write, and one DAO instance each.
 */
public final class NanoDatabase_Impl extends NanoDatabase {
   /**
    * The order here only decides the order in which tables are dropped or cleared.
    */
   private static final String[] TABLES = {"RoomLocationPing", "LogRecord", "RoomImage"};

   /**
    * volatile lets the double-checked getters below publish a fully constructed DAO to other
    * threads.
    */
   private volatile LocationPingDao _locationPingDao;

   private volatile LogRecordDao _logRecordDao;

   private volatile RoomImageDao _roomImageDao;

   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
      // Schema version 1; Room compares the identity hash passed below with the one stored in the
      // database file to notice a schema that no longer matches.
      final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
         @Override
         public void createAllTables(SupportSQLiteDatabase _db) {
            // The NOT NULL columns here are exactly the RoomLocationPing fields whose setters
            // reject null; Boolean and Long values are stored as INTEGER.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomLocationPing` (`objectId` TEXT NOT NULL, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `lat` REAL, `lng` REAL, `latlng` TEXT NOT NULL, `altitude` REAL, `accuracy` REAL, `speed` REAL, `bearing` REAL, `provider` TEXT, `locationTime` INTEGER, `elaspsedTime` INTEGER, `locationId` TEXT, `networkStatus` INTEGER, `tag` TEXT, `companyId` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `currentUserId` TEXT NOT NULL, `currentUser` TEXT NOT NULL, `syncd` INTEGER, PRIMARY KEY(`objectId`))");
            _db.execSQL("CREATE TABLE IF NOT EXISTS `LogRecord` (`objectId` TEXT NOT NULL, `tag` TEXT, `recordType` TEXT, `recordLocalId` TEXT, `networkStatus` INTEGER, `errorMessage` TEXT, `log` TEXT, `type` TEXT, `errorLocation` TEXT, `logAction` TEXT, `pointerCompanyId` TEXT, `timestamp` TEXT, `currentUserId` TEXT, `currentUser` TEXT, `appVersion` TEXT, `syncd` INTEGER, PRIMARY KEY(`objectId`))");
            // The four createdUser_ columns are all NOT NULL, so every image row needs a complete
            // creator.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomImage` (`localId` TEXT NOT NULL, `status` TEXT NOT NULL, `imageLocation` TEXT NOT NULL, `parseClass` TEXT NOT NULL, `imageField` TEXT, `parentObjectId` TEXT NOT NULL, `type` TEXT NOT NULL, `syncd` INTEGER, `createdUser_objectId` TEXT NOT NULL, `createdUser_status` TEXT NOT NULL, `createdUser_name` TEXT NOT NULL, `createdUser_roleType` TEXT NOT NULL, PRIMARY KEY(`localId`))");
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase _db) {
            // IF EXISTS lets this run even on a database where some of the tables were never
            // created.
            for (String table : TABLES) {
               _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
            }
         }

         @Override
         public void onCreate(SupportSQLiteDatabase _db) {
         }

         @Override
         public void onOpen(SupportSQLiteDatabase _db) {
            // Keeps the open connection in RoomDatabase's field, then lets the invalidation
            // tracker prepare its state on that connection.
            mDatabase = _db;
            internalInitInvalidationTracker(_db);
         }
      }, "2f1c7b0e5d2a4c6e9b8a7d3f1e0c5b4a");
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
      // The factory from the configuration opens the database named configuration.name with the
      // callback built above.
      return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   @Override
   protected InvalidationTracker createInvalidationTracker() {
      // The empty maps mean no shadow tables and no views, so the tracker observes exactly the
      // tables in TABLES.
      return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
   }

   @Override
   public void clearAllTables() {
      // Must run off the main thread; there it throws before anything is deleted.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      // All DELETEs share one transaction, so if any fails, endTransaction runs without
      // setTransactionSuccessful and every table is rolled back.
      try {
         super.beginTransaction();
         for (String table : TABLES) {
            _db.execSQL("DELETE FROM `" + table + "`");
         }
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
      }
   }

   @Override
   public LocationPingDao locationPingDao() {
      if (_locationPingDao == null) {
         // The second check inside the lock stops two threads that both saw null from each
         // creating a DAO.
         synchronized (this) {
            if (_locationPingDao == null) {
               _locationPingDao = new LocationPingDaoImpl(this);
            }
         }
      }
      return _locationPingDao;
   }

   @Override
   public LogRecordDao logRecordDao() {
      if (_logRecordDao == null) {
         synchronized (this) {
            if (_logRecordDao == null) {
               _logRecordDao = new LogRecordDaoImpl(this);
            }
         }
      }
      return _logRecordDao;
   }

   @Override
   public RoomImageDao imageDao() {
      if (_roomImageDao == null) {
         synchronized (this) {
            if (_roomImageDao == null) {
               _roomImageDao = new RoomImageDaoImpl(this);
            }
         }
      }
      return _roomImageDao;
   }
}
