package com.melvodor.lobi.libnakamap.utils;

import org.json.JSONObject;

/**
 * Helpers for the chat lists.
 */
public class ChatListUtil {

    /** The token that analytics record for how a group is joined: its join type, or null. */
    public static String getAnalyticsToken(JSONObject joinConditions) {
        return joinConditions == null ? null : joinConditions.optString("type", null);
    }
}
