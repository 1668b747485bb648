/*
 * Supplies the device, app, configuration and mediation values that LogEvent.fillDeviceInfo copies
 * into an event's fields. Each getter reads its value fresh at call time from the Android Build
 * constants, the default locale and time zone, the context, or the static configuration and
 * mediation options on Lorlevik; nothing is cached here.
 */
package jp.lorlevik.fluctsdk.log;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.Locale;
import java.util.TimeZone;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.MediationOption;

public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public Long getTimestamp() {
        // Unix time in whole seconds. Integer division truncates, so 1,999 ms becomes 1.
        return System.currentTimeMillis() / 1000;
    }

    String getEnv() {
        return Lorlevik.getConfigOption().getEnv().value();
    }

    String getEnvVersion() {
        return Lorlevik.getConfigOption().getEnvVersion();
    }

    String getBridgePluginVersion() {
        return Lorlevik.getConfigOption().getBridgePluginVersion();
    }

    String getSdkVersion() {
        // A fixed string, so the reported version changes only when this code does.
        return "7.1.2";
    }

    String getAppVersion() {
        return jp.lorlevik.fluctsdk.nativead.DeviceInfo.getAppVersionName(context);
    }

    String getBundleIdentifier() {
        return context.getPackageName();
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    String getDeviceName() {
        return Build.MODEL;
    }

    String getHardwareVersion() {
        return Build.PRODUCT;
    }

    String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Marked for worker threads because it queries storage; SendLogTask reaches it through
     * fillDeviceInfo off the main thread.
     */
    @WorkerThread
    Float getDeviceDiskSpace() {
        return jp.lorlevik.fluctsdk.nativead.DeviceInfo.getAvailableStorageGb();
    }

    String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    String getNetwork() {
        return jp.lorlevik.fluctsdk.nativead.DeviceInfo.getNetworkTypeName(context);
    }

    String getMobileNetworkCode() {
        return jp.lorlevik.fluctsdk.nativead.DeviceInfo.getMobileNetworkCode(context);
    }

    String getMobileCountryCode() {
        return jp.lorlevik.fluctsdk.nativead.DeviceInfo.getMobileCountryCode(context);
    }

    /**
     * Null when no mediation option is set; LogEvent then writes JSON null for the field.
     */
    @Nullable String getMediationPlatform() {
        MediationOption mediationOption = Lorlevik.getMediationOption();
        return mediationOption != null ? mediationOption.getMediationPlatform().id : null;
    }

    @Nullable String getMediationPlatformSdkVersion() {
        MediationOption mediationOption = Lorlevik.getMediationOption();
        return mediationOption != null ? mediationOption.getMediationPlatformSdkVersion() : null;
    }
}
