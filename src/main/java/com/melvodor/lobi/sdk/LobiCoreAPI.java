package com.melvodor.lobi.sdk;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The callback of the SDK's public calls, and the check that they run with a signed-in user.
 */
public final class LobiCoreAPI {
    /** The code reported when a call is made with no current user. */
    private static final int CURRENT_USER_NOT_SET = 1;

    private LobiCoreAPI() {}

    public interface APICallback {
        /**
         * code 0 with the server's answer on success; else the HTTP status (-1 when no answer came, 1
         * with no current user) with {"error": [reason, ...]}.
         */
        void onResult(int code, JSONObject response);
    }

    /** Reports the error and returns true when no user is signed in; the caller then stops. */
    public static boolean callbackErrorIfCurrentUserNotSet(APICallback callback) {
        if (AccountDatastore.getCurrentUser() != null) {
            return false;
        }
        callback.onResult(CURRENT_USER_NOT_SET, errorResponse("current user is not set"));
        return true;
    }

    public static JSONObject errorResponse(String reason) {
        return new JSONObject(Collections.singletonMap("error",
                new JSONArray(Collections.singletonList(reason))));
    }
}
