/*
 * Runs one native ad at a time. loadAd checks the targeting, the context, the view binder and the
 * Play services status, then starts an AdRequestTask. Its RequestCallback turns the response body
 * into a NativeAdManager presenter through NativeAdFactory. The presenter reports back through
 * ContentListener, which forwards load, click and leave-app events to the RouterListener and sends
 * no-fill tracking on errors. renderView works only after ContentListener.onLoaded has stored
 * content while a presenter exists. Each event log built here goes through onBuilt, which adds the
 * state held in fields: advertising info, ad config or no-fill spec, and targeting.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.log.DeviceInfo;
import jp.lorlevik.fluctsdk.log.LogEventDispatcher;
import jp.lorlevik.fluctsdk.log.NativeRequest;
import jp.lorlevik.fluctsdk.media.AdRequestTask;
import jp.lorlevik.fluctsdk.media.HttpResponse;
import jp.lorlevik.fluctsdk.media.NativeAdRequestFactory;
import jp.lorlevik.fluctsdk.media.TrackingSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The router is itself the log callback: it is handed to NativeAdFactory.createAd, and its onBuilt
 * fills in and dispatches every NativeRequest log.
 */
public class NativeAdRouter implements jp.lorlevik.fluctsdk.log.RequestCallback {
    /**
     * Outcome of validateBinder; the title is checked before the main media, so only the first
     * missing element is reported.
     */
    enum ValidationResult { VALID, INVALID_TITLE, INVALID_MAINMEDIA }

    /**
     * loadAd failures and no-ad results go to onError. renderView problems and asset download
     * failures go to onRenderError. Presenter clicks map to onStarted and leaving the app maps to
     * onCompleted.
     */
    public interface RouterListener {
        void onLoaded(LorlevikNativeAdContent adContent);
        void onError(LorlevikAdError error);
        void onStarted();
        void onCompleted();
        void onRenderError(LorlevikAdError error);
    }

    /**
     * The context is held only weakly and can be cleared; loadAd and renderView then report
     * ILLEGAL_STATE with CONTEXT_UNAVAILABLE.
     */
    private final WeakReference<Context> contextRef;
    private final RouterListener listener;
    private final AdUnit adUnit;
    private final LorlevikViewBinder binder;
    private final NativeAdRequestFactory taskFactory;
    private final NativeAdFactory presenterFactory;
    private final TrackingSender impressionSender;
    private final DeviceInfo deviceInfo;
    /**
     * A single listener instance is reused for every presenter; onSuccess attaches it as the last
     * step.
     */
    private final ContentListener contentListener = new ContentListener();
    private final LogEventDispatcher eventSender;
    private final AdvertisingIdProvider playServicesChecker;
    private final NativeAdViewHolder holder;

    /**
     * Set on each loadAd; cancelLoad cancels it, and only clearState sets it back to null.
     */
    @Nullable
    private AdRequestTask requestTask;
    /**
     * Created in RequestCallback.onSuccess and left null when the factory returns null; renderView
     * and the ContentListener callbacks need it.
     */
    @Nullable
    private NativeAdManager adPresenter;
    /**
     * Filled only by ContentListener.onLoaded; together with adPresenter it gates renderView.
     */
    @Nullable
    private LorlevikNativeAdContent adContent;
    @Nullable
    private AdvertisingInfo advertisingInfo; // イベントログに使用される
    /**
     * Set only after a presenter was built; onBuilt prefers it over noFillTracker when both are
     * present.
     */
    @Nullable
    private NativeAdResponse adConfig;
    /**
     * Built from every successful response body; handleNoFill sends its tracking URLs, and onBuilt
     * falls back to it when there is no adConfig.
     */
    @Nullable
    private AdSpec noFillTracker;
    @Nullable
    private LorlevikAdRequestTargeting targeting;

