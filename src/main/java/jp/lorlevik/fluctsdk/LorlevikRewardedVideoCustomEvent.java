package jp.lorlevik.fluctsdk;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Base of the ad network adapters in jp.lorlevik.mediation. MediationAdapter makes each one by
 * reflection, so every subclass has a public constructor taking (Map, Activity, Boolean, Boolean,
 * Listener, LorlevikAdRequestTargeting), and reports to the listener it is given.
 */
public abstract class LorlevikRewardedVideoCustomEvent {
    public enum AdnetworkStatus {
        NOT_LOADED,
        LOADING,
        LOADED,
        NOT_DISPLAYABLE
    }

    public interface Listener {
        void onLoaded(LorlevikRewardedVideoCustomEvent event);

        void onFailedToLoad(LorlevikRewardedVideoCustomEvent event, LorlevikErrorCode errorCode,
                            @Nullable String adnetworkErrorCode);

        void onFailedToPlay(LorlevikRewardedVideoCustomEvent event, LorlevikErrorCode errorCode,
                            String adnetworkErrorCode);

        void onOpened(LorlevikRewardedVideoCustomEvent event);

        void onStarted(LorlevikRewardedVideoCustomEvent event);

        void onClosed(LorlevikRewardedVideoCustomEvent event);

        void onClicked(LorlevikRewardedVideoCustomEvent event);

        void onShouledReward(LorlevikRewardedVideoCustomEvent event);
    }

    /** Thrown by an adapter's constructor when the creative's data cannot drive its network. */
    public static class AdnetworkCreativeParseException extends RuntimeException {
        public final LorlevikErrorCode errorCode;

        public AdnetworkCreativeParseException(LorlevikErrorCode errorCode) {
            super(errorCode.name());
            this.errorCode = errorCode;
        }
    }

    protected AdnetworkStatus mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;
    protected final Listener mListener;
    protected final Boolean mTestMode;
    protected final Boolean mDebugMode;
    @Nullable
    protected final LorlevikAdRequestTargeting mTargeting;

    protected LorlevikRewardedVideoCustomEvent(Map<String, String> info, Boolean testMode,
                                               Boolean debugMode, Listener listener,
                                               @Nullable LorlevikAdRequestTargeting targeting) {
        this.mTestMode = testMode;
        this.mDebugMode = debugMode;
        this.mListener = listener;
        this.mTargeting = targeting;
    }

    public abstract AdnetworkStatus loadStatus();

    public abstract void load(Map<String, String> info, Activity activity);

    public abstract void show(Activity activity);

    public abstract String getName();

    public abstract String getSdkVersion();
}
