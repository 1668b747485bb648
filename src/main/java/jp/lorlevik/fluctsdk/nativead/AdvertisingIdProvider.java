/*
 * Reads the device's advertising ID and limit-ad-tracking flag from Google Play services. It
 * returns null whenever services are unusable or the lookup fails. getAdvertisingInfo blocks, so
 * it must run off the main thread.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdProvider {

    @Nullable
    @WorkerThread
    public AdvertisingInfo getAdvertisingInfo(Context context) {
        // Any status other than SUCCESS skips the blocking lookup entirely, for example when
        // services are missing or outdated.
        if (getPlayServicesStatus(context) != ConnectionResult.SUCCESS) {
            return null;
        }

        AdvertisingIdClient.Info advertisingIdInfo;
        try {
            // A null Info is treated the same as a failure.
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (advertisingIdInfo == null) {
                return null;
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // I/O and services errors are swallowed, so callers see only a null result.
            return null;
        }

        return new AdvertisingInfo(
            advertisingIdInfo.getId(),
            advertisingIdInfo.isLimitAdTrackingEnabled()
        );
    }

    public int getPlayServicesStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
