/*
 * Declares image lookup by localId, returning a list, and deletion of one image.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import java.util.List;

public interface RoomImageDao {
   List<RoomImage> findByLocalId(String localId);

   void delete(RoomImage roomImage);
}
