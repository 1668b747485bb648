package jp.lorlevik.fluctsdk;

/**
 * The mediation platform that runs this SDK, logged with every event when set.
 */
public class MediationOption {
    public enum MediationPlatform {
        ADMOB("admob"),
        MOPUB("mopub");

        public final String id;

        MediationPlatform(String id) {
            this.id = id;
        }
    }

    private final MediationPlatform mediationPlatform;
    private final String mediationPlatformSdkVersion;

    public MediationOption(MediationPlatform mediationPlatform, String mediationPlatformSdkVersion) {
        this.mediationPlatform = mediationPlatform;
        this.mediationPlatformSdkVersion = mediationPlatformSdkVersion;
    }

    public MediationPlatform getMediationPlatform() {
        return mediationPlatform;
    }

    public String getMediationPlatformSdkVersion() {
        return mediationPlatformSdkVersion;
    }
}
