/*
 * Builds LogEvent instances through chained with* calls. The type parameter is the concrete
 * subclass, so each call returns that subclass and its own setters stay chainable. The constructor
 * gives every LogField a default, each setter overwrites some keys, and build hands the map,
 * endpoint, event name and optional DeviceInfo to a new LogEvent. Device values are not read here;
 * LogEvent.fillDeviceInfo fills them later.
 */
package jp.lorlevik.fluctsdk.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.nativead.AdvertisingInfo;
import jp.lorlevik.fluctsdk.nativead.AdUnit;

import org.json.JSONObject;

public abstract class LogEventBuilder<T extends LogEventBuilder<T>> {
    private final String endpoint;
    private final String eventName;
    private @Nullable DeviceInfo deviceInfo;
    private final Map<String, Object> fields;

    protected LogEventBuilder(String endpoint, String event) {
        this.endpoint = endpoint;
        this.eventName = event;
        this.fields = new HashMap<>();
        // Set defaults
        for (LogField field : LogField.values()) {
            // Every LogField key starts as JSONObject.NULL, so the saved JSON lists each key even
            // when no setter touched it.
            this.putLogField(field, JSONObject.NULL);
        }
        this.putLogField(LogField.EVENT_NAME, event);
        // getAdFormat runs inside this constructor, before subclass fields are initialised, so an
        // override must return a constant without reading instance fields.
        this.putLogField(LogField.AD_FORMAT, getAdFormat().getValue());
        this.putLogField(LogField.OS, "Android");
        this.putLogField(LogField.CHILD_DIRECTED, false);
        this.putLogField(LogField.UNDER_AGE_OF_CONSENT, false);
    }

    protected abstract LogEvent.AdFormat getAdFormat();
    protected abstract T self();

    public T withAdUnit(AdUnit adUnit) {
        this.putLogField(LogField.GROUP_ID, adUnit.getGroupId());
        this.putLogField(LogField.UNIT_ID, adUnit.getUnitId());
        return self();
    }

    public T withPkv(String p, String k, String v) {
        this.putLogField(LogField.PKV_P, p);
        this.putLogField(LogField.PKV_K, k);
        this.putLogField(LogField.PKV_V, v);
        return self();
    }

    public T withDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return self();
    }

    /**
     * A null info leaves ifa and lmt as JSON null.
     */
    public T withAdvertisingInfo(@Nullable AdvertisingInfo advertisingInfo) {
        if (advertisingInfo == null) {
            return self();
        }
        this.putLogField(LogField.IFA, advertisingInfo.getAdvertisingId());
        this.putLogField(LogField.LIMIT_AD_TRACKING, advertisingInfo.isLimitAdTrackingEnabled());
        return self();
    }

    public T withTargeting(@NonNull LorlevikAdRequestTargeting targeting) {
        // Only non-null targeting values overwrite the defaults, while the two consent flags are
        // written from targeting on every call.
        if (targeting.getHashedUserId() != null) {
            this.putLogField(LogField.PUBLISHER_USER_ID, targeting.getHashedUserId());
        }
        if (targeting.getGender() != null) {
            // Stored as the enum's ordinal, so reordering that enum changes the logged number.
            this.putLogField(LogField.USER_GENDER, targeting.getGender().ordinal());
        }
        if (targeting.getBirthday() != null) {
            // Formats with the pattern yyyy-MM-dd in ASCII digits, whatever the device's locale. A
            // new formatter is made each call because SimpleDateFormat isn't thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            this.putLogField(LogField.USER_BIRTHDAY, sdf.format(targeting.getBirthday()));
        }
        if (targeting.getAge() != null) {
            this.putLogField(LogField.USER_AGE, targeting.getAge());
        }
        this.putLogField(LogField.CHILD_DIRECTED, targeting.isChildDirectedTreatmentRequired());
        this.putLogField(LogField.UNDER_AGE_OF_CONSENT, targeting.isUnderAgeOfConsent());
        MaxAdContentRating maxAdContentRating = targeting.getMaxAdContentRating();
        if (maxAdContentRating != null) {
            this.putLogField(LogField.MAX_AD_CONTENT_RATE, maxAdContentRating.label);
        }
        return self();
    }

    public T withAdnwErrorCode(@Nullable String adnwErrorCode) {
        this.putLogField(LogField.ADNW_ERROR_CODE, adnwErrorCode);
        return self();
    }

    public T withErrorCode(LorlevikErrorCode lorlevikErrorCode) {
        this.putLogField(LogField.ERROR_CODE, lorlevikErrorCode.getCode());
        return self();
    }

    public T withStackTrace(String stackTrace) {
        this.putLogField(LogField.STACK_TRACE, stackTrace);
        return self();
    }

    public T withExtraInfo(String error) {
        this.putLogField(LogField.EXTRA_INFO, error);
        return self();
    }

    /**
     * The builder keeps its map and LogEvent copies it, so building again after more setters gives
     * a separate event.
     */
    public LogEvent build() {
        return new LogEvent(endpoint, eventName, fields, deviceInfo);
    }

    /**
     * Protected so subclasses can add keys outside LogField. A null value becomes JSONObject.NULL,
     * the same as the defaults.
     */
    protected void putField(String key, @Nullable Object value) {
        if (value == null) {
            this.fields.put(key, JSONObject.NULL);
        } else {
            this.fields.put(key, value);
        }
    }

    private void putLogField(LogField field, @Nullable Object value) {
        putField(field.key, value);
    }
}
