/*
 * Holds one topic shown above the community tree: a type, a title, a description and a list of
 * group rows. The JSON constructor parses the groups with CategoryValue.groups. Parcels go through
 * the private constructor and writeToParcel, which use the same order, and CREATOR calls that
 * constructor.
 */
package com.melvodor.lobi.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic shown above the community tree: {"type": "group", "groups" or "ad_communities", "title",
 * "description", "groups": [group, ...]}.
 */
public class TopicsValue implements Parcelable {
    private final String type;
    private final String title;
    private final String description;
    private final List<GroupDetailValue> groups;

    public TopicsValue(JSONObject json) {
        type = json.optString("type");
        title = json.optString("title");
        description = json.optString("description");
        // Reuses the category parser, so a missing "groups" array gives an empty list.
        groups = CategoryValue.groups(json.optJSONArray("groups"));
    }

    /**
     * Reads the three strings and then the typed list, in the order that writeToParcel writes
     * them.
     */
    private TopicsValue(Parcel in) {
        type = in.readString();
        title = in.readString();
        description = in.readString();
        groups = new ArrayList<GroupDetailValue>();
        // readTypedList fills the new list with group rows made by GroupDetailValue.CREATOR.
        in.readTypedList(groups, GroupDetailValue.CREATOR);
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<GroupDetailValue> getGroups() {
        return groups;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        // writeTypedList writes the list's length, then each group, which is the shape
        // readTypedList expects.
        dest.writeTypedList(groups);
    }

    public static final Parcelable.Creator<TopicsValue> CREATOR = new Parcelable.Creator<TopicsValue>() {
        @Override
        public TopicsValue createFromParcel(Parcel in) {
            return new TopicsValue(in);
        }

        @Override
        public TopicsValue[] newArray(int size) {
            return new TopicsValue[size];
        }
    };
}