    /**
     * Builds the default collaborators; the log dispatcher is obtained from the application
     * context, and the view holder wraps the same binder used for validation.
     */
    public NativeAdRouter(Context context, AdUnit adUnit, LorlevikViewBinder binder, RouterListener listener) {
        this(context, adUnit, binder, listener, new NativeAdRequestFactory(), new NativeAdFactory(context), new TrackingSender(), new DeviceInfo(context),
                LogEventDispatcher.getInstance(context.getApplicationContext()), new AdvertisingIdProvider(), new NativeAdViewHolder(binder));
    }

    /**
     * Only stores the given collaborators; no request starts until loadAd.
     */
    public NativeAdRouter(Context context, AdUnit adUnit, LorlevikViewBinder binder, RouterListener listener, NativeAdRequestFactory taskFactory,
                   NativeAdFactory presenterFactory, TrackingSender impressionSender, DeviceInfo deviceInfo, LogEventDispatcher eventSender,
                   AdvertisingIdProvider playServicesChecker, NativeAdViewHolder viewHolder) {
        this.contextRef = new WeakReference<>(context);
        this.adUnit = adUnit;
        this.binder = binder;
        this.listener = listener;
        this.taskFactory = taskFactory;
        this.presenterFactory = presenterFactory;
        this.impressionSender = impressionSender;
        this.deviceInfo = deviceInfo;
        this.eventSender = eventSender;
        this.playServicesChecker = playServicesChecker;
        this.holder = viewHolder;
    }

    /**
     * Checks run in a fixed order: child-directed targeting, context, binder, then Play services.
     * Any early return leaves an earlier ad and task untouched. Only the binder failure also
     * dispatches a log.
     */
    public void loadAd(@Nullable LorlevikAdRequestTargeting targeting) {
        final Context context = this.contextRef.get();

        // Null targeting counts as not child-directed. This check runs even before the context
        // check, so it fails regardless of context.
        final boolean isCOPPA = targeting != null && (ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs()));
        if (isCOPPA) {
            this.listener.onError(new LorlevikAdError(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, ErrorMessage.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY.getMessage()));
            return;
        }

        if (context == null) {
            this.listener.onError(new LorlevikAdError(LorlevikErrorCode.ILLEGAL_STATE, ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()));
            return;
        }

        // Example: a binder with a title but no main media gives INVALID_MAINMEDIA, which is
        // reported as BAD_REQUEST with the NATIVE_AD_NOT_SET_MAINMEDIA message.
        final ValidationResult result = validateBinder(this.binder);
        if (result != ValidationResult.VALID) {
            final ErrorMessage errorMessage;
            switch (result) {
            case INVALID_TITLE:
                errorMessage = ErrorMessage.NATIVE_AD_NOT_SET_TITLE;
                break;
            case INVALID_MAINMEDIA:
                errorMessage = ErrorMessage.NATIVE_AD_NOT_SET_MAINMEDIA;
                break;
            // The two non-VALID values are handled above, so this branch is reached only if the
            // enum gains a value.
            default:
                errorMessage = ErrorMessage.INTERNAL_ERROR;
                break;
            }
            this.listener.onError(new LorlevikAdError(LorlevikErrorCode.BAD_REQUEST, errorMessage.getMessage()));

            // The FAILED_READY log still gets the ad unit, device info and binder from onBuilt,
            // but no ad info until a response has arrived.
            onBuilt(new NativeRequest(NativeRequest.NativeEvent.FAILED_READY).withErrorCode(LorlevikErrorCode.BAD_REQUEST));
            return;
        }

