/*
 * Room database for offline data, where each abstract method returns one table's DAO;
 * NanoApplication builds a single instance named nano.db per process.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import androidx.room.RoomDatabase;

/**
 * The device database (Room): cached location pings, log records and images waiting for upload.
 * NanoDatabase_Impl is its implementation, written as Room would generate it.
 */
public abstract class NanoDatabase extends RoomDatabase {
   public abstract LocationPingDao locationPingDao();

   public abstract LogRecordDao logRecordDao();

   public abstract RoomImageDao imageDao();
}
