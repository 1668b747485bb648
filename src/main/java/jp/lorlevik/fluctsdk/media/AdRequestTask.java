/*
 * Runs one ad HTTP request off the main thread and reports the outcome on the main thread. The
 * background step copies the prepared request and adds a storage label and a User-Agent header.
 * Unless disabled, it also adds the advertising ID and tracking flag, then executes the request
 * with HttpClient and catches any exception into the result. onPostExecute hands the result to the
 * listener, which must be set before the task finishes for anything to be delivered.
 */
package jp.lorlevik.fluctsdk.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.nativead.AdvertisingInfo;
import jp.lorlevik.fluctsdk.nativead.AdvertisingIdProvider;
import jp.lorlevik.fluctsdk.nativead.DeviceInfo;

public class AdRequestTask extends AsyncTask<Void, Void, AdRequestTask.AdResult> {
    private static final String TAG = AdRequestTask.class.getSimpleName();
    /**
     * Held weakly so a queued or running task does not keep the caller's context alive, which
     * means it may be null when the request runs.
     */
    private final WeakReference<Context> contextRef;
    private final boolean adIdDisabled;
    @VisibleForTesting
    final HttpRequest request;
    @Nullable
    private Listener listener;

    public AdRequestTask(@NonNull Context context, HttpRequest request, boolean adIdDisabled) {
        this.contextRef = new WeakReference<>(context);
        this.request = request;
        this.adIdDisabled = adIdDisabled;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AdResult doInBackground(Void... voids) {
        return executeRequest(voids);
    }

    @Override
    protected void onPostExecute(AdResult result) {
        deliverResult(result);
    }

    protected AdResult executeRequest(Void... voids) {
        AdvertisingInfo advertisingInfo = null;
        HttpResponse response;

        try {
            Context context = contextRef.get();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DeviceInfo.initUserAgent(context);
            }

            // The new builder starts with no params, so only asc, ifa and lmt are appended to the
            // stored URL after '&'. It reuses the stored request's header map, so the User-Agent
            // header is written into that map as well.
            HttpRequest.Builder requestBuilder = new HttpRequest.Builder(request)
                    .addParam("asc", DeviceInfo.getAvailableStorageLabel())
                    .addHeader("User-Agent", DeviceInfo.getUserAgent());
            // The ID lookup is skipped for child-directed requests and once the context has been
            // collected. A null result from the provider also leaves ifa and lmt out.
            if (!adIdDisabled && context != null) {
                advertisingInfo = new AdvertisingIdProvider().getAdvertisingInfo(context);
                if (advertisingInfo != null) {
                    requestBuilder
                            .addParam("ifa", advertisingInfo.getAdvertisingId())
                            .addParam("lmt", advertisingInfo.isLimitAdTrackingEnabled() ? "1" : "0");
                }
            }

            HttpClient client = new HttpClient();
            HttpRequest request = requestBuilder.build();
            LorlevikInternalLog.d(TAG, "url: " + request.getUrl());
            response = client.execute(request);
            LorlevikInternalLog.dLarge(TAG, response.getBody());
        } catch (Exception e) {
            // Any failure, whether from the ID lookup or the HTTP call, becomes a result with no
            // response. Its extras still carry any advertising info fetched before the failure.
            return new AdResult(null, e, new AdInfo(advertisingInfo));
        }

        return new AdResult(response, null, new AdInfo(advertisingInfo));
    }

    protected void deliverResult(AdResult result) {
        if (listener != null) {
            // Only status 200 counts as success. A 204 or 404 response goes to onFailure with that
            // response and a null error, while a thrown exception arrives with a null response.
            if (result.response != null && result.response.getStatusCode() == 200) {
                listener.onSuccess(result.getResponse(), result.getExtras());
            } else {
                listener.onFailure(result.getResponse(), result.getError(), result.getExtras());
            }
        }
    }

    /**
     * Passes the advertising info used for the request on to the listener. It is null when the
     * lookup was skipped or returned nothing.
     */
    public static class AdInfo {

        @Nullable
        private final AdvertisingInfo adInfo;

        AdInfo(@Nullable AdvertisingInfo adInfo) {
            this.adInfo = adInfo;
        }

        @Nullable
        public AdvertisingInfo getAdInfo() {
            return adInfo;
        }
    }

    /**
     * Class for wrapping HTTP response or error.
     */
    static class AdResult {
        @Nullable
        private final HttpResponse response;
        @Nullable
        private final Exception error;
        @NonNull
        private final AdInfo extras;

        AdResult(@Nullable HttpResponse response, @Nullable Exception error, @NonNull AdInfo extras) {
            this.response = response;
            this.error = error;
            this.extras = extras;
        }

        @Nullable
        HttpResponse getResponse() {
            return response;
        }

        @Nullable
        Exception getError() {
            return error;
        }

        @Nullable
        AdInfo getExtras() {
            return extras;
        }
    }


    public interface Listener {
        void onSuccess(HttpResponse response, AdInfo serverExtras);

        void onFailure(@Nullable HttpResponse response, Exception error, AdInfo serverExtras);
    }
}
