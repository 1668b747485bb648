package jp.lorlevik.fluctsdk;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Local settings of the rewarded video: test and debug mode, and the ad networks the app lets the
 * waterfall use. One process keeps one settings (RewardedVideoController.checkSettings), so equal
 * settings have equal hash codes.
 */
public class LorlevikRewardedVideoSettings {
    /** The ad networks whose adapters may run, by their class name in jp.lorlevik.mediation. */
    public enum Adnetwork {
        AD_COLONY("LorlevikRewardedVideoAdColony"),
        AD_CORSA("LorlevikRewardedVideoAdCorsa"),
        APP_LOVIN("LorlevikRewardedVideoAppLovin"),
        MAIO("LorlevikRewardedVideoMaio"),
        TAPJOY("LorlevikRewardedVideoTapjoy"),
        UNITY_ADS("LorlevikRewardedVideoUnityAds");

        private final String className;

        Adnetwork(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }

    private final boolean testMode;
    private final boolean debugMode;
    private final Set<Adnetwork> activeAdnetworks;

    /** Test and debug mode off, every ad network active. */
    public LorlevikRewardedVideoSettings() {
        this(false, false, EnumSet.allOf(Adnetwork.class));
    }

    public LorlevikRewardedVideoSettings(boolean testMode, boolean debugMode, Set<Adnetwork> activeAdnetworks) {
        this.testMode = testMode;
        this.debugMode = debugMode;
        this.activeAdnetworks = Collections.unmodifiableSet(EnumSet.copyOf(activeAdnetworks));
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isActive(String className) {
        for (Adnetwork adnetwork : activeAdnetworks) {
            if (adnetwork.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public boolean containDeactivatedAdnw() {
        return activeAdnetworks.size() < Adnetwork.values().length;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LorlevikRewardedVideoSettings)) {
            return false;
        }
        LorlevikRewardedVideoSettings other = (LorlevikRewardedVideoSettings) o;
        return testMode == other.testMode && debugMode == other.debugMode
                && activeAdnetworks.equals(other.activeAdnetworks);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * activeAdnetworks.hashCode() + (testMode ? 1 : 0)) + (debugMode ? 1 : 0);
    }
}
