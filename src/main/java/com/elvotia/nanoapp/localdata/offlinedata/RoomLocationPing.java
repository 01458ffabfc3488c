/*
 * Mutable entity for one cached location fix, read and written by LocationPingDao through
 * NanoDatabase. Getters return fields as they are and setters assign without conversion, so
 * derived values such as latlng stay in step with the coordinates only if callers keep them so.
 * The setters that call requireNonNull belong to exactly the columns declared NOT NULL in the
 * RoomLocationPing table, so a null fails at the setter with a NullPointerException naming the
 * field instead of later when the row is written.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import java.util.Objects;

/**
 * Cached location ping. Strings starting as "" have setters that throw on null, while tag,
 * locationId, provider and the boxed numeric and Boolean fields accept null.
 */
public final class RoomLocationPing {
   /**
    * Primary key column of the table; it starts empty, so each ping needs setObjectId before it
    * can be told apart from others.
    */
   private String objectId = "";
   /**
    * Both timestamps start as null, meaning unknown, unlike the numeric fields below that start at
    * zero.
    */
   private Long locationTime;
   /**
    * elapsedTime shares locationTime's null default.
    */
   private Long elapsedTime;
   private String tag;
   /**
    * Coordinates default to 0.0, so an unset position cannot be told apart from a real point at
    * latitude 0, longitude 0.
    */
   private Double latitude = 0.0;
   private Double longitude = 0.0;
   /**
    * Kept separately from latitude and longitude; no setter here derives it from them.
    */
   private String latlng = "";
   /**
    * syncd starts as null while networkStatus starts as false, so readers of syncd must handle null.
    */
   private Boolean syncd;
   private Boolean networkStatus = false;
   private String currentUserId = "";
   /**
    * bearing, accuracy and speed start at 0.0F, but their setters accept null, so a getter can still
    * return null.
    */
   private Float bearing = 0.0F;
   private Float accuracy = 0.0F;
   private Float speed = 0.0F;
   private String type = "";
   /**
    * altitude starts at 0.0 like the coordinates, so a zero altitude may also mean it was never
    * set.
    */
   private Double altitude = 0.0;
   /**
    * locationId and provider start null and their setters take null, matching nullable columns in
    * the table.
    */
   private String locationId;
   /**
    * status is one of the NOT NULL columns; its setter throws on null.
    */
   private String status = "";
   private String provider;
   private String currentUser = "";
   private String companyId = "";
   private String timestamp = "";

   /**
    * Returns the boxed value, so unboxing it to a float throws when setAccuracy was given null.
    */
   public final Float getAccuracy() {
      return this.accuracy;
   }

   public final void setAccuracy(Float accuracy) {
      this.accuracy = accuracy;
   }

   public final Double getAltitude() {
      return this.altitude;
   }

   public final void setAltitude(Double altitude) {
      this.altitude = altitude;
   }

   public final Float getBearing() {
      return this.bearing;
   }

   public final void setBearing(Float bearing) {
      this.bearing = bearing;
   }

   public final String getCompanyId() {
      return this.companyId;
   }

   public final void setCompanyId(String companyId) {
      // Throws NullPointerException with the message companyId and leaves the previous value in
      // place.
      Objects.requireNonNull(companyId, "companyId");
      this.companyId = companyId;
   }

   public final String getCurrentUser() {
      return this.currentUser;
   }

   public final void setCurrentUser(String currentUser) {
      Objects.requireNonNull(currentUser, "currentUser");
      this.currentUser = currentUser;
   }

   public final String getCurrentUserId() {
      return this.currentUserId;
   }

   public final void setCurrentUserId(String currentUserId) {
      Objects.requireNonNull(currentUserId, "currentUserId");
      this.currentUserId = currentUserId;
   }

   public final Long getElapsedTime() {
      return this.elapsedTime;
   }

   public final void setElapsedTime(Long elapsedTime) {
      this.elapsedTime = elapsedTime;
   }

   public final Double getLatitude() {
      return this.latitude;
   }

   /**
    * Does not update latlng.
    */
   public final void setLatitude(Double latitude) {
      this.latitude = latitude;
   }

   public final String getLatlng() {
      return this.latlng;
   }

   public final void setLatlng(String latlng) {
      Objects.requireNonNull(latlng, "latlng");
      this.latlng = latlng;
   }

   public final Double getLongitude() {
      return this.longitude;
   }

   public final void setLongitude(Double longitude) {
      this.longitude = longitude;
   }

   public final String getLocationId() {
      return this.locationId;
   }

   public final void setLocationId(String locationId) {
      this.locationId = locationId;
   }

   public final Long getLocationTime() {
      return this.locationTime;
   }

   public final void setLocationTime(Long locationTime) {
      this.locationTime = locationTime;
   }

   public final Boolean getNetworkStatus() {
      return this.networkStatus;
   }

   public final void setNetworkStatus(Boolean networkStatus) {
      // Accepts null, which replaces the false default.
      this.networkStatus = networkStatus;
   }

   public final String getObjectId() {
      return this.objectId;
   }

   public final void setObjectId(String objectId) {
      // This string is the key that LocationPingDao.findById takes.
      Objects.requireNonNull(objectId, "objectId");
      this.objectId = objectId;
   }

   public final String getProvider() {
      return this.provider;
   }

   public final void setProvider(String provider) {
      this.provider = provider;
   }

   public final Float getSpeed() {
      return this.speed;
   }

   public final void setSpeed(Float speed) {
      this.speed = speed;
   }

   public final String getStatus() {
      return this.status;
   }

   public final void setStatus(String status) {
      Objects.requireNonNull(status, "status");
      this.status = status;
   }

   /**
    * Null until setSyncd is called, so compare with Boolean.TRUE instead of unboxing.
    */
   public final Boolean getSyncd() {
      return this.syncd;
   }

   public final void setSyncd(Boolean syncd) {
      this.syncd = syncd;
   }

   public final String getTag() {
      return this.tag;
   }

   public final void setTag(String tag) {
      this.tag = tag;
   }

   public final String getTimestamp() {
      return this.timestamp;
   }

   public final void setTimestamp(String timestamp) {
      Objects.requireNonNull(timestamp, "timestamp");
      this.timestamp = timestamp;
   }

   public final String getType() {
      return this.type;
   }

   public final void setType(String type) {
      Objects.requireNonNull(type, "type");
      this.type = type;
   }
}
