/*
 * Holds one image record's fields as a mutable bean that RoomImageDaoImpl fills from rows and
 * reads by localId. Every String field starts as an empty string and syncd starts as true. All
 * String setters except setImageField reject null with a NullPointerException naming the field, so
 * all other String getters never return null.
 */
package com.elvotia.nanoapp.localdata.offlinedata;

import java.util.Objects;

public final class RoomImage {
   private String localId = "";
   private String status = "";
   private String imageLocation = "";
   private String parseClass = "";
   private String imageField = "";
   private String parentObjectId = "";
   private String type = "";
   /**
    * Nullable, so it has a third state besides true and false; RoomImageDaoImpl reads a NULL syncd
    * column into null here.
    */
   private Boolean syncd;
   private String createdUserObjectId = "";
   private String createdUserStatus = "";
   private String createdUserName = "";
   private String createdUserRoleType = "";

   /**
    * New objects start marked as synced until setSyncd changes the value.
    */
   public RoomImage() {
      this.syncd = true;
   }

   public final String getLocalId() {
      return this.localId;
   }

   public final void setLocalId(String localId) {
      // This setter and most of the other String setters reject null, and the exception message
      // carries the field name.
      Objects.requireNonNull(localId, "localId");
      this.localId = localId;
   }

   public final String getStatus() {
      return this.status;
   }

   public final void setStatus(String status) {
      Objects.requireNonNull(status, "status");
      this.status = status;
   }

   public final String getImageLocation() {
      return this.imageLocation;
   }

   public final void setImageLocation(String imageLocation) {
      Objects.requireNonNull(imageLocation, "imageLocation");
      this.imageLocation = imageLocation;
   }

   public final String getParseClass() {
      return this.parseClass;
   }

   public final void setParseClass(String parseClass) {
      Objects.requireNonNull(parseClass, "parseClass");
      this.parseClass = parseClass;
   }

   public final String getImageField() {
      return this.imageField;
   }

   /**
    * Unlike the other String setters, this one accepts null, so getImageField may return null.
    */
   public final void setImageField(String imageField) {
      this.imageField = imageField;
   }

   public final String getParentObjectId() {
      return this.parentObjectId;
   }

   public final void setParentObjectId(String parentObjectId) {
      Objects.requireNonNull(parentObjectId, "parentObjectId");
      this.parentObjectId = parentObjectId;
   }

   public final String getType() {
      return this.type;
   }

   public final void setType(String type) {
      Objects.requireNonNull(type, "type");
      this.type = type;
   }

   public final Boolean getSyncd() {
      return this.syncd;
   }

   /**
    * Accepts null as well as true and false.
    */
   public final void setSyncd(Boolean syncd) {
      this.syncd = syncd;
   }

   public final String getCreatedUserObjectId() {
      return this.createdUserObjectId;
   }

   public final void setCreatedUserObjectId(String createdUserObjectId) {
      Objects.requireNonNull(createdUserObjectId, "createdUserObjectId");
      this.createdUserObjectId = createdUserObjectId;
   }

   public final String getCreatedUserStatus() {
      return this.createdUserStatus;
   }

   public final void setCreatedUserStatus(String createdUserStatus) {
      Objects.requireNonNull(createdUserStatus, "createdUserStatus");
      this.createdUserStatus = createdUserStatus;
   }

   public final String getCreatedUserName() {
      return this.createdUserName;
   }

   public final void setCreatedUserName(String createdUserName) {
      Objects.requireNonNull(createdUserName, "createdUserName");
      this.createdUserName = createdUserName;
   }

   public final String getCreatedUserRoleType() {
      return this.createdUserRoleType;
   }

   public final void setCreatedUserRoleType(String createdUserRoleType) {
      Objects.requireNonNull(createdUserRoleType, "createdUserRoleType");
      this.createdUserRoleType = createdUserRoleType;
   }
}