        int playServicesStatus = this.playServicesChecker.getPlayServicesStatus(context);
        // Any status other than SUCCESS stops the load. The status number is put into the message so
        // the cause can be told apart.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            this.listener.onError(new LorlevikAdError(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE,
                    String.format(Locale.ROOT, ErrorMessage.PLAY_SERVICES_UNAVAILABLE_FORMAT.getMessage(), playServicesStatus)));
            return;
        }

        // This is the package's own DeviceInfo class, not the log DeviceInfo held in the
        // deviceInfo field. Its user agent setup runs only below API 17.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            jp.lorlevik.fluctsdk.nativead.DeviceInfo.initUserAgentWebView(context);
        }

        // A previous ad is destroyed before the new request starts. This sends a DESTROY log and
        // cancels any running task. A request still running with no ad yet is only cancelled.
        if (this.adPresenter != null) {
            destroy();
        } else {
            cancelLoad();
        }

        // Targeting is stored before the task starts so that every log for this request, including
        // failures, carries it. It stays set after the request ends.
        this.targeting = targeting;

        try {
            // Any exception while creating or starting the task is logged as a CRASH event with
            // its stack trace and then rethrown to the caller. The RouterListener is not told.
            this.requestTask = this.taskFactory.createRequest(context, adUnit, binder, targeting);
            this.requestTask.setListener(new RequestCallback());
            // THREAD_POOL_EXECUTOR lets the request run in parallel instead of queueing behind
            // other AsyncTasks on the serial default executor.
            this.requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            onBuilt(new NativeRequest(NativeRequest.NativeEvent.CRASH).withStackTrace(Log.getStackTraceString(e)));
            LorlevikInternalLog.d("NativeAdRouter", e.toString());
            throw e;
        }
    }

    /**
     * A binder missing both elements gets INVALID_TITLE, because the title check comes first.
     */
    private ValidationResult validateBinder(LorlevikViewBinder binder) {
        if (!binder.isSet(LorlevikViewBinder.Element.TITLE)) {
            return ValidationResult.INVALID_TITLE;
        } else if (!binder.isSet(LorlevikViewBinder.Element.MAIN_MEDIA)) {
            return ValidationResult.INVALID_MAINMEDIA;
        }
        return ValidationResult.VALID;
    }

    /**
     * Order matters: the DESTROY log is built before state is cleared, and the task is cancelled
     * before the presenter is released. advertisingInfo, adConfig, noFillTracker and targeting are kept
     * and still go into later logs.
     */
    public void destroy() {
        // Safe to call with nothing loaded: every later step checks for null, yet a DESTROY log is
        // still dispatched.
        onBuilt(new NativeRequest(NativeRequest.NativeEvent.DESTROY));
        cancelLoad();
        releasePresenter();
        clearState();
    }

    @Nullable
    public View renderView(ViewGroup parentView) {
        if (this.adContent == null || this.adPresenter == null) {
            this.listener.onRenderError(new LorlevikAdError(LorlevikErrorCode.NOT_READY, ErrorMessage.NOT_READY.getMessage()));
            return null;
        }

        final Context context = this.contextRef.get();
        if (context == null) {
            this.listener.onRenderError(new LorlevikAdError(LorlevikErrorCode.ILLEGAL_STATE, ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()));
            return null;
        }

        // The holder picks the layout from the ad type of the loaded content.
        final View nativeLayout = holder.createView(parentView, context, adContent.getAdType(), LayoutInflater.from(context));

        this.adPresenter.setAdView(nativeLayout);

        this.holder.clearViews();
        this.holder.bindContent(this.adContent);
        this.holder.bindMedia(this.adContent);

        // The title view is always made clickable. The CTA and product name views are made
        // clickable only when the layout contains them.
        this.adPresenter.setClickListener(this.holder.getTitleView());
        // The icon and the AdChoices images are loaded only when both the view and the URL exist.
        if (this.holder.getIconView() != null && this.adContent.getIconUrl() != null) {
            this.adPresenter.loadImage(this.adContent.getIconUrl(), this.holder.getIconView(), NativeAdViewHolder.AssetType.ICON);
        }
        if (this.holder.getCtaButton() != null) {
            this.adPresenter.setClickListener(this.holder.getCtaButton());
        }

        if (this.holder.getProductNameView() != null) {
            this.adPresenter.setClickListener(this.holder.getProductNameView());
        }

        if (this.holder.getAdChoiceView() != null && this.adContent.getAdChoiceIconUrl() != null) {
            this.adPresenter.loadImage(this.adContent.getAdChoiceIconUrl(), this.holder.getAdChoiceView(), NativeAdViewHolder.AssetType.ADCHOICE);
        }

        // Only IMAGE ads download a main image here; for other types, the media is handled by
        // bindMedia above.
        if (this.adContent.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
            this.adPresenter.loadImage(this.adContent.getMainImageUrl(), this.holder.getImageView(), NativeAdViewHolder.AssetType.MAIN_IMAGE);
        }
        return nativeLayout;
    }

    /**
     * Does nothing until a response body has been parsed into noFillTracker. The request-failure
     * path does not call it, so an HTTP failure sends no no-fill tracking.
     */
    private void handleNoFill() {
        if (noFillTracker != null) {
            // Each tracking URL is sent once per call; an empty list sends nothing but still
            // dispatches the NOFILL log.
            for (String url : noFillTracker.getTrackingUrls()) {
                this.impressionSender.track(url);
                LorlevikInternalLog.d("NativeAdRouter", "send no ad impression. URL is " + url);
            }
            onBuilt(new NativeRequest(NativeRequest.NativeEvent.NOFILL).withErrorCode(LorlevikErrorCode.NO_ADS));
        }
    }

    @Override
    public void onBuilt(NativeRequest log) {
        // Fixed API version, protocol and MIME values are added to every log, along with the unit,
        // device, advertising info and binder.
        log.setApiVersion("").setProtocols("7").setMimes("video/mp4,video/webm")
                .withAdUnit(this.adUnit)
                .withDeviceInfo(this.deviceInfo)
                .withAdvertisingInfo(this.advertisingInfo)
                .setViewBinder(this.binder);

        // A log carries either the parsed ad config or, when no presenter was built, the raw
        // no-fill spec, but never both.
        if (this.adConfig != null) {
            log.setAdInfo(this.adConfig);
        } else if (this.noFillTracker != null) {
            log.setAdSpec(this.noFillTracker);
        }

        if (this.targeting != null) {
            log.withTargeting(this.targeting);
        }

        this.eventSender.dispatch(log.build());
    }

    private void cancelLoad() {
        // cancel(true) may interrupt the running request thread. The reference is kept until
        // clearState.
        if (this.requestTask != null) {
            requestTask.cancel(true);
        }
    }

    private void releasePresenter() {
        // Only the presenter's own resources are released; clearing the reference is left to
        // clearState.
        if (this.adPresenter != null) {
            this.adPresenter.release();
        }
    }

    /**
     * Only the per-ad references are reset; the fields that feed the logs are left as they are.
     */
    private void clearState() {
        this.adPresenter = null;
        this.adContent = null;
        this.requestTask = null;
    }

    /**
     * Receives the presenter's events after onSuccess attaches it and translates them into
     * RouterListener calls.
     */
    class ContentListener implements NativeAdManager.NativeAdEventListener {
        @Override
        public void onLoaded(LorlevikNativeAdContent content) {
            // Stored before the app is told, so a renderView call made from inside onLoaded
            // already finds the content.
            NativeAdRouter.this.adContent = content;
            NativeAdRouter.this.listener.onLoaded(content);
        }

        @Override
        public void onError(LorlevikAdError error) {
            // No-fill tracking goes out before the app is notified.
            handleNoFill();
            NativeAdRouter.this.listener.onError(error);
        }

        @Override
        public void onLoadError(LorlevikErrorCode code) {
            // Tracking is stopped before no-fill tracking is sent. The failure is reported through
            // onRenderError with the given code and the DOWNLOAD_FAILED message.
            if (NativeAdRouter.this.adPresenter != null) {
                NativeAdRouter.this.adPresenter.stopTracking();
            }
            handleNoFill();
            NativeAdRouter.this.listener.onRenderError(new LorlevikAdError(code, ErrorMessage.DOWNLOAD_FAILED.getMessage()));
        }

        @Override
        public void onMainImageLoaded() {
            // Tracking starts only on this callback, not when the ad loads or renders.
            if (NativeAdRouter.this.adPresenter != null) {
                NativeAdRouter.this.adPresenter.startTracking();
            }
        }

        @Override
        public void onClicked() {
            NativeAdRouter.this.listener.onStarted();
        }

        @Override
        public void onLeftApp() {
            NativeAdRouter.this.listener.onCompleted();
        }
    }

    class RequestCallback implements AdRequestTask.Listener {
        @Override
        public void onSuccess(HttpResponse response, AdRequestTask.AdInfo adInfo) {
            // Two outcomes end without an ad: a null presenter is reported as NO_ADS, and a
            // JSONException is reported as WRONG_CONFIGURATION after a FAILED_MAKE_AD_CONFIG log.
            // Both send no-fill tracking first.
            try {
                // advertisingInfo and noFillTracker are assigned before the presenter is built, so a
                // null presenter or a JSONException below can still send no-fill tracking and log
                // with the response info.
                NativeAdRouter.this.advertisingInfo = adInfo.getAdInfo();
                NativeAdRouter.this.noFillTracker = new AdSpec(response.getBody());
                NativeAdRouter.this.adPresenter = NativeAdRouter.this.presenterFactory.createAd(
                        response.getBody(), NativeAdRouter.this, NativeAdRouter.this.deviceInfo);
                if (NativeAdRouter.this.adPresenter == null) {
                    handleNoFill();
                    NativeAdRouter.this.listener.onError(
                            new LorlevikAdError(LorlevikErrorCode.NO_ADS, ErrorMessage.NO_ADS.getMessage()));
                    return;
                }
            } catch (JSONException e) {
                handleNoFill();
                onBuilt(new NativeRequest(NativeRequest.NativeEvent.FAILED_MAKE_AD_CONFIG)
                        .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .withStackTrace(Log.getStackTraceString(e)));
                NativeAdRouter.this.listener.onError(
                        new LorlevikAdError(LorlevikErrorCode.WRONG_CONFIGURATION, ErrorMessage.INTERNAL_ERROR.getMessage()));
                return;
            }

            // adConfig is set before the REQUEST_LORLEVIK log so that log carries the ad info. The
            // content listener is attached only after that.
            NativeAdRouter.this.adConfig = NativeAdRouter.this.adPresenter.getAdData();
            // The REQUEST_LORLEVIK log is dispatched only when a presenter exists.
            onBuilt(new NativeRequest(NativeRequest.NativeEvent.REQUEST_LORLEVIK));
            NativeAdRouter.this.adPresenter.setListener(contentListener);
        }

        @Override
        public void onFailure(@Nullable HttpResponse response, Exception exception, AdRequestTask.AdInfo adInfo) {
            // The advertising info is stored before the FAILED_REQUEST log so that the log carries
            // it.
            NativeAdRouter.this.advertisingInfo = adInfo.getAdInfo();
            final LorlevikErrorCode errorCode =  ErrorMapper.toErrorCode(response, exception);
            String errorMessage = ErrorMapper.toErrorMessage(errorCode);
            onBuilt(new NativeRequest(NativeRequest.NativeEvent.FAILED_REQUEST)
                    .withErrorCode(errorCode)
                    .withStackTrace(Log.getStackTraceString(exception)));
            // The response body is read only when the mapper gave no message. Example: a body of
            // {"messages":"x"} gives the message "x", while a body that is not JSON or lacks the
            // key gives INTERNAL_ERROR. With no response and no mapped message, the error message
            // stays null.
            if (response != null && errorMessage == null) {
                try {
                    errorMessage = new JSONObject(response.getBody()).getString("messages");
                } catch (JSONException e) {
                    errorMessage = ErrorMessage.INTERNAL_ERROR.getMessage();
                }
            }
            NativeAdRouter.this.listener.onError(new LorlevikAdError(errorCode, errorMessage));
        }
    }
}
