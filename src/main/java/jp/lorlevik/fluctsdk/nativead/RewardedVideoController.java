/*
 * Runs one rewarded video ad unit through the ad request, a mediation waterfall and playback, and
 * reports each step to a RewardedVideoListener and a LogEventDispatcher. load() sends an ad
 * request on the AsyncTask thread pool. On success the response body is parsed into network
 * configurations, which become MediationAdapter instances sorted by priority and are loaded one at
 * a time until one reports onLoaded or all have failed. The State field and adapterIndex gate
 * every adapter callback, so callbacks from any adapter other than the current one, or in the
 * wrong phase, are dropped. Callers attach an Activity and set a listener before load(), and call
 * play() after onLoaded; a static settings hash keeps one settings object per process unless debug
 * flags are on.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.log.DeviceInfo;
import jp.lorlevik.fluctsdk.log.LogEvent;
import jp.lorlevik.fluctsdk.log.LogEventDispatcher;
import jp.lorlevik.fluctsdk.log.RewardedVideoRequest;
import jp.lorlevik.fluctsdk.media.AdRequestTask;
import jp.lorlevik.fluctsdk.media.HttpResponse;
import jp.lorlevik.fluctsdk.media.RewardVideoAdRequestFactory;
import jp.lorlevik.fluctsdk.media.TrackingSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller passes itself as the MediationListener of every adapter it builds, so all adapter
 * callbacks arrive here and are filtered against the current adapter.
 */
public class RewardedVideoController implements MediationAdapter.MediationListener {
    /**
     * Callbacks to the app. Each one carries the group and unit ids this controller was built
     * with, so a listener shared by several controllers can tell them apart.
     */
    public interface RewardedVideoListener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onOpened(String groupId, String unitId);

        void onStarted(String groupId, String unitId);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onShouldReward(String groupId, String unitId);

