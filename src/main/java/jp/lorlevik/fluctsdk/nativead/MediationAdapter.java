/*
 * Wraps one network's rewarded-video custom event, which is created by reflection from an
 * AdnetworkConfig, and relays the event's callbacks to a MediationListener. A LoadState field
 * filters those callbacks. load moves the adapter to LOADING. onLoaded, onFailedToLoad or, for the
 * listed networks, a 30-second timeout then moves it out of LOADING, and only the first of these
 * reaches the listener. show acts only in LOADED and switches to PLAY. Playback callbacks are
 * forwarded only while the state is PLAY.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

public class MediationAdapter implements LorlevikRewardedVideoCustomEvent.Listener {

    interface MediationListener {
        void onLoaded(MediationAdapter adapter);

        void onFailedToLoad(MediationAdapter adapter, LorlevikErrorCode errorCode,
                            @Nullable String details);

        void onReward(MediationAdapter adapter);

        void onFailedToPlay(MediationAdapter adapter, LorlevikErrorCode errorCode,
                            String details);

        void onOpened(MediationAdapter adapter);

        void onStarted(MediationAdapter adapter);

        void onClosed(MediationAdapter adapter);

        void onClicked(MediationAdapter adapter);
    }

    private final LorlevikRewardedVideoCustomEvent customEvent;
    private final MediationListener listener;
    private final AdnetworkConfig config;
    /**
     * Runs the timeout task. The short constructor uses new Handler(), which binds to the Looper
     * of the constructing thread, so that thread must have a Looper.
     */
    private final Handler handler;

    // Networks whose loading is guarded by a lorlevik-side timeout
    private static final Collection<String> noTimeoutNetworks = Collections.unmodifiableList(
            Arrays.asList(new String[]{LorlevikRewardedVideoSettings.Adnetwork.MAIO.getClassName(),
                    LorlevikRewardedVideoSettings.Adnetwork.UNITY_ADS.getClassName(),
                    LorlevikRewardedVideoSettings.Adnetwork.AD_CORSA.getClassName()}));

    /**
     * Transitions in this class: load sets LOADING from any state, onLoaded sets LOADED, a failure
     * or the timeout sets NOT_LOADED, and show sets PLAY.
     */
    private LoadState state;
    /**
     * Replaced on each startTimeout. The load callbacks cancel only the task held here.
     */
    private TimeoutTask timeoutTask;

    MediationAdapter(AdnetworkConfig config, Activity activity, Boolean isTestMode,
                     Boolean mustTransferLocation, MediationListener listener,
                     LorlevikAdRequestTargeting adRequestTargeting)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {
        this(config, activity, isTestMode, mustTransferLocation, listener, adRequestTargeting,
                new Handler(), LoadState.NOT_LOADED);
    }

    /**
     * Lets callers inject the handler and the starting state. The custom event is created first
     * with this adapter as its listener. Any reflection failure propagates to the caller, and no
     * adapter is built.
     */
    MediationAdapter(AdnetworkConfig config, Activity activity, Boolean isTestMode,
                     Boolean mustTransferLocation, MediationListener listener,
                     LorlevikAdRequestTargeting adRequestTargeting,
                     Handler handler, LoadState state)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            InstantiationException, IllegalAccessException {

        this.customEvent = createCustomEvent(config, activity, isTestMode,
                mustTransferLocation, this, adRequestTargeting);
        this.config = config;
        this.listener = listener;
        this.handler = handler;
        this.state = state;
    }

    /**
     * The class needs a public constructor taking exactly (Map, Activity, Boolean, Boolean,
     * Listener, LorlevikAdRequestTargeting), or NoSuchMethodException is thrown. An exception
     * thrown inside that constructor arrives wrapped in InvocationTargetException.
     */
    static LorlevikRewardedVideoCustomEvent createCustomEvent(AdnetworkConfig config,
                                                           Activity activity, Boolean isTestMode,
                                                           Boolean mustTransferLocation,
                                                           LorlevikRewardedVideoCustomEvent.Listener listener,
                                                           LorlevikAdRequestTargeting adRequestTargeting)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // A class name "Foo" resolves to jp.lorlevik.mediation.Foo. A missing class throws
        // ClassNotFoundException. A class that does not extend LorlevikRewardedVideoCustomEvent makes
        // asSubclass throw ClassCastException.
        Class<? extends LorlevikRewardedVideoCustomEvent> eventClass =
                Class.forName("jp.lorlevik.mediation." + config.getClassName())
                        .asSubclass(LorlevikRewardedVideoCustomEvent.class);

        return eventClass
                .getConstructor(Map.class, Activity.class, Boolean.class,
                        Boolean.class, LorlevikRewardedVideoCustomEvent.Listener.class,
                        LorlevikAdRequestTargeting.class)
                .newInstance(config.getData(), activity, isTestMode,
                        mustTransferLocation, listener, adRequestTargeting);
    }

    /**
     * The timeout is armed and the state is set to LOADING before customEvent.load. This order
     * means a callback fired synchronously from inside load still sees LOADING and is accepted.
     */
    void load(Activity activity) {

        if (isNoTimeoutNetwork()) {
            startTimeout();
        }
        this.state = LoadState.LOADING;
        customEvent.load(config.getData(), activity);
    }

    private Boolean isNoTimeoutNetwork() {
        return noTimeoutNetworks.contains(config.getClassName());
    }

    private void startTimeout() {
        timeoutTask = new TimeoutTask();
        // 30000 ms is 30 seconds. If no load callback cancels the task first, TimeoutTask runs on
        // the handler's thread.
        handler.postDelayed(timeoutTask, 30000L);
    }

    void show(Activity activity) {
        // Ignored unless the ad is LOADED, so a call made before loading, or a second show, does
        // nothing.
        if (this.state == LoadState.LOADED) {
            this.state = LoadState.PLAY;
            customEvent.show(activity);
        }
    }

    /**
     * Asks the custom event for its own status instead of reading the state field, so the two can
     * disagree.
     */
    boolean isLoaded() {
        return customEvent.loadStatus() == LorlevikRewardedVideoCustomEvent.AdnetworkStatus.LOADED;
    }

    public String getAdnetworkName() {
        return customEvent.getName();
    }

    public String getSdkVersion() {
        return customEvent.getSdkVersion();
    }

    AdnetworkConfig getConfig() {
        return config;
    }

    @UiThread
    @Override
    public void onShouledReward(LorlevikRewardedVideoCustomEvent event) {
        listener.onReward(this);
    }

    @UiThread
    @Override
    public void onFailedToLoad(LorlevikRewardedVideoCustomEvent event, LorlevikErrorCode errorCode,
                               @Nullable String details) {
        if (isNoTimeoutNetwork()) {
            handler.removeCallbacks(timeoutTask);
        }
        // The LOADING guard drops a result that arrives after the timeout has already reported
        // failure, and it also drops a repeated callback.
        if (this.state == LoadState.LOADING) {
            this.state = LoadState.NOT_LOADED;
            listener.onFailedToLoad(this, errorCode, details);
        }
    }

    @UiThread
    @Override
    public void onLoaded(LorlevikRewardedVideoCustomEvent event) {
        if (isNoTimeoutNetwork()) {
            handler.removeCallbacks(timeoutTask);
        }
        if (this.state == LoadState.LOADING) {
            this.state = LoadState.LOADED;
            listener.onLoaded(this);
        }
    }

    @UiThread
    @Override
    public void onOpened(LorlevikRewardedVideoCustomEvent event) {
        // onStarted, onClosed, onFailedToPlay and onClicked below follow the same rule: a playback
        // callback reaches the listener only after show has set PLAY.
        if (this.state == LoadState.PLAY) {
            listener.onOpened(this);
        }
    }

    @UiThread
    @Override
    public void onStarted(LorlevikRewardedVideoCustomEvent event) {
        if (this.state == LoadState.PLAY) {
            listener.onStarted(this);
        }
    }

    @UiThread
    @Override
    public void onClosed(LorlevikRewardedVideoCustomEvent event) {
        if (this.state == LoadState.PLAY) {
            listener.onClosed(this);
        }
    }

    @UiThread
    @Override
    public void onFailedToPlay(LorlevikRewardedVideoCustomEvent event, LorlevikErrorCode errorCode,
                               String details) {
        if (this.state == LoadState.PLAY) {
            listener.onFailedToPlay(this, errorCode, details);
        }
    }

    @UiThread
    @Override
    public void onClicked(LorlevikRewardedVideoCustomEvent event) {
        if (this.state == LoadState.PLAY) {
            listener.onClicked(this);
        }
    }

    class TimeoutTask implements Runnable {

        @Override
        public void run() {
            // Fails the load only if no load callback has moved the state out of LOADING. The
            // details string is the enum constant's name, as produced by toString.
            if (MediationAdapter.this.state == LoadState.LOADING) {
                MediationAdapter.this.state = LoadState.NOT_LOADED;
                MediationAdapter.this.listener.onFailedToLoad(
                        MediationAdapter.this,
                        LorlevikErrorCode.CONNECTION_TIMEOUT,
                        AdapterError.LORLEVIK_TIMEOUT.toString());
            }
        }
    }

    enum LoadState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY
    }

    enum AdapterError {
        LORLEVIK_TIMEOUT
    }
}
