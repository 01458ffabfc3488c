package com.elvotia.nanoapp.localdata.offlinedata;

import kotlin.jvm.internal.Intrinsics;

/**
 * Cached record holder. Strings starting as "" have setters that throw on null, while label,
 * description, ownerParseId and the boxed numeric and Boolean fields accept null.
 */
public final class CachedObject {
   private String ownerId = "";
   /**
    * Both timestamps start as null, meaning unknown, unlike the numeric fields below that start at
    * zero.
    */
   private Long createdAtMillis;
   private Long updatedAtMillis;
   private String label;
   /**
    * Coordinates default to 0.0, so an unset position cannot be told apart from a real point at
    * latitude 0, longitude 0.
    */
   private Double latitude = 0.0;
   private Double longitude = 0.0;
   private String eventName = "";
   /**
    * enabled starts as null while active starts as false, so readers of enabled must handle null.
    */
   private Boolean enabled;
   private Boolean active = false;
   private String kind = "";
   /**
    * weight, scale and offset start at 0.0F, but their setters accept null, so a getter can still
    * return null.
    */
   private Float weight = 0.0F;
   private Float scale = 0.0F;
   private Float offset = 0.0F;
   private String ownerName = "";
   private Double speed = 0.0;
   private String description;
   private String ownerRole = "";
   private String ownerParseId;
   private String category = "";
   private String title = "";
   private String subtitle = "";

   public final Float getScale() {
      return this.scale;
   }

   public final void setScale(Float scale) {
      this.scale = scale;
   }

   public final Double getSpeed() {
      return this.speed;
   }

   public final void setSpeed(Double speed) {
      this.speed = speed;
   }

   public final Float getWeight() {
      return this.weight;
   }

   public final void setWeight(Float weight) {
      this.weight = weight;
   }

   public final String getTitle() {
      return this.title;
   }

   public final void setTitle(String title) {
      Intrinsics.checkNotNullParameter(title, "<set-?>");
      this.title = title;
   }

   public final String getCategory() {
      return this.category;
   }

   public final void setCategory(String category) {
      Intrinsics.checkNotNullParameter(category, "<set-?>");
      this.category = category;
   }

   public final String getKind() {
      return this.kind;
   }

   public final void setKind(String kind) {
      Intrinsics.checkNotNullParameter(kind, "<set-?>");
      this.kind = kind;
   }

   public final Long getUpdatedAtMillis() {
      return this.updatedAtMillis;
   }

   public final void setUpdatedAtMillis(Long updatedAtMillis) {
      this.updatedAtMillis = updatedAtMillis;
   }

   public final Double getLatitude() {
      return this.latitude;
   }

   public final void setLatitude(Double latitude) {
      this.latitude = latitude;
   }

   public final String getEventName() {
      return this.eventName;
   }

   public final void setEventName(String eventName) {
      Intrinsics.checkNotNullParameter(eventName, "<set-?>");
      this.eventName = eventName;
   }

   public final Double getLongitude() {
      return this.longitude;
   }

   public final void setLongitude(Double longitude) {
      this.longitude = longitude;
   }

   public final String getDescription() {
      return this.description;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final Long getCreatedAtMillis() {
      return this.createdAtMillis;
   }

   public final void setCreatedAtMillis(Long createdAtMillis) {
      this.createdAtMillis = createdAtMillis;
   }

   public final Boolean getActive() {
      return this.active;
   }

   public final void setActive(Boolean active) {
      this.active = active;
   }

   public final String getOwnerId() {
      return this.ownerId;
   }

   public final void setOwnerId(String ownerId) {
      Intrinsics.checkNotNullParameter(ownerId, "<set-?>");
      this.ownerId = ownerId;
   }

   public final String getOwnerParseId() {
      return this.ownerParseId;
   }

   public final void setOwnerParseId(String ownerParseId) {
      this.ownerParseId = ownerParseId;
   }

   public final Float getOffset() {
      return this.offset;
   }

   public final void setOffset(Float offset) {
      this.offset = offset;
   }

   public final String getOwnerRole() {
      return this.ownerRole;
   }

   public final void setOwnerRole(String ownerRole) {
      Intrinsics.checkNotNullParameter(ownerRole, "<set-?>");
      this.ownerRole = ownerRole;
   }

   public final Boolean getEnabled() {
      return this.enabled;
   }

   public final void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   public final String getLabel() {
      return this.label;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final String getSubtitle() {
      return this.subtitle;
   }

   public final void setSubtitle(String subtitle) {
      Intrinsics.checkNotNullParameter(subtitle, "<set-?>");
      this.subtitle = subtitle;
   }

   public final String getOwnerName() {
      return this.ownerName;
   }

   public final void setOwnerName(String ownerName) {
      Intrinsics.checkNotNullParameter(ownerName, "<set-?>");
      this.ownerName = ownerName;
   }
}
