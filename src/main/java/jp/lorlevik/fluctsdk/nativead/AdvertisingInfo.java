package jp.lorlevik.fluctsdk.nativead;

/**
 * The device's advertising id, as Google Play services gave it for an ad request.
 */
public class AdvertisingInfo {
    private final String advertisingId;
    private final boolean limitAdTrackingEnabled;

    public AdvertisingInfo(String advertisingId, boolean limitAdTrackingEnabled) {
        this.advertisingId = advertisingId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
