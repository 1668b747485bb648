package jp.lorlevik.fluctsdk.nativead;

/**
 * The device's advertising id, as Google Play services gave it for an ad request.
 */
public class AdResponse {
    private final String advertisingId;
    private final boolean limitAdTrackingEnabled;

    public AdResponse(String advertisingId, boolean limitAdTrackingEnabled) {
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
