package com.melvodor.lobi.sdk.net;

import android.text.TextUtils;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.APISync;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCoreAPI;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat server calls that name groups, users and stamps by the game's external ids. Each runs
 * on the SDK's worker threads as the current user and reports through LobiCoreAPI.APICallback.
 */
public final class NakamapApi {
    private NakamapApi() {}

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        UserValue user = AccountDatastore.getCurrentUser();
        params.put("token", user != null ? user.getToken() : null);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** Sends one request; code 0 with the answer, or the error status with {"error": [...]}. */
    public static void call(final String method, final String path, final Map<String, String> params,
            final File file, final LobiCoreAPI.APICallback callback) {
        CoreAPI.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = APISync.request(method, path, params, file);
                } catch (APISync.APISyncException e) {
                    callback.onResult(e.statusCode, e.body != null && e.body.has("error") ? e.body
                            : LobiCoreAPI.errorResponse(e.getMessage()));
                    return;
                }
                callback.onResult(0, response);
            }
        });
    }

    /** POST 1/group_ex/chat {group_ex_id, message, image file?} (multipart with an image) → the chat. */
    public static void postChatWithGroupExternalId(String exId, String text, File image,
            LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/chat", params("group_ex_id", exId, "message", text), image, callback);
    }

    /** POST 1/group_ex/join {group_ex_id, name?} → the group; with a name, one is made when none has the id. */
    public static void postGroupJoinWithExId(String exId, String name, final LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/join", params("group_ex_id", exId, "name", name), null,
                new LobiCoreAPI.APICallback() {
                    @Override
                    public void onResult(int code, JSONObject response) {
                        callback.onResult(code, code == 0 ? response.optJSONObject("group") : response);
                    }
                });
    }

    /** POST 1/group_ex/update {group_ex_id, name, description} → {"group": group}. */
    public static void updateGroupWithExternalID(String exId, String name, String description,
            LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/update", params("group_ex_id", exId, "name", name, "description", description),
                null, callback);
    }

    /** POST 1/group_ex/part {group_ex_id}: the user leaves the group. */
    public static void partGroupWithExternalID(String exId, LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/part", params("group_ex_id", exId), null, callback);
    }

    /** GET 1/group_ex/unread {group_ex_id} → {"group_ex_id", "count"}: chats the user has not read. */
    public static void getUnreadChatCountWithExternalID(String exId, LobiCoreAPI.APICallback callback) {
        call("GET", "1/group_ex/unread", params("group_ex_id", exId), null, callback);
    }

    /** POST 1/group_ex/join_by_invite {group_ex_id, invite_token} → {"group": group}. */
    public static void joinGroupWithExternalID(String exId, String inviteToken, LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/join_by_invite", params("group_ex_id", exId, "invite_token", inviteToken),
                null, callback);
    }

    /** POST 1/group_ex/members/add {group_ex_id, user_ex_ids (comma-joined)} → {"group": group}. */
    public static void addUsersWithExternalIDs(String groupExId, List<String> userExIds,
            LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/members/add",
                params("group_ex_id", groupExId, "user_ex_ids", TextUtils.join(",", userExIds)), null, callback);
    }

    /** POST 1/group_ex/leader {group_ex_id, user_ex_id} → {"group": group}; leader only. */
    public static void changeLeaderWithExternalID(String groupExId, String userExId,
            LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/leader", params("group_ex_id", groupExId, "user_ex_id", userExId), null,
                callback);
    }

    /** POST 1/group_ex/members/kick {group_ex_id, user_ex_id} → {"group": group}; leader only. */
    public static void kickUserWithExternalID(String groupExId, String userExId, LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/members/kick", params("group_ex_id", groupExId, "user_ex_id", userExId), null,
                callback);
    }

    /** POST 1/me/friends/add {user_ex_ids (comma-joined)} → {"users": [friend, ...]}. */
    public static void addFriendsWithExternalIDs(List<String> exIds, LobiCoreAPI.APICallback callback) {
        call("POST", "1/me/friends/add", params("user_ex_ids", TextUtils.join(",", exIds)), null, callback);
    }

    /** POST 1/me/friends/remove {user_ex_id} → {"users": [friend, ...]}. */
    public static void removeFriendWithExternalID(String exId, LobiCoreAPI.APICallback callback) {
        call("POST", "1/me/friends/remove", params("user_ex_id", exId), null, callback);
    }

    /** GET 1/stamp {stamp_ex_id} → {"stamp_ex_id", "unlocked"} for the user. */
    public static void askStampUnlocked(String stampId, LobiCoreAPI.APICallback callback) {
        call("GET", "1/stamp", params("stamp_ex_id", stampId), null, callback);
    }

    /** POST 1/stamp/unlock {stamp_ex_id} → {"stamp_ex_id", "unlocked": true}. */
    public static void unlockStamp(String stampId, LobiCoreAPI.APICallback callback) {
        call("POST", "1/stamp/unlock", params("stamp_ex_id", stampId), null, callback);
    }

    /** POST 1/group_ex/delete {group_ex_id}; leader only. */
    public static void deleteGroupWithExternalID(String groupExId, LobiCoreAPI.APICallback callback) {
        call("POST", "1/group_ex/delete", params("group_ex_id", groupExId), null, callback);
    }

    /** POST 1/user_ex/1on1 {user_ex_id} → the two users' private group (made once): {"uid", ...}. */
    public static void create1on1GroupWithUserExternalId(String userExId, LobiCoreAPI.APICallback callback) {
        call("POST", "1/user_ex/1on1", params("user_ex_id", userExId), null, callback);
    }
}
