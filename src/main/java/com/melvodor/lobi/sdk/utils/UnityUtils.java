package com.melvodor.lobi.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melvodor.lobi.sdk.LobiCore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Unity side of the SDK: setup from the Unity activity, the replies sent to Unity and the way
 * back to the Unity activity. A reply is one JSON string: {"callbackId", "code", "body"}.
 */
public class UnityUtils {

    /** Sets LobiCore up from the Unity activity (it signs a user in the first time). */
    public static void checkSetup() {
        LobiCore.setup(UnityPlayer.currentActivity);
    }

    public static String errorMessage(String callbackId, int code, JSONObject body) {
        return message(callbackId, code, body);
    }

    public static String defaultSuccessMessage(String callbackId, int code) {
        return message(callbackId, code, null);
    }

    public static String successMessage(String callbackId, int code, JSONObject body) {
        return message(callbackId, code, body);
    }

    private static String message(String callbackId, int code, JSONObject body) {
        try {
            return new JSONObject().put("callbackId", callbackId).put("code", code)
                    .put("body", body == null ? JSONObject.NULL : body).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void unitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    /** Brings the Unity activity back to the front, over the SDK's screens. */
    public static void startUnityPlayerActivity() {
        Activity unity = UnityPlayer.currentActivity;
        if (unity == null) {
            return;
        }
        // The app context: an app link may come before LobiCore is set up.
        Context context = unity.getApplicationContext();
        Intent intent = new Intent(context, unity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
