package com.melvodor.lobi.libnakamap.value;

import org.json.JSONObject;

/**
 * A group as the server sends it with its members and conditions (see GroupDetailValue for the
 * list fields); the JSON is kept whole.
 */
public class GroupValue {
    private final JSONObject json;

    public GroupValue(JSONObject json) {
        this.json = json;
    }

    public String getUid() {
        return json.optString("uid");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getStreamHost() {
        return json.optString("stream_host");
    }

    /** {"type": "free" or "invite"}: how a user may join. */
    public JSONObject getJoinConditions() {
        return json.optJSONObject("join_conditions");
    }

    public JSONObject toJSON() {
        return json;
    }
}
