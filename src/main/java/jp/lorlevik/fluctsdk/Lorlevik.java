/*
 * Keeps two process-wide options in volatile statics, so a value set on one thread is seen by
 * later reads on any thread. Each setter replaces the value outright.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * Process-wide SDK options. Without a config option set, the SDK runs as a native app.
 */
public final class Lorlevik {
    private static volatile ConfigOption configOption;
    @Nullable
    private static volatile MediationOption mediationOption;

    private Lorlevik() {
    }

    public static void setConfigOption(ConfigOption option) {
        configOption = option;
    }

    public static ConfigOption getConfigOption() {
        // The field is read once into a local, so a concurrent set to null between the check and
        // the return cannot make this return null.
        ConfigOption option = configOption;
        return option != null ? option : new ConfigOption(ConfigOption.Env.NATIVE, "", "");
    }

    public static void setMediationOption(@Nullable MediationOption option) {
        mediationOption = option;
    }

    @Nullable
    public static MediationOption getMediationOption() {
        return mediationOption;
    }
}
