/*
 * Holds one log event as a map from short field keys to values, together with the endpoint it is
 * sent to. LogEventBuilder creates it, fillDeviceInfo may then add device values on a worker
 * thread, and toJson turns the map into the text that LogEventStore saves. describe gives a
 * one-line summary for logging.
 */
package jp.lorlevik.fluctsdk.log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent {
    private final String endpoint;
    private final String eventName;
    private final Map<String, Object> fields;
    @Nullable private final DeviceInfo deviceInfo;

    LogEvent(String endpoint, String eventName, Map<String, Object> fields, @Nullable DeviceInfo deviceInfo) {
        this.endpoint = endpoint;
        this.eventName = eventName;
        // Copied, so later changes to the builder's map don't reach this event.
        this.fields = new HashMap<>(fields);
        this.deviceInfo = deviceInfo;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * An exact, case-sensitive match. The dispatcher saves crash events at once instead of queuing
     * a task.
     */
    public boolean isCrash() {
        return eventName.equals("crash");
    }

    @WorkerThread
    public void fillDeviceInfo() {
        // Events built without withDeviceInfo keep the builder's null defaults for these fields.
        if (deviceInfo == null) {
            return;
        }
        // Each call below overwrites any value the builder set for the same key.
        putField(LogField.EVENT_TIME, deviceInfo.getTimestamp());
        putField(LogField.ENV, deviceInfo.getEnv());
        putField(LogField.ENV_VERSION, deviceInfo.getEnvVersion());
        putField(LogField.BRIDGE_PLUGIN_VERSION, deviceInfo.getBridgePluginVersion());
        putField(LogField.SDK_VERSION, deviceInfo.getSdkVersion());
        putField(LogField.OS_VERSION, deviceInfo.getOsVersion());
        putField(LogField.DEVICE_NAME, deviceInfo.getDeviceName());
        putField(LogField.HARDWARE_VERSION, deviceInfo.getHardwareVersion());
        putField(LogField.LOCALE, deviceInfo.getLocale());
        putField(LogField.DEVICE_DISK_SPACE, deviceInfo.getDeviceDiskSpace());
        putField(LogField.TIMEZONE, deviceInfo.getTimezone());
        putField(LogField.NETWORK, deviceInfo.getNetwork());
        putField(LogField.MOBILE_NETWORK_CODE, deviceInfo.getMobileNetworkCode());
        putField(LogField.MOBILE_COUNTRY_CODE, deviceInfo.getMobileCountryCode());
        putField(LogField.APP_VERSION, deviceInfo.getAppVersion());
        putField(LogField.BUNDLE_IDENTIFIER, deviceInfo.getBundleIdentifier());
        putField(LogField.MEDIATION_PLATFORM, deviceInfo.getMediationPlatform());
        putField(LogField.MEDIATION_PLATFORM_SDK_VERSION, deviceInfo.getMediationPlatformSdkVersion());
    }

    private void putField(LogField field, Object value) {
        if (value == null) {
            // JSONObject.NULL keeps the key present and serialized as null, whereas a Java null
            // would be skipped by putOpt.
            this.fields.put(field.key, JSONObject.NULL);
        } else {
            this.fields.put(field.key, value);
        }
    }

    @Override
    public String toString() {
        return "LogEvent[" + eventName + "]";
    }

    String toJson() {
        JSONObject json = new JSONObject();
        for (final Map.Entry<String, Object> field : this.fields.entrySet()) {
            try {
                // putOpt skips entries whose key or value is null. A value that JSONObject
                // rejects, such as a non-finite double, is dropped silently and the other fields
                // still serialize.
                json.putOpt(field.getKey(), field.getValue());
            } catch (JSONException ignored) {
            }
        }
        return json.toString();
    }

    public String describe() {
        Object adnwName = this.fields.get(RewardedVideoRequest.RewardedParam.CUSTOM_EVENT_NAME.getKey());
        Object errorCode = this.fields.get(LogField.ERROR_CODE.key);
        Object extraInfo = this.fields.get(LogField.EXTRA_INFO.key);
        Object networkName = this.fields.get(RewardedVideoRequest.RewardedParam.ADNW_NAME.getKey());
        // The checks run in priority order. Only a creative-parse-error event with a string custom
        // event name takes this branch, which strips LorlevikRewardedVideo from the name. Example:
        // event "load" with error code 5 and extra info "timeout" gives "Error load (code: 5)
        // timeout"; with neither an error code nor a network name it gives "Info load".
        if (LorlevikUtils.objectsEquals(RewardedVideoRequest.RewardedEvent.CREATIVE_PARSE_ERROR.getKey(), eventName) && adnwName instanceof String) {
            return "Error (adnetwork: " + ((String) adnwName).replace("LorlevikRewardedVideo", "") + ") " + eventName;
        } else if (errorCode instanceof Integer) {
            if (extraInfo instanceof String) {
                return "Error " + eventName + " (code: " + errorCode + ") " + extraInfo;
            }
            return "Error " + eventName + " (code: " + errorCode + ")";
        } else if (networkName instanceof String) {
            return "Info (adnetwork: " + networkName + ") " + eventName;
        }
        return "Info " + eventName;
    }

    /**
     * Short codes that each builder subclass writes to the ad format field.
     */
    enum AdFormat {
        REWARDED_VIDEO("rv"),
        NATIVE_CUSTOM_RENDERING("ncr");

        private final String value;

        AdFormat(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
