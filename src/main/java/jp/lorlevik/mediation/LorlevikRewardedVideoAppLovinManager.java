/*
 * Keeps AppLovin privacy flags for rewarded-video adapters in one process-wide instance, reached
 * through getInstance(), so state set by one adapter carries over to the next. The age restriction
 * is written on every call. The user-consent flag is only ever set to false and is never written
 * back once set; later requests to clear it are only logged. AppLovin calls and logging go through
 * IDependency so the constructor can take substitutes.
 */
package jp.lorlevik.mediation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

class LorlevikRewardedVideoAppLovinManager {

    interface IDependency {

        void setHasUserConsent(@NonNull Context context, boolean hasUserConsent);

        void setIsAgeRestrictedUser(@NonNull Context context, boolean isAgeRestrictedUser);

        void logDebug(@NonNull String message);
    }

    private static final String TAG = "LorlevikRewardedVideoAppLovinManager";

    /**
     * Built eagerly with the real AppLovinPrivacySettings calls; every adapter that uses
     * getInstance() shares this object and its flag.
     */
    private static final LorlevikRewardedVideoAppLovinManager instance = new LorlevikRewardedVideoAppLovinManager(
            new IDependency() {
                @Override
                public void setHasUserConsent(@NonNull Context context, boolean hasUserConsent) {
                    AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
                }

                @Override
                public void setIsAgeRestrictedUser(@NonNull Context context, boolean isAgeRestrictedUser) {
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser, context);
                }

                @Override
                public void logDebug(@NonNull String message) {
                    LorlevikInternalLog.d(TAG, message);
                }
            }
    );

    @NonNull
    private final IDependency dependencies;

    /**
     * AppLovinSDKでユーザの同意フラグを定義したことがあるかどうか
     */
    private boolean userConsentFlagAlreadyDefined = false;

    LorlevikRewardedVideoAppLovinManager(@NonNull IDependency dependencies) {
        this.dependencies = dependencies;
    }

    static LorlevikRewardedVideoAppLovinManager getInstance() {
        return instance;
    }

    /**
     * Writes the value on every call, so false clears an earlier true.
     */
    void setChildDirectedTreatmentRequired(@NonNull Context context, boolean forChildDirectedTreatment) {
        dependencies.setIsAgeRestrictedUser(context, forChildDirectedTreatment);
    }

    /**
     * Trace: a call with true and then one with false sets consent to false once and logs on the
     * second call. A single call with false does nothing.
     */
    void setUnderAgeOfConsentIfCan(@NonNull Context context, boolean isUnderAgeOfConsent) {
        if (isUnderAgeOfConsent) {
            // ユーザの同意フラグを未同意(false)に設定
            dependencies.setHasUserConsent(context, false);
            userConsentFlagAlreadyDefined = true;
        } else {
            // 一度設定した同意フラグは元に戻さない
            if (userConsentFlagAlreadyDefined) {
                dependencies.logDebug("AppLovin is can't reset `isUnderAgeOfConsent` flag.");
            }
        }
    }
}
