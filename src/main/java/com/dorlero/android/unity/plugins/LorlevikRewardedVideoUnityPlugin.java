/*
 * Connects a Unity script to a LorlevikRewardedVideo ad. The constructor sets the SDK config
 * option for the Unity environment. Then, on the UI thread, it stores the Unity listener, gets the
 * video instance for the group and unit, and registers this object as the instance's listener.
 * loadAd and show also run their work on the UI thread. runOnUiThread either runs a task at once
 * on that thread or queues it in order, so work requested after construction sees rv assigned.
 * Each SDK callback posts again to the UI thread and passes the event to the matching Unity
 * handler.
 */
package com.dorlero.android.unity.plugins;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import jp.lorlevik.fluctsdk.ConfigOption;
import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;

public class LorlevikRewardedVideoUnityPlugin implements LorlevikRewardedVideo.Listener {

    /**
     * Assigned in the same runnable just before setListener, so no SDK callback can reach this
     * object before it is set.
     */
    private LorlevikRewardedVideoUnityListener listener;
    /**
     * volatile because the constructor's runnable writes it on the UI thread while isAdLoaded
     * reads it on other threads.
     */
    private volatile LorlevikRewardedVideo rv;

    public LorlevikRewardedVideoUnityPlugin(final String groupId, final String unitId, final String envVersion, final String pluginVersion, final LorlevikRewardedVideoUnityListener unityListener) {
        // Runs on the calling thread, so the option is already set when the posted runnable calls
        // getInstance.
        Lorlevik.setConfigOption(new ConfigOption(ConfigOption.Env.UNITY, envVersion, pluginVersion));
        // Inside the anonymous Runnable, this would mean the Runnable, so the plugin is captured
        // here.
        final LorlevikRewardedVideoUnityPlugin plugin = this;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener = unityListener;
                rv = LorlevikRewardedVideo.getInstance(groupId, unitId, UnityPlayer.currentActivity);
                rv.setListener(plugin);
            }
        });
    }

    /**
     * groupId and unitId are not used; the request always goes to the instance chosen in the
     * constructor.
     */
    public void loadAd(final String groupId, final String unitId, final String userId, final int gender, final String birthday, final int age) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
                if (userId != null)
                    targeting.setUserId(userId);

                if (birthday != null) {
                    // SimpleDateFormat is lenient by default, so "2000-13-01" rolls over to
                    // 2001-01-01 instead of failing; a new formatter is made on each call.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        targeting.setBirthday(fmt.parse(birthday));
                    } catch (ParseException e) {
                        //パースに失敗した場合は指定しない
                    }
                }

                // gender is used as an ordinal into LorlevikGender.values(). Values outside
                // 0..length-1 throw ArrayIndexOutOfBoundsException on the UI thread.
                targeting.setGender(LorlevikAdRequestTargeting.LorlevikGender.values()[gender]);
                targeting.setAge(age);
                // rv is set here when loadAd follows the constructor, because this runnable runs
                // after the one that assigned it.
                rv.loadAd(targeting);
            }
        });
    }

    /**
     * The arguments are not used; this shows the instance chosen in the constructor.
     */
    public void show(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rv.show();
            }
        });
    }

    /**
     * Unlike the other calls, this runs on the caller's thread and reads rv directly: false until
     * the constructor's runnable has made it.
     */
    public boolean isAdLoaded(final String groupId, final String unitId) {
        return rv != null && rv.isAdLoaded();
    }

    /**
     * Each callback posts to the UI thread before calling Unity, so handlers run there whatever
     * thread the SDK used.
     */
    @Override
    public void onShouldReward(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.OnShouldRewardHandler(groupId, unitId);
            }
        });
    }

    @Override
    public void onLoaded(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.OnDidLoadHandler(groupId, unitId);
            }
        });
    }

    @Override
    public void onFailedToLoad(final String groupId, final String unitId, final LorlevikErrorCode errorCode) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error code goes through String.valueOf, so Unity gets text rather than the
                // enum.
                listener.OnDidFailToLoadHandler(groupId, unitId, String.valueOf(errorCode.getCode()));
            }
        });
    }

    @Override
    public void onOpened(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.OnDidOpenHandler(groupId, unitId);
            }
        });
    }

    /**
     * Passes nothing on; the Unity listener gets no event when playback starts.
     */
    @Override
    public void onStarted(String groupId, String unitId) {

    }

    @Override
    public void onFailedToPlay(final String groupId, final String unitId, final LorlevikErrorCode errorCode) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error is turned into a string the same way as in onFailedToLoad.
                listener.OnDidFailToPlayHandler(groupId, unitId, String.valueOf(errorCode.getCode()));
            }
        });
    }

    @Override
    public void onClosed(final String groupId, final String unitId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.OnDidCloseHandler(groupId, unitId);
            }
        });
    }
}
