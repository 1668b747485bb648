package com.dorlero.android.unity.plugins;

/**
 * Implemented on the Unity side (an AndroidJavaProxy). The plug-in calls it on the UI thread; an
 * error code is LorlevikErrorCode.getCode() as text.
 */
public interface LorlevikRewardedVideoUnityListener {
    void OnDidLoadHandler(String groupId, String unitId);

    void OnDidFailToLoadHandler(String groupId, String unitId, String errorCode);

    void OnDidOpenHandler(String groupId, String unitId);

    void OnDidFailToPlayHandler(String groupId, String unitId, String errorCode);

    void OnShouldRewardHandler(String groupId, String unitId);

    void OnDidCloseHandler(String groupId, String unitId);
}
