package com.elvotia.nanoapp.localdata.offlinedata;

/**
 * Insert, delete, lookup and update of CachedObject records, with the lookup keyed by an objectId string.
 */
public interface CachedObjectDao {
   void insert(CachedObject cachedObject);

   void delete(CachedObject cachedObject);

   CachedObject findById(String objectId);

   void update(CachedObject cachedObject);
}
