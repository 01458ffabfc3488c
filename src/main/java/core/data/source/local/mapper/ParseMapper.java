package core.data.source.local.mapper;

import com.elvotia.nanoapp.localdata.offlinedata.CachedObject;
import com.elvotia.nanoapp.localdata.offlinedata.LogRecord;
import com.elvotia.nanoapp.utils.CommonUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class ParseMapper {

    public static final ParseMapper INSTANCE = new ParseMapper();

    private ParseMapper() {
    }

    /**
     * Builds an unsaved LocationPing object. Optional values are only put when present, so their
     * keys stay unset rather than holding null.
     */
    public final ParseObject toLocationPingObject(CachedObject localLocationPing) {
        Double latitude;
        Double longitude;
        Intrinsics.checkNotNullParameter(localLocationPing, "localLocationPing");
        ParseObject parseObject = new ParseObject("LocationPing");
        // The local id becomes the objectId of the outgoing object.
        parseObject.put("objectId", localLocationPing.getObjectId());
        latitude = localLocationPing.getLatitude();
        longitude = localLocationPing.getLongitude();
        // The geo point and coordinate string are written together or not at all, gated on the two
        // Intrinsics.areEqual checks against 0.0.
        if (!Intrinsics.areEqual(latitude, 0.0) && !Intrinsics.areEqual(longitude, 0.0)) {
            if (latitude != null) {
                double doubleValue = latitude.doubleValue();
                if (longitude != null) {
                    double doubleValue2 = longitude.doubleValue();
                    // ParseGeoPoint rejects a latitude outside -90..90 or a longitude outside
                    // -180..180 with an IllegalArgumentException.
                    parseObject.put("geoPoint", new ParseGeoPoint(doubleValue, doubleValue2));
                    // For example, latitude 52.1 and longitude 4.3 give "52.1,4.3".
                    parseObject.put("coordinate", latitude + "," + longitude);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getAltitude() != null) {
            Double altitude = localLocationPing.getAltitude();
            if (altitude != null) {
                parseObject.put("altitude", altitude);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getAccuracy() != null) {
            Float accuracy = localLocationPing.getAccuracy();
            if (accuracy != null) {
                parseObject.put("accuracy", accuracy);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getSpeed() != null) {
            Float speed = localLocationPing.getSpeed();
            if (speed != null) {
                parseObject.put("speed", speed);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getBearing() != null) {
            Float bearing = localLocationPing.getBearing();
            if (bearing != null) {
                parseObject.put("bearing", bearing);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getProvider() != null) {
            String provider = localLocationPing.getProvider();
            if (provider != null) {
                parseObject.put("provider", provider);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getLocationTime() != null) {
            Long locationTime = localLocationPing.getLocationTime();
            if (locationTime != null) {
                parseObject.put("locationTime", locationTime);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getElapsedTime() != null) {
            Long elapsedTime = localLocationPing.getElapsedTime();
            if (elapsedTime != null) {
                parseObject.put("elaspsedTime", elapsedTime);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (localLocationPing.getNetworkStatus() != null) {
            Boolean networkStatus = localLocationPing.getNetworkStatus();
            if (networkStatus != null) {
                parseObject.put("networkStatus", networkStatus);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (!Intrinsics.areEqual(localLocationPing.getCompanyId(), "")) {
            // The company goes out twice, as an unfetched pointer and as a plain id string; keep
            // the two keys in step.
            parseObject.put("company", ParseObject.createWithoutData("Company", localLocationPing.getCompanyId()));
            parseObject.put("companyId", localLocationPing.getCompanyId());
        }
        if (!Intrinsics.areEqual(localLocationPing.getStatus(), "")) {
            parseObject.put("status", localLocationPing.getStatus());
        }
        if (!Intrinsics.areEqual(localLocationPing.getType(), "")) {
            parseObject.put("type", localLocationPing.getType());
        }
        if (!Intrinsics.areEqual(localLocationPing.getCurrentUserId(), "")) {
            // The user pointer is built from the id without a fetch, and createdUserId is then
            // read back from that pointer.
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, localLocationPing.getCurrentUserId());
            parseObject.put("createdUser", user);
            Intrinsics.checkNotNullExpressionValue(user, "user");
            parseObject.put("createdUserId", user.getObjectId());
        }
        if (!Intrinsics.areEqual(localLocationPing.getTimestamp(), "")) {
            String timestampText = localLocationPing.getTimestamp();
            // The string is parsed first; the key is only put when parsing gives a non-null Date.
            Date timestamp = CommonUtils.instance.parseTimestamp(timestampText);
            if (timestamp != null) {
                parseObject.put("timestamp", timestamp);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        return parseObject;
    }

    /**
     * Builds an unsaved LogRecord object, skipping each string field that Intrinsics.areEqual matches against
     * "".
     */
    public final ParseObject toLogRecordObject(LogRecord localLogRecord) {
        Intrinsics.checkNotNullParameter(localLogRecord, "localLogRecord");
        ParseObject parseObject = new ParseObject("LogRecord");
        // The local id doubles as the remote objectId.
        parseObject.put("objectId", localLogRecord.getObjectId());
        if (!Intrinsics.areEqual(localLogRecord.getPointerCompanyId(), "")) {
            parseObject.put("company", ParseObject.createWithoutData("Company", localLogRecord.getPointerCompanyId()));
        }
        if (!Intrinsics.areEqual(localLogRecord.getType(), "")) {
            parseObject.put("type", localLogRecord.getType());
        }
        if (!Intrinsics.areEqual(localLogRecord.getLog(), "")) {
            parseObject.put("log", localLogRecord.getLog());
        }
        if (localLogRecord.getNetworkStatus() != null) {
            Boolean networkStatus = localLogRecord.getNetworkStatus();
            if (networkStatus != null) {
                parseObject.put("networkStatus", networkStatus);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        if (!Intrinsics.areEqual(localLogRecord.getErrorMessage(), "")) {
            parseObject.put("errorMessage", localLogRecord.getErrorMessage());
        }
        if (!Intrinsics.areEqual(localLogRecord.getErrorLocation(), "")) {
            parseObject.put("errorLocation", localLogRecord.getErrorLocation());
        }
        if (!Intrinsics.areEqual(localLogRecord.getLogAction(), "")) {
            parseObject.put("logAction", localLogRecord.getLogAction());
        }
        if (!Intrinsics.areEqual(localLogRecord.getTag(), "")) {
            parseObject.put("tag", localLogRecord.getTag());
        }
        if (!Intrinsics.areEqual(localLogRecord.getRecordType(), "")) {
            parseObject.put("recordType", localLogRecord.getRecordType());
        }
        if (!Intrinsics.areEqual(localLogRecord.getAppVersion(), "")) {
            parseObject.put("appVersion", localLogRecord.getAppVersion());
        }
        if (!Intrinsics.areEqual(localLogRecord.getCurrentUserId(), "")) {
            ParseUser user = ParseUser.createWithoutData(ParseUser.class, localLogRecord.getCurrentUserId());
            parseObject.put("createdUser", user);
            Intrinsics.checkNotNullExpressionValue(user, "user");
            parseObject.put("createdUserId", user.getObjectId());
        }
        if (!Intrinsics.areEqual(localLogRecord.getTimestamp(), "")) {
            Date timestamp = CommonUtils.instance.parseTimestamp(localLogRecord.getTimestamp());
            if (timestamp != null) {
                parseObject.put("timestamp", timestamp);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // Written unconditionally, so localId is present even when every optional field was
        // skipped.
        parseObject.put("localId", localLogRecord.getObjectId());
        return parseObject;
    }
}
