package com.melvodor.lobi.sdk.chat.groups;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.sdk.LobiCoreAPI;
import com.melvodor.lobi.sdk.net.NakamapApi;

import java.util.HashMap;
import java.util.Map;

/**
 * The current user's groups taken together.
 */
public class NakamapGroups {

    /** GET 1/me/unread {token} → {"count"}: how many of the user's groups hold unread chats. */
    public void countUnread(LobiCoreAPI.APICallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        NakamapApi.call("GET", "1/me/unread", params, null, callback);
    }
}