        void onClosed(String groupId, String unitId);
    }

    /**
     * Hash of the first settings accepted by checkSettings in this process, or null before that.
     * Setting it back to null lets the next checkSettings call store a new hash.
     */
    @Nullable
    @VisibleForTesting
    public static Integer settingsHash = null;

    /**
     * Normal path is NOT_LOADED, then LOADING for the request and each adapter load, LOADED after
     * onLoaded, PLAY after onStarted, and NOT_LOADED again after onClosed. Request, configuration,
     * waterfall and playback failures also return it to NOT_LOADED, the only state in which load()
     * acts.
     */
    enum State {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY,
    }

    private final String groupId;
    private final String unitId;
    private final LorlevikRewardedVideoSettings settings;
    private final DeviceInfo requestInfo;
    private final LogEventDispatcher eventReporter;

    private State state;

    /**
     * Held weakly so the controller does not keep the Activity alive. get() may later return null,
     * which play() and loadAdapterAt report as ILLEGAL_STATE. Stays null until attach() is called.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Application context of the attached Activity, used to build the ad request.
     */
    private Context context;
    @Nullable
    private RewardedVideoListener listener;
    @Nullable
    private AdvertisingInfo advertisingInfo;
    @Nullable
    private LorlevikAdRequestTargeting targeting;

    // The following fields become non-null after load() call
    @Nullable
    private List<MediationAdapter> adapters;
    /**
     * Position in adapters of the adapter being loaded or shown. It is -1 until a configuration
     * yields adapters and is reset to 0 for each new waterfall.
     */
    private int adapterIndex;

    public RewardedVideoController(String groupId,
                                   String unitId,
                                   LorlevikRewardedVideoSettings settings,
                                   DeviceInfo requestInfo,
                                   LogEventDispatcher eventReporter) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.settings = settings;
        this.requestInfo = requestInfo;
        this.eventReporter = eventReporter;

        this.adapterIndex = -1;
        this.state = State.NOT_LOADED;
    }

    /**
     * 1つのプロセス内においては、1つの LorlevikRewardedVideoSettings しか持つことができない。
     */
    public static void checkSettings(@NonNull LorlevikRewardedVideoSettings settings) {
        verifySettingsHash(settings);
        storeSettingsHash(settings);
    }

    private static void verifySettingsHash(@NonNull LorlevikRewardedVideoSettings settings) {
        // When DebugFlags.enabled is set the check is skipped and differing settings are accepted,
        // yet storeSettingsHash still keeps the first hash.
        boolean immutable = !DebugFlags.enabled
                && settingsHash != null;
        if (!immutable) {
            return;
        }

        // Unboxing cannot fail here, since the early return covers a null settingsHash.
        final int lastHash = settingsHash;
        final int currentHash = settings.hashCode();
        if (lastHash != currentHash) {
            throw new IllegalArgumentException(
                    String.format(
                            Locale.ROOT,
                            "Different settings are not allowed."
                                    + " Expected hashCode is %d, Actual is %d.",
                            settingsHash, currentHash
                    )
            );
        }
    }

    private static void storeSettingsHash(@NonNull LorlevikRewardedVideoSettings settings) {
        // Only the first hash is kept; later calls never overwrite it.
        if (settingsHash == null) {
            settingsHash = settings.hashCode();
        }
    }

    /**
     * Acts only in NOT_LOADED, so calls during a load, after a load has succeeded, or during
     * playback do nothing. attach() must come first, because the request uses the application
     * context and adapters use the Activity. Any exception is logged as a CRASH event and
     * rethrown.
     */
    public void load(@Nullable LorlevikAdRequestTargeting targeting) {
        try {
            if (state == State.NOT_LOADED) {
                this.targeting = targeting;

                AdRequestTask request = new RewardVideoAdRequestFactory()
                        .createRequest(context, new AdUnit(groupId, unitId), this.targeting);
                request.setListener(new AdRequestTask.Listener() {
                    @Override
                    public void onSuccess(HttpResponse httpResponse, AdRequestTask.AdInfo response) {
                        try {
                            // Reset before parsing so that, if handleAdResponse stops on a bad
                            // configuration, load() can run again. On the normal path
                            // loadAdapterAt sets LOADING once more.
                            state = State.NOT_LOADED;
                            // Stored before any event is built so that parse and configuration
                            // errors also carry the advertising info.
                            advertisingInfo = response.getAdInfo();
                            handleAdResponse(httpResponse);
                        } catch (Exception e) {
                            logCrash(e);
                            throw e;
                        }
                    }

                    @Override
                    public void onFailure(@Nullable HttpResponse httpResponse, Exception e,
                                          AdRequestTask.AdInfo response) {
                        state = State.NOT_LOADED;
                        advertisingInfo = response.getAdInfo();

                        // NO_ADS is logged as NO_CONTENT and every other code as FAILED_REQUEST.
                        // The listener receives the mapped code itself.
                        LorlevikErrorCode errorCode = ErrorMapper.toErrorCode(httpResponse, e);
                        RewardedVideoRequest.RewardedEvent eventType =
                                (errorCode == LorlevikErrorCode.NO_ADS)
                                        ? RewardedVideoRequest.RewardedEvent.NO_CONTENT
                                        : RewardedVideoRequest.RewardedEvent.FAILED_REQUEST;

                        LogEvent logEvent = newRequest(eventType)
                                .withErrorCode(errorCode)
                                .build();
                        eventReporter.dispatch(logEvent);
                        RewardedVideoController.this.logEvent(logEvent);

                        if (listener != null) {
                            listener.onFailedToLoad(groupId, unitId, errorCode);
                        }
                    }
                });
                // Set before the task starts so that a second load() while the request is in
                // flight is ignored.
                state = State.LOADING;
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    public void play() {
        try {
            // Until a configuration has produced adapters and one of them has loaded there is
            // nothing to show, so the listener gets NOT_READY.
            if (adapters == null || state != State.LOADED) {
                if (listener != null) {
                    listener.onFailedToPlay(groupId, unitId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }

            // The Activity may have been collected since attach(); the listener then gets
            // ILLEGAL_STATE.
            Activity activity = activityRef.get();
            if (activity == null) {
                if (listener != null) {
                    listener.onFailedToPlay(groupId, unitId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }

            // adapterIndex points at the adapter that reported onLoaded. state stays LOADED here
            // until that adapter calls onStarted, which moves it to PLAY.
            MediationAdapter adapter = adapters.get(adapterIndex);
            adapter.show(activity);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Turns the response body into a waterfall and starts it. Each of the three early exits logs
     * its event and reports WRONG_CONFIGURATION, leaving state at NOT_LOADED as set by onSuccess.
     */
    private void handleAdResponse(HttpResponse httpResponse) {
        CreativeParser parser = new CreativeParser(settings);
        // Each creative error is logged as CREATIVE_PARSE_ERROR with the offending JSON. It does
        // not by itself fail the load.
        parser.setErrorListener(new CreativeParser.ParseErrorListener() {
            @Override
            public void onCreativeError(@Nullable JSONObject jsonObject, Exception e) {
                LogEvent logCreativeParseError = newRequest(RewardedVideoRequest.RewardedEvent.CREATIVE_PARSE_ERROR)
                        .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setFromJson(jsonObject)
                        .withStackTrace(Log.getStackTraceString(e))
                        .build();
                eventReporter.dispatch(logCreativeParseError);
                logEvent(logCreativeParseError);
            }
        });

        ParseResult parseResult;
        try {
            // A JSONException here means the body as a whole could not be parsed, logged as
            // FAILED_MAKE_AD_CONFIG.
            parseResult = parser.parse(httpResponse.getBody());
        } catch (JSONException e) {
            LogEvent logCreativeParseError = newRequest(RewardedVideoRequest.RewardedEvent.FAILED_MAKE_AD_CONFIG)
                    .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .withStackTrace(Log.getStackTraceString(e))
                    .build();
            eventReporter.dispatch(logCreativeParseError);
            logEvent(logCreativeParseError);

            if (listener != null) {
                listener.onFailedToLoad(
                        groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        if (0 == parseResult.getCreatives().size()) {
            // configuration exists, but no creatives items.
            LogEvent logAdConfig = newRequest(RewardedVideoRequest.RewardedEvent.FAILED_MAKE_AD_CONFIG)
                    .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            eventReporter.dispatch(logAdConfig);
            logEvent(logAdConfig);

            if (listener != null) {
                listener.onFailedToLoad(
                        groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // Replaces any earlier waterfall. The list is empty when every configuration failed to
        // build an adapter.
        adapters = createAdapters(parseResult);
        if (0 == adapters.size()) {
            LogEvent logAdapter = newRequest(RewardedVideoRequest.RewardedEvent.FAILED_MAKE_ADAPTERS)
                    .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            eventReporter.dispatch(logAdapter);
            logEvent(logAdapter);

            if (listener != null) {
                listener.onFailedToLoad(
                        groupId, unitId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // The waterfall starts at the lowest priority value. REQUEST_LORLEVIK is dispatched before
        // the first adapter load.
        adapterIndex = 0;
        LogEvent logRequest = newRequest(RewardedVideoRequest.RewardedEvent.REQUEST_LORLEVIK).build();
        eventReporter.dispatch(logRequest);
        logEvent(logRequest);
        loadAdapterAt(adapters, adapterIndex);
    }

    @VisibleForTesting
    List<MediationAdapter> createAdapters(ParseResult parseResult) {
        List<MediationAdapter> adapters = new ArrayList<>();
        for (AdnetworkConfig creative : parseResult.getCreatives()) {
            try {
                MediationAdapter adapter = new MediationAdapter(
                        creative,
                        activityRef.get(),
                        parseResult.isIgnoreLocalSettings() ? false : settings.isTestMode(),
                        parseResult.isIgnoreLocalSettings() ? false : settings.isDebugMode(),
                        this,
                        targeting);
                adapters.add(adapter);
            } catch (Throwable e) {
                // Unwrapping means the logged type, error code and stack trace are those of the
                // underlying exception, not of the wrapper.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException) e).getTargetException();
                }
                LogEvent logErrorCustomEventParse;
                // A parse exception carries its own error code; any other throwable is logged as
                // WRONG_CONFIGURATION.
                if (e instanceof LorlevikRewardedVideoCustomEvent.AdnetworkCreativeParseException) {
                    LorlevikRewardedVideoCustomEvent.AdnetworkCreativeParseException cause = (LorlevikRewardedVideoCustomEvent.AdnetworkCreativeParseException) e;
                    logErrorCustomEventParse = newRequest(RewardedVideoRequest.RewardedEvent.CREATIVE_PARSE_ERROR)
                            .withErrorCode(cause.errorCode)
                            .setVendorInfo(creative)
                            .withStackTrace(Log.getStackTraceString(e))
                            .build();
                } else {
                    logErrorCustomEventParse = newRequest(RewardedVideoRequest.RewardedEvent.CREATIVE_PARSE_ERROR)
                            .withErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setVendorInfo(creative)
                            .withStackTrace(Log.getStackTraceString(e))
                            .build();
                }
                this.eventReporter.dispatch(logErrorCustomEventParse);
                logEvent(logErrorCustomEventParse);
            }
        }

        // Sort by ascending order of `Priority`.
        Collections.sort(adapters, new Comparator<MediationAdapter>() {
            @Override
            public int compare(MediationAdapter adapter1, MediationAdapter adapter2) {
                // Lower priority values load first, e.g. priority 1 is tried before priority 5.
                // Equal priorities keep the configuration's order, as the sort is stable.
                return Integer.compare(adapter1.getConfig().getPriority(), adapter2.getConfig().getPriority());
            }
        });
        return adapters;
    }

    @VisibleForTesting
    void loadAdapterAt(List<MediationAdapter> adapters, int adapterIndex) {
        MediationAdapter adapter = adapters.get(adapterIndex);
        Activity activity = activityRef.get();
        if (adapter == null || activity == null) {
            if (listener != null) {
                listener.onFailedToLoad(groupId, unitId,
                        LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }

        // State must be LOADING before adapter.load(). Otherwise an adapter that reports onLoaded
        // or onFailedToLoad synchronously would fail the state check and be ignored.
        state = State.LOADING;
        adapter.load(activity);

        // REQUEST_ADNW is built after load() returns, so an adapter that answers synchronously has
        // its READY or FAILED_READY event dispatched before this one.
        LogEvent logAdapter = newRequest(RewardedVideoRequest.RewardedEvent.REQUEST_ADNW)
                .setVendorInfo(adapter.getConfig())
                .setAdnwInfo(adapter)
                .build();
        eventReporter.dispatch(logAdapter);
        logEvent(logAdapter);
    }

    /**
     * Event builder shared by every event, carrying the ad unit, device info, settings and the
     * latest advertising info, which is null before the first request result.
     */
    private RewardedVideoRequest newRequest(RewardedVideoRequest.RewardedEvent eventType) {
        final RewardedVideoRequest builder = new RewardedVideoRequest(eventType)
                        .withAdUnit(new AdUnit(groupId, unitId))
                        .withDeviceInfo(requestInfo)
                        .setSettings(settings)
                        .withAdvertisingInfo(advertisingInfo);

        // Targeting is added only when load() received one.
        if (targeting != null) {
            builder.withTargeting(targeting);
        }

        return builder;
    }

    /**
     * Writes to logcat only when debug mode is on. Callers dispatch the event to eventReporter
     * separately.
     */
    private void logEvent(LogEvent logEvent) {
        if (isDebugMode()) {
            Log.d("[LorlevikSDK]", logEvent.describe());
        }
    }

    public boolean isTestMode() {
        return settings.isTestMode();
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    /**
     * Asks the current adapter directly, without checking state. Returns false before any
     * configuration has produced adapters.
     */
    public boolean isAdapterReady() {
        try {
            if (adapters == null) {
                return false;
            }
            return adapters.get(adapterIndex).isLoaded();
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onLoaded(MediationAdapter adapter) {
        try {
            // Only the current adapter during LOADING can complete the load; a late answer from an
            // adapter the waterfall has already passed is ignored.
            if (state != State.LOADING) {
                return;
            }
            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            state = State.LOADED;
            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.READY)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);

            if (listener != null) {
                listener.onLoaded(groupId, unitId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onFailedToLoad(MediationAdapter adapter, LorlevikErrorCode errorCode, @Nullable String message) {
        try {
            if (state != State.LOADING) {
                return;
            }
            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.FAILED_READY)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .withErrorCode(errorCode)
                    .withAdnwErrorCode(message)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);

            // True when the failing adapter is the last one. Example with three adapters: failures
            // at index 0 and 1 move on to 1 and 2. A failure at 2 meets 2 <= 2, so NOFILL is
            // logged and the listener gets NO_ADS, after one FAILED_READY per adapter.
            if ((adapters.size() - 1) <= adapterIndex) {
                state = State.NOT_LOADED;

                LogEvent logNoFill = newRequest(RewardedVideoRequest.RewardedEvent.NOFILL)
                        .setVendorInfo(adapter.getConfig())
                        .setAdnwInfo(adapter)
                        .withErrorCode(errorCode)
                        .withAdnwErrorCode(message)
                        .build();
                eventReporter.dispatch(logNoFill);
                logEvent(logNoFill);

                if (listener != null) {
                    listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.NO_ADS);
                }
            } else {
                // loadAdapterAt sets LOADING again before the next adapter's load, so its
                // callbacks pass the state check.
                adapterIndex++;
                loadAdapterAt(adapters, adapterIndex);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onReward(MediationAdapter adapter) {
        try {
            // Rewards count only during playback. The reward is logged as COMPLETE before the
            // listener is told.
            if (state != State.PLAY) {
                return;
            }
            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.COMPLETE)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);

            if (listener != null) {
                listener.onShouldReward(groupId, unitId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onOpened(MediationAdapter adapter) {
        // Opened is only relayed before playback starts. Once onStarted moves state to PLAY, a
        // further opened callback is ignored.
        if (state != State.LOADED) {
            return;
        }
        if (adapter != adapters.get(adapterIndex)) {
            return;
        }
        if (listener != null) {
            listener.onOpened(groupId, unitId);
        }
    }

    @Override
    public void onStarted(MediationAdapter adapter) {
        try {
            // Leaving LOADED here means a second start callback is ignored, so the impression URL
            // is tracked once per playback.
            if (state != State.LOADED) {
                return;
            }
            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            state = State.PLAY;

            // The impression is tracked when playback starts, not when play() is called.
            new TrackingSender().track(adapter.getConfig().getImpressionUrl());

            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.START)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);

            if (listener != null) {
                listener.onStarted(groupId, unitId);
            }
        } catch (Exception e) {
            // Here, and in onFailedToPlay and onClicked, the exception is logged but not rethrown,
            // unlike the other callbacks.
            logCrash(e);
        }
    }

    @Override
    public void onFailedToPlay(MediationAdapter adapter, LorlevikErrorCode errorCode, String message) {
        try {
            // A play failure is accepted both before and during playback. Moving to NOT_LOADED
            // makes play() answer NOT_READY and lets load() send a new request.
            if (state != State.LOADED && state != State.PLAY) {
                return;
            }
            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            state = State.NOT_LOADED;
            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.FAILED_PLAY)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .withErrorCode(errorCode)
                    .withAdnwErrorCode(message)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);

            if (listener != null) {
                listener.onFailedToPlay(groupId, unitId, errorCode);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    @Override
    public void onClosed(MediationAdapter adapter) {
        try {
            if (state != State.PLAY) {
                return;
            }
            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            // Back to NOT_LOADED, so the next load() sends a new request and replaces the adapter
            // list.
            state = State.NOT_LOADED;

            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.CLOSE)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);

            if (listener != null) {
                listener.onClosed(groupId, unitId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onClicked(MediationAdapter adapter) {
        try {
            if (state != State.PLAY) {
                return;
            }

            if (adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.CLICK)
                    .setVendorInfo(adapter.getConfig())
                    .setAdnwInfo(adapter)
                    .build();
            eventReporter.dispatch(log);
            logEvent(log);
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * Dispatches a CRASH event with the stack trace. Most callers rethrow afterwards.
     */
    private void logCrash(Exception e) {
        LogEvent log = newRequest(RewardedVideoRequest.RewardedEvent.CRASH)
                .withStackTrace(Log.getStackTraceString(e))
                .build();
        eventReporter.dispatch(log);
        logEvent(log);
    }

    /**
     * May be null or replaced at any time; every callback checks for null before calling it.
     */
    public void setListener(RewardedVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before load(). A later call changes the Activity that play() and later
     * adapter loads use; adapters already built keep whatever Activity they got when
     * createAdapters ran.
     */
    public void attach(Activity activity) {
        setActivityRef(new WeakReference<Activity>(activity));
        context = activity.getApplicationContext();
    }

    @VisibleForTesting
    void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }
}
