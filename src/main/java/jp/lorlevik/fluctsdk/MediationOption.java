package jp.lorlevik.fluctsdk;

/**
 * The mediation platform that runs this SDK, logged with every event when set.
 */
public class MediationOption {
    /** A mediation platform, by the id the event logs carry ("mp"). */
    public static class MediationPlatform {
        public final String id;

        public MediationPlatform(String id) {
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
