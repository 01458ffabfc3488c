/*
 * Converts locally stored location pings and log records into unsaved Parse objects ready for
 * upload. Each method copies the local objectId and then writes only the fields that pass a
 * per-field check: boxed numbers and booleans when non-null, strings when not equal to "" (a null
 * string passes that check), and the coordinates only when neither equals 0.0. Company and user
 * ids become pointers built with createWithoutData, so nothing is fetched. A non-empty timestamp
 * that cannot be parsed aborts the conversion with a NullPointerException, and the mapper keeps no
 * state between calls.
 */
package core.data.source.local.mapper;

import com.elvotia.nanoapp.localdata.offlinedata.RoomLocationPing;
import com.elvotia.nanoapp.localdata.offlinedata.LogRecord;
import com.elvotia.nanoapp.utils.CommonUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;
import java.util.Objects;

public final class ParseMapper {

    /**
     * The only instance, since the constructor is private; with no fields, calls through it never
     * affect one another.
     */
    public static final ParseMapper INSTANCE = new ParseMapper();

    private ParseMapper() {
    }

    /**
     * Builds a "LocationPing" object without saving it, so the caller decides when and how to save
     * the returned object.
     */
    public final ParseObject toLocationPingObject(RoomLocationPing localLocationPing) {
        ParseObject parseObject = new ParseObject("LocationPing");
        // The local id becomes the objectId of the outgoing object.
        parseObject.put("objectId", localLocationPing.getObjectId());
        // A ping at latitude 0.0 and longitude 15.2 fails the gate below and gets neither geoPoint
        // nor coordinate, as does any point exactly on the equator or the prime meridian.
        Double latitude = localLocationPing.getLatitude();
        Double longitude = localLocationPing.getLongitude();
        // The geo point and coordinate string are written together or not at all, gated on the two
        // Objects.equals checks against 0.0.
        if (!Objects.equals(latitude, 0.0) && !Objects.equals(longitude, 0.0)) {
            // A null latitude or longitude throws a NullPointerException when it is unboxed here.
            // ParseGeoPoint rejects a latitude outside -90..90 or a longitude outside
            // -180..180 with an IllegalArgumentException.
            parseObject.put("geoPoint", new ParseGeoPoint(latitude, longitude));
            // The boxed values are joined through Double's string form, so 12.5 and -3.0 give
            // "12.5,-3.0".
            parseObject.put("coordinate", latitude + "," + longitude);
        }
        // Each optional field from here on is put only when non-null, so a missing value leaves
        // its key absent instead of storing a null.
        Double altitude = localLocationPing.getAltitude();
        if (altitude != null) {
            parseObject.put("altitude", altitude);
        }
        Float accuracy = localLocationPing.getAccuracy();
        if (accuracy != null) {
            parseObject.put("accuracy", accuracy);
        }
        Float speed = localLocationPing.getSpeed();
        if (speed != null) {
            parseObject.put("speed", speed);
        }
        Float bearing = localLocationPing.getBearing();
        if (bearing != null) {
            parseObject.put("bearing", bearing);
        }
        String provider = localLocationPing.getProvider();
        if (provider != null) {
            parseObject.put("provider", provider);
        }
        Long locationTime = localLocationPing.getLocationTime();
        if (locationTime != null) {
            parseObject.put("locationTime", locationTime);
        }
        Long elapsedTime = localLocationPing.getElapsedTime();
        if (elapsedTime != null) {
            parseObject.put("elaspsedTime", elapsedTime);
        }
        Boolean networkStatus = localLocationPing.getNetworkStatus();
        if (networkStatus != null) {
            parseObject.put("networkStatus", networkStatus);
        }
        // Only exactly "" skips this block; a null company id is not equal to "" and so passes the
        // check.
        if (!Objects.equals(localLocationPing.getCompanyId(), "")) {
            // The pointer carries just the id, so the Company is not fetched, and the same id is
            // also kept as plain text under companyId.
            parseObject.put("company", ParseObject.createWithoutData("Company", localLocationPing.getCompanyId()));
            parseObject.put("companyId", localLocationPing.getCompanyId());
        }
        if (!Objects.equals(localLocationPing.getStatus(), "")) {
            parseObject.put("status", localLocationPing.getStatus());
        }
        if (!Objects.equals(localLocationPing.getType(), "")) {
            parseObject.put("type", localLocationPing.getType());
        }
        if (!Objects.equals(localLocationPing.getCurrentUserId(), "")) {
            // createdUserId repeats the id the pointer was built from, so the object carries the
            // user both as a pointer and as a string.
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, localLocationPing.getCurrentUserId());
            parseObject.put("createdUser", user);
            parseObject.put("createdUserId", user.getObjectId());
        }
        if (!Objects.equals(localLocationPing.getTimestamp(), "")) {
            String timestampText = localLocationPing.getTimestamp();
            Date timestamp = CommonUtils.instance.parseTimestamp(timestampText);
            if (timestamp != null) {
                parseObject.put("timestamp", timestamp);
            } else {
                // One malformed timestamp makes the whole conversion fail, and no partial object
                // is returned.
                throw new NullPointerException();
            }
        }
        return parseObject;
    }

    /**
     * Builds an unsaved LogRecord object, skipping each string field that Objects.equals matches against
     * "".
     */
    public final ParseObject toLogRecordObject(LogRecord localLogRecord) {
        ParseObject parseObject = new ParseObject("LogRecord");
        // The same id is written again under localId at the end, so it stays readable under its
        // own key as well.
        parseObject.put("objectId", localLogRecord.getObjectId());
        if (!Objects.equals(localLogRecord.getPointerCompanyId(), "")) {
            // Unlike the ping mapper, only the pointer is stored here and no plain companyId key
            // is written.
            parseObject.put("company", ParseObject.createWithoutData("Company", localLogRecord.getPointerCompanyId()));
        }
        if (!Objects.equals(localLogRecord.getType(), "")) {
            parseObject.put("type", localLogRecord.getType());
        }
        if (!Objects.equals(localLogRecord.getLog(), "")) {
            parseObject.put("log", localLogRecord.getLog());
        }
        // networkStatus is the one field in this method checked for null instead of against "".
        Boolean networkStatus = localLogRecord.getNetworkStatus();
        if (networkStatus != null) {
            parseObject.put("networkStatus", networkStatus);
        }
        if (!Objects.equals(localLogRecord.getErrorMessage(), "")) {
            parseObject.put("errorMessage", localLogRecord.getErrorMessage());
        }
        if (!Objects.equals(localLogRecord.getErrorLocation(), "")) {
            parseObject.put("errorLocation", localLogRecord.getErrorLocation());
        }
        if (!Objects.equals(localLogRecord.getLogAction(), "")) {
            parseObject.put("logAction", localLogRecord.getLogAction());
        }
        if (!Objects.equals(localLogRecord.getTag(), "")) {
            parseObject.put("tag", localLogRecord.getTag());
        }
        if (!Objects.equals(localLogRecord.getRecordType(), "")) {
            parseObject.put("recordType", localLogRecord.getRecordType());
        }
        if (!Objects.equals(localLogRecord.getAppVersion(), "")) {
            parseObject.put("appVersion", localLogRecord.getAppVersion());
        }
        if (!Objects.equals(localLogRecord.getCurrentUserId(), "")) {
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, localLogRecord.getCurrentUserId());
            parseObject.put("createdUser", user);
            parseObject.put("createdUserId", user.getObjectId());
        }
        if (!Objects.equals(localLogRecord.getTimestamp(), "")) {
            Date timestamp = CommonUtils.instance.parseTimestamp(localLogRecord.getTimestamp());
            if (timestamp != null) {
                parseObject.put("timestamp", timestamp);
            } else {
                throw new NullPointerException();
            }
        }
        parseObject.put("localId", localLogRecord.getObjectId());
        return parseObject;
    }
}
