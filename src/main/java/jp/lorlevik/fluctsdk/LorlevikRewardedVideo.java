package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.log.DeviceInfo;
import jp.lorlevik.fluctsdk.log.LogEventDispatcher;
import jp.lorlevik.fluctsdk.nativead.RewardedVideoController;

/**
 * The rewarded video of one ad unit (group id and unit id), one instance per unit in the process.
 * Call it on the UI thread; isAdLoaded may be asked from any thread.
 */
public class LorlevikRewardedVideo {
    /** The callbacks of one unit, each with its group id and unit id. */
    public interface Listener extends RewardedVideoController.RewardedVideoListener {
    }

    private static final Map<String, LorlevikRewardedVideo> INSTANCES = new HashMap<>();

    private final RewardedVideoController controller;

    private LorlevikRewardedVideo(RewardedVideoController controller) {
        this.controller = controller;
    }

    /** The unit's instance, made on first use; the activity is the one the ads are shown over. */
    public static synchronized LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity) {
        LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings();
        RewardedVideoController.checkSettings(settings);
        String key = groupId + "/" + unitId;
        LorlevikRewardedVideo instance = INSTANCES.get(key);
        if (instance == null) {
            Context context = activity.getApplicationContext();
            instance = new LorlevikRewardedVideo(new RewardedVideoController(groupId, unitId, settings,
                    new DeviceInfo(context), LogEventDispatcher.getInstance(context)));
            INSTANCES.put(key, instance);
        }
        instance.controller.attach(activity);
        return instance;
    }

    public void setListener(@Nullable Listener listener) {
        controller.setListener(listener);
    }

    public void loadAd(@Nullable LorlevikAdRequestTargeting targeting) {
        controller.load(targeting);
    }

    public void show() {
        controller.play();
    }

    public boolean isAdLoaded() {
        return controller.isAdapterReady();
    }
}
