/*
 * Holds one group as a list row needs it, read either from server JSON or from a Parcel. Its
 * fields are final, and its getters, five of which serve GroupInterface, only return them.
 * writeToParcel and the private Parcel constructor write and read the same eleven values in the
 * same order. CREATOR is what Android uses to call that constructor, so a change to one side must
 * be made to the other.
 */
package com.melvodor.lobi.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A group as a list row needs it. JSON: {"uid", "name", "description", "icon", "type" ("private" or
 * "public"), "last_chat_at" (ms), "total_users", "online_users", "is_online", "stream_host",
 * "is_authorized"}.
 */
public class GroupDetailValue implements GroupInterface, Parcelable, Serializable {
    private final String uid;
    private final String name;
    private final String description;
    private final String icon;
    private final GroupType groupType;
    private final long lastChatAt;
    private final int totalUsers;
    private final int onlineUsers;
    private final boolean online;
    private final String streamHost;
    private final boolean authorized;

    /**
     * Absent keys give an empty string for text fields, 0 for the counts and the timestamp, and
     * false for the two flags, so no field is left null when the key is missing.
     */
    public GroupDetailValue(JSONObject json) {
        uid = json.optString("uid");
        name = json.optString("name");
        description = json.optString("description");
        icon = json.optString("icon");
        // Only the exact string "public" gives PUBLIC; any other type, or a missing one, gives
        // PRIVATE.
        groupType = "public".equals(json.optString("type")) ? GroupType.PUBLIC : GroupType.PRIVATE;
        lastChatAt = json.optLong("last_chat_at");
        totalUsers = json.optInt("total_users");
        onlineUsers = json.optInt("online_users");
        online = json.optBoolean("is_online");
        streamHost = json.optString("stream_host");
        authorized = json.optBoolean("is_authorized");
    }

    /**
     * Reads in exactly the order that writeToParcel writes; a value read out of order would land
     * in the wrong field.
     */
    private GroupDetailValue(Parcel in) {
        uid = in.readString();
        name = in.readString();
        description = in.readString();
        icon = in.readString();
        // The ordinal is an index into values(), so the writer and the reader must see the same
        // GroupType order: PRIVATE is 0 and PUBLIC is 1.
        groupType = GroupType.values()[in.readInt()];
        lastChatAt = in.readLong();
        totalUsers = in.readInt();
        onlineUsers = in.readInt();
        // Booleans travel as ints: 1 is true, and any other value reads back as false.
        online = in.readInt() == 1;
        streamHost = in.readString();
        authorized = in.readInt() == 1;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public GroupType getGroupType() {
        return groupType;
    }

    public long getLastChatAt() {
        return lastChatAt;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public int getOnlineUsers() {
        return onlineUsers;
    }

    public boolean isOnline() {
        return online;
    }

    public String getStreamHost() {
        return streamHost;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the parcel format; it must match the Parcel constructor line for
        // line.
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeInt(groupType.ordinal());
        dest.writeLong(lastChatAt);
        dest.writeInt(totalUsers);
        dest.writeInt(onlineUsers);
        dest.writeInt(online ? 1 : 0);
        dest.writeString(streamHost);
        dest.writeInt(authorized ? 1 : 0);
    }

    public static final Parcelable.Creator<GroupDetailValue> CREATOR = new Parcelable.Creator<GroupDetailValue>() {
        @Override
        public GroupDetailValue createFromParcel(Parcel in) {
            return new GroupDetailValue(in);
        }

        @Override
        public GroupDetailValue[] newArray(int size) {
            return new GroupDetailValue[size];
        }
    };
}
