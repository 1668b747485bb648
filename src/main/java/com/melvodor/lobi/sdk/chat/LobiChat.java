/*
 * Static entry points that open chat screens, join or create groups by exId and route invitation
 * URLs. Screens are opened either through RootActivity.startActivity with a path and a Bundle, or
 * through PathRouter.startPath with a Bundle carrying a "path" entry. Network flows chain
 * callbacks: a join or create request returns a group, which is converted to a GroupDetailValue
 * and then routed to a chat path. App-link data and a pending game-profile exId are parked in
 * TransactionDatastore until a listener is registered, then delivered once and deleted. Many entry
 * points call LobiCore.assertSetup before doing anything else.
 */
package com.melvodor.lobi.sdk.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.GroupValueUtils;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.LobiCoreAPI;
import com.melvodor.lobi.sdk.activity.RootActivity;
import com.melvodor.lobi.sdk.chat.activity.ChatProfileActivity;
import com.melvodor.lobi.sdk.net.NakamapApi;
import com.melvodor.lobi.sdk.utils.UnityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LobiChat {

    /**
     * Each constant carries a lowercase string returned by getValue;
     * presentGroupListWithGroupListType compares the constants themselves, not these strings.
     */
    public enum GroupListType {
        Public("public"),
        Private("private");

        private final String value;

        GroupListType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Null until setAppLinkListener is called; while it is null, onAppLink caches incoming data
     * instead of delivering it.
     */
    private static AppLinkCallback sAppLinkCallback = null;

    /**
     * アプリリンクコールバック
     */
    public interface AppLinkCallback {
        public void onAppLink(String data);
    }

    /**
     * Instances are stored in ChatProfileActivity.sGameProfileCallback by setGameProfileListener,
     * not in this class.
     */
    public interface GameProfileCallback {
        public void onClickGameProfile(String externalId);
    }

    /**
     * set AppLink callback.
     * if the game is opened by AppLink or from a browser, the data is passed to this callback.
     *
     * もし、AppLink で開かれた時やブラウザからゲームが呼び出された際はこのコールバックにその情報が返ってきます。
     *
     * @param listener callback to receive information.
     * <br/>attach the listener in the onCreate Method of the Activity like below:
     * <code><pre>
     *     {@code @}Override
     *     protected void onCreate(Bundle savedInstanceState) {
     *         super.onCreate(savedInstanceState);
     *         LobiChat.setAppLinkListener(new LobiChat.AppLinkCallback() {
     *             {@code @}Override
     *             public void onAppLink(String data) {
     *                 Log.v("example", "onAppLink: " + data);
     *             }
     *         });
     *     }
     * </pre></code>
     *
     * the data is passed to the onAppLink Method as String "data".
     *
     * <br/>data received before the listener is registered is delivered when it is registered.
     */
	public static void setAppLinkListener(final AppLinkCallback listener) {

        // The listener is stored before the cache is read, so the onAppLink call below delivers
        // the data rather than caching it again.
        sAppLinkCallback = listener;
        final String data = (String)TransactionDatastore.getValue(ApplinkDataCacheKey);
        if(data != null) {
            // deliver data cached before a listener was registered
            onAppLink(data);
        }
	}

	/**
	 * Passing null clears the pending exId; passing a listener replays a pending exId once, and an
	 * empty string counts as nothing pending.
	 */
	public static void setGameProfileListener(final GameProfileCallback listener) {
		ChatProfileActivity.sGameProfileCallback = listener;
		// The flag mirrors whether a listener is present: true for a listener, false for null.
		TransactionDatastore.setValue(GameProfileCallbackEnabledKey, listener != null);
		if (listener == null) {
			TransactionDatastore.deleteValue(GameProfileCallbackPendingEXIDKey);
		} else {
			final String exId = TransactionDatastore.getValue(GameProfileCallbackPendingEXIDKey, null);
			if (!TextUtils.isEmpty(exId)) {
				// The pending exId is deleted before the replay, so a later registration does not
				// deliver it a second time.
				TransactionDatastore.deleteValue(GameProfileCallbackPendingEXIDKey);
				ChatProfileActivity.onBackGameProfile(exId);
			}
		}
	}
	
    /**
     * With no listener the data is stored under ApplinkDataCacheKey for setAppLinkListener to
     * replay; with a listener it is delivered and the cache is removed.
     */
    static void onAppLink(final String data) {
        if (sAppLinkCallback == null) {
            TransactionDatastore.setValue(ApplinkDataCacheKey, data);
        } else {
            sAppLinkCallback.onAppLink(data);
            // Removing the cache after delivery stops a later setAppLinkListener call from
            // delivering the same data again.
            TransactionDatastore.deleteValue(ApplinkDataCacheKey);
        }
        // Runs in both branches, whether the data was delivered or only cached.
        UnityUtils.startUnityPlayerActivity();
    }

    /**
     * Presents a group list view.
     *
     * nakamapのトーク画面をプッシュ表示するメソッド
     */
    public static final void presentGroupList() {
        RootActivity.startActivity("/grouplist");
    }

    /**
     * type must be non-null because equals is called on it; Public sets open_private_tab to false
     * and Private sets it to true.
     */
    public static final void presentGroupListWithGroupListType(final GroupListType type) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("open_private_tab", type.equals(GroupListType.Private) ? true : false);
        RootActivity.startActivity("/grouplist", bundle);
    }

    /**
     * Set user friends list.
     *
     * usersはexidの配列。カンマで連結した文字列として保存されます。
     *
     * @param users users ex ids
     */
    public static void setFriendsList(String[] users) {
        // A null array is treated as empty and stored as an empty string; this check runs before
        // assertSetup.
        if (users == null) {
            users = new String[0];
        }

        LobiCore.assertSetup();
        // For example, {"a", "b"} is stored as "a,b", and an empty array becomes "".
        final String value = TextUtils.join(",", users);
        AccountDatastore.setValue("customFriendListExids", value);
    }

    /**
     * Open the chat of the specified group<br/>
     * 指定したグループのチャットを開く
     *
     * @param groupId external id of the group.
     */
    public static void openChatWithGroupID(final String groupId) {
        LobiCore.assertSetup();
        // No group name is passed, so the bundle carries a null target_join_group_name.
        openChatWithGroupExternalId(groupId, null);
    }

    /**
     * Open the chat of the specified group<br/>
     * 指定したグループのチャットを開く
     *
     * @param exId the same External String which you set in the group detail pane in thanks.
     * @param groupName name of the group.
     */
    public static void openChatWithGroupExternalId(final String exId, final String groupName) {
        LobiCore.assertSetup();
        final Bundle bundle = new Bundle();
        // groupName may be null and is still put into the bundle.
        bundle.putString("target_join_group_exid", exId);
        bundle.putString("target_join_group_name", groupName);
        RootActivity.startActivity("/grouplist/chat", bundle);
    }

    /**
     * Open the specified group with a message<br/>
     * 指定したグループをメッセージを指定して開く
     *
     * @param exId the same External String which you set in the group detail pane in thanks.
     * @param message message to edit in the chat.
     */
    public static void openChatWithGroupExternalIdWithMessage(final String exId, final String message) {
        LobiCore.assertSetup();
        // No group name is passed, so the join request carries no "name" parameter.
        LobiChat.openChatWithGroupExternalIdWithMessageImpl(exId, null, message);
    }

    /**
     * Peek the specified group<br/>
     * 指定したグループをプレビューする
     *
     * @param exId the same External String which you set in the group detail pane in thanks.
     */
    public static void peekChatWithGroupExternalId(final String exId) {
        LobiCore.assertSetup();
        final Bundle bundle = new Bundle();
        // Uses a peek key instead of the join key but opens the same chat path as
        // openChatWithGroupExternalId.
        bundle.putString("target_peek_group_exid", exId);
        RootActivity.startActivity("/grouplist/chat", bundle);
    }

    /**
     * The flag is only written here; the code that reads privateChatEnabled is elsewhere.
     */
    public static void setPrivateChatEnable(boolean isEnabled) {
        TransactionDatastore.setValue("privateChatEnabled", isEnabled);
    }
    public static void setPublicChatEnable(boolean isEnabled) {
        TransactionDatastore.setValue("publicChatEnabled", isEnabled);
    }

    /**
     * Splits on terms acceptance: before acceptance the exId, name and message are handed to the
     * chat screen as pending extras; after acceptance the group is joined over the network and the
     * chat is opened from the response.
     */
    private static void openChatWithGroupExternalIdWithMessageImpl(final String exId, final String groupName, final String msg) {
        Log.v("nakamap-sdk", "groupExId: " + exId);
        Log.v("nakamap-sdk", "groupName: " + groupName);

        // The default of false means an account with no stored value is treated as not having
        // accepted the terms.
        if (!AccountDatastore.getValue("hasAcceptedTermsOfUse", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("pending_group_ex_id", exId);
            // Name and message are added only when non-null, so the receiving screen sees absent
            // keys rather than null values.
            if (groupName != null) {
                bundle.putString("pending_group_name", groupName);
            }
            if (msg != null) {
                bundle.putString("pending_message", msg);
            }
            RootActivity.startActivity("/grouplist/chat", bundle);
        } else {
            final Map<String, String> params = new HashMap<String, String>();
            // The user is captured before the request, so the response handler files the group
            // detail under this user's uid.
            final UserValue user = AccountDatastore.getCurrentUser();
            params.put("token", user.getToken());
            params.put("group_ex_id", exId);
            if (groupName != null) {
                params.put("name", groupName);
            }
            CoreAPI.postGroupJoinWithExId(params, new CoreAPI.DefaultAPICallback(null) {
                // Converts the joined group, stores its detail for the current user, then picks
                // the route: an empty or null msg opens the chat, any other msg opens the edit
                // screen with the group detail attached.
                public void onGroupJoinedOpenChat(APIRes.PostGroupJoinWithExId response) {
                    Log.v("nakamap-sdk", "joined: " + response.group.getName());
                    final GroupDetailValue value = GroupValueUtils.convertToGroupDetailValue(response.group);
                    TransactionDatastore.setGroupDetail(value, user.getUid());
                    Bundle bundle = new Bundle();
                    if (TextUtils.isEmpty(msg))
                        bundle.putString("path", "/grouplist/chat");
                    else {
                        bundle.putParcelable("EXTRA_GROUP_DETAIL_VALUE", value);
                        bundle.putString("path", "/grouplist/chat/edit");
                    }
                    bundle.putString("streamHost", response.group.getStreamHost());
                    bundle.putString("gid", response.group.getUid());
                    // Set on both routes, so the plain chat path also receives a null or empty
                    // EXTRA_MESSAGE.
                    bundle.putString("EXTRA_MESSAGE", msg);
                    // The root path is started before the chat path, the same order showInvitation
                    // uses when the user is signed in.
                    PathRouter.startPath("/");
                    PathRouter.startPath(bundle);
                }

                @Override
                public void onError(int code, String reason) {
                    Log.v("nakamap-sdk", "onError!!: " + code + " " + reason);
                    // Only 400 leads to a screen, the group list flagged for an invalid exId
                    // without a name; every other error code is only logged.
                    if (400 == code) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("tried_to_open_invalid_group_exid_without_name", true);
                        RootActivity.startActivity("/grouplist", bundle);
                    }
                }

                @Override
                public void onResponse(Object response) {
                    // Every successful response is cast to PostGroupJoinWithExId and handed to the
                    // chat-opening handler above.
                    onGroupJoinedOpenChat((APIRes.PostGroupJoinWithExId) response);
                }
            });
        }
    }

    /**
     * Creates the 1-on-1 group, reads its uid, fetches the full group, opens the chat and reports
     * 0; a missing uid reports 101, and a failed fetch reports 102.
     */
    public final static void create1on1GroupWithUserExternalId(final String exId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }

        NakamapApi.create1on1GroupWithUserExternalId(exId, new LobiCoreAPI.APICallback() {
            @Override
            public void onResult(int statusCode, JSONObject data) {

                String uid = null;
                try {
                    // A response without "uid" throws JSONException, which is caught here, leaving
                    // uid null so that the 101 branch runs.
                    uid = data.getString("uid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (uid == null) {
                    // Code 101 is returned together with the raw creation response.
                    callback.onResult(101, data);
                    return;
                }

                final Map<String, String> httpParams = new HashMap<String, String>();
                // The token is read when the creation response arrives, not when the method was
                // called.
                httpParams.put("token", AccountDatastore.getCurrentUser().getToken());
                httpParams.put("uid", uid);

                com.melvodor.lobi.libnakamap.net.CoreAPI.getGroup(httpParams, new com.melvodor.lobi.libnakamap.net.CoreAPI.DefaultAPICallback(null) {
                    public void onGroupFetchedFor1on1(APIRes.GetGroup response) {
                        final GroupDetailValue newGroup = GroupValueUtils.convertToGroupDetailValue(response.group);
                        // nakamap1on1の処理開始
                        final Bundle bundle = new Bundle();
                        bundle.putString("gid", newGroup.getUid());
                        bundle.putParcelable("GroupDetailValue", newGroup);
                        RootActivity.startActivity("/grouplist/chat", bundle);
                        // Reports success with the creation response data, not the fetched group,
                        // and only after the chat activity has been started.
                        callback.onResult(0, data);
                    }

                    @Override
                    public void onError(int code, String reason) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Wraps the reason in a one-element array, so reason "not found"
                            // yields {"error":["not found"]} with code 102.
                            JSONArray errors = new JSONArray(new ArrayList<String>(){ { add(reason); } });
                            jsonObject.put("error", errors);
                            callback.onResult(102, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // If the JSON cannot be built, code 102 is still reported, but with
                            // null data.
                            callback.onResult(102, null);
                        }
                    }

                    @Override
                    public void onResponse(Object response) {
                        onGroupFetchedFor1on1((APIRes.GetGroup) response);
                    }
                });
            }
        });
    }

    /**
     * TransactionDatastore key for app-link data waiting for a listener; it is written by
     * onAppLink and replayed by setAppLinkListener.
     */
    private static final String ApplinkDataCacheKey = "applinkDataCache";
	/**
	 * TransactionDatastore key holding whether a game profile listener is registered.
	 */
	private static final String GameProfileCallbackEnabledKey = "gameProfileCallbackEnabled";
	/**
	 * TransactionDatastore key for an exId waiting for a game profile listener;
	 * setGameProfileListener reads it and deletes it.
	 */
	private static final String GameProfileCallbackPendingEXIDKey = "gameProfileCallbackPendingExid";
	
    /**
     * nakamapの招待画面を開くURLHandler。
     * 指定されたURLが招待形式だった場合、招待画面を開きます。
     * それ以外の場合はURLをVIEWインテントで開きます。
     * @param intentUrl String intentUrl, browser url with "https://lobi.co/invite" prefix.
     * @return true if the string matches specific url, if not return false.
     */
    public static boolean showInvitation(final String intentUrl) {
        LobiCore.assertSetup();
        // Pattern.matches needs the whole string to match, so a trailing slash or query after the
        // invite code fails and the URL falls through to the VIEW intent.
        final String pattern = "https?://lobi.co/invite/\\w+";
        if (Pattern.matches(pattern, intentUrl)) {

            final Bundle bundle = new Bundle();
            bundle.putString("path", "/invitation");
            bundle.putString("EXTRA_URL", intentUrl);
            // The title is passed as a single space rather than left empty.
            bundle.putString("EXTRA_TITLE", " ");
            // The root path is started first only for signed-in users; otherwise only the
            // invitation path is started.
            if (LobiCore.isSignedIn()) {
                PathRouter.startPath("/");
            }
            PathRouter.startPath(bundle);

            return true;
        }
        try {
            final LobiCore lobiCore = LobiCore.sharedInstance();
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the core's
            // stored Context rather than on an Activity.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            lobiCore.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Any non-invite URL returns false, whether or not an app opened it.
        return false;
    }
}
