package com.melvodor.lobi.libnakamap.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Calls to the chat server on the SDK's worker threads (see APISync for the wire form). Each
 * answer reaches its DefaultAPICallback on a worker thread.
 */
public final class CoreAPI {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "lobi-core-api");
            thread.setDaemon(true);
            return thread;
        }
    });

    private CoreAPI() {}

    public static ExecutorService getExecutorService() {
        return EXECUTOR;
    }

    /**
     * Receives one answer. By default a response dismisses the progress dialog, and an error does
     * too and then shows its reason in a dialog when the context is a running Activity (nothing
     * otherwise).
     */
    public static class DefaultAPICallback<T> {
        private final Context context;
        private Dialog progress;

        public DefaultAPICallback(Context context) {
            this.context = context;
        }

        /** This dialog is dismissed when the answer comes. */
        public void setProgress(Dialog progress) {
            this.progress = progress;
        }

        public void onResponse(T response) {
            dismissProgress();
        }

        public void onError(int statusCode, String description) {
            dismissProgress();
            showError(description);
        }

        public void onError(Throwable e) {
            dismissProgress();
            showError(String.valueOf(e.getMessage()));
        }

        /** Runs now when on the main thread, else posts to it. */
        public void runOnUiThread(Runnable action) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
            } else {
                new Handler(Looper.getMainLooper()).post(action);
            }
        }

        /** As runOnUiThread, but only while the context is an Activity that is not finishing. */
        public void runOnUiThreadIfAttached(final Runnable action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof Activity && !((Activity) context).isFinishing()) {
                        action.run();
                    }
                }
            });
        }

        private void dismissProgress() {
            final Dialog dialog = progress;
            if (dialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }

        private void showError(final String description) {
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context).setMessage(description)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        }
    }

    private static <T> void call(final String method, final String path, final Map<String, String> params,
            final Class<T> type, final DefaultAPICallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T response;
                try {
                    JSONObject json = APISync.request(method, path, params, null);
                    response = type.getConstructor(JSONObject.class).newInstance(json);
                } catch (APISync.APISyncException e) {
                    if (e.statusCode < 0) {
                        callback.onError(e.getCause());
                    } else {
                        callback.onError(e.statusCode, e.getMessage());
                    }
                    return;
                } catch (ReflectiveOperationException e) {
                    callback.onError(e.getCause() != null ? e.getCause() : e);
                    return;
                }
                callback.onResponse(response);
            }
        });
    }

    /** GET 1/public_groups/tree {token, category?, page?}: a node of the community tree. */
    public static void getPublicGroupsTree(Map<String, String> params,
            DefaultAPICallback<APIRes.GetPublicGroupsTree> callback) {
        call("GET", "1/public_groups/tree", params, APIRes.GetPublicGroupsTree.class, callback);
    }

    /** GET 1/public_groups/search {token, q, category?}: public groups whose name or description hold q. */
    public static void getPublicGroupsSearch(Map<String, String> params,
            DefaultAPICallback<APIRes.GetPublicGroupsSearch> callback) {
        call("GET", "1/public_groups/search", params, APIRes.GetPublicGroupsSearch.class, callback);
    }

    /** GET 2/group_ex {token, group_ex_id}: a group by its external id. */
    public static void getGroupWithExIdV2(Map<String, String> params, DefaultAPICallback<APIRes.GetGroup> callback) {
        call("GET", "2/group_ex", params, APIRes.GetGroup.class, callback);
    }

    /** GET 1/group {token, uid}: a group; its chats count as read by the user. */
    public static void getGroup(Map<String, String> params, DefaultAPICallback<APIRes.GetGroup> callback) {
        call("GET", "1/group", params, APIRes.GetGroup.class, callback);
    }

    /** POST 1/group_ex/join {token, group_ex_id, name?}: joins, or creates with that name. */
    public static void postGroupJoinWithExId(Map<String, String> params,
            DefaultAPICallback<APIRes.PostGroupJoinWithExId> callback) {
        call("POST", "1/group_ex/join", params, APIRes.PostGroupJoinWithExId.class, callback);
    }

    /** POST 2/group/join {token, uid}: joins a public group, or one the user is in already. */
    public static void postGroupJoinWithGroupUidV2(Map<String, String> params,
            DefaultAPICallback<APIRes.PostGroupJoinWithGroupUid> callback) {
        call("POST", "2/group/join", params, APIRes.PostGroupJoinWithGroupUid.class, callback);
    }

    /** GET 1/me/friends {token, target_user_ex_ids}: those of the users named who are friends. */
    public static void getMeChatFriends(Map<String, String> params,
            DefaultAPICallback<APIRes.GetMeChatFriends> callback) {
        call("GET", "1/me/friends", params, APIRes.GetMeChatFriends.class, callback);
    }
}
