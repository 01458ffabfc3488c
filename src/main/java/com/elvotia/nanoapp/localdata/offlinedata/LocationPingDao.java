/*
 * Declares data access for cached location pings; NanoDatabase_Impl.locationPingDao hands out one
 * shared LocationPingDaoImpl of it per database.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

/**
 * Insert, delete, lookup and update of RoomLocationPing records, with the lookup keyed by an objectId string.
 */
public interface LocationPingDao {
   void insert(RoomLocationPing locationPing);

   void delete(RoomLocationPing locationPing);

   RoomLocationPing findById(String objectId);

   void update(RoomLocationPing locationPing);
}
