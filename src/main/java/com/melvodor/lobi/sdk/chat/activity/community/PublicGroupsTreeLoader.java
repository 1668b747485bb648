/*
 * Pages through the public groups tree. Each loadNextPage call sends one request with the user
 * token, the stored page cursor and an optional category. The inner callback saves the cursor that
 * the response reports, then passes the response to the listener given at construction. Errors
 * pass through unchanged and leave the cursor as it was. The caller's thread and the callback
 * share the cursor, so every read and write of it holds the same lock. setNextPage lets a caller
 * seed or reset the cursor.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.text.TextUtils;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;

import java.util.HashMap;
import java.util.Map;

class PublicGroupsTreeLoader {
    private final CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsTree> listener;
    private final Object lock = new Object();
    private String nextPage = null;
    private CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsTree> treeCallback = new CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsTree>(
            null) {
        public void handleTree(APIRes.GetPublicGroupsTree result) {
            DebugAssert.assertNotNull(result);
            synchronized (lock) {
                // Saved before the listener runs, so a loadNextPage issued from inside the
                // listener already uses the new cursor.
                nextPage = result.publicCategory.getNextPage();
            }
            listener.onResponse(result);
        }

        @Override
        public void onError(int statusCode, String description) {
            listener.onError(statusCode, description);
        }

        @Override
        public void onError(Throwable t) {
            listener.onError(t);
        }

        @Override
        public void onResponse(APIRes.GetPublicGroupsTree result) {
            handleTree(result);
        }
    };

    PublicGroupsTreeLoader(CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsTree> listener) {
        DebugAssert.assertNotNull(listener);
        this.listener = listener;
    }

    public void setNextPage(String next) {
        synchronized (lock) {
            nextPage = next;
        }
    }

    // returns false once the server has reported that no further page exists ("-1")
    boolean loadNextPage(String categoryId) {
        // The cursor is read once, under the lock, so the page checked is the page sent.
        final String page;
        synchronized (lock) {
            page = nextPage;
            if ("-1".equals(page)) {
                return false;
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        // A null or empty cursor sends no page parameter, which is how the first request goes out:
        // with nextPage null and category c1, the params are token and category only.
        if (!TextUtils.isEmpty(page)) {
            params.put("page", page);
        }
        if (!TextUtils.isEmpty(categoryId)) {
            params.put("category", categoryId);
        }
        CoreAPI.getPublicGroupsTree(params, treeCallback);
        return true;
    }
}
