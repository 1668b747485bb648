/*
 * Turns one category of the user's group list into a type string and its own list of
 * GroupDetailValue rows. The JSON constructor parses the "groups" array through the static groups
 * helper, which TopicsValue also uses for its own group array. The Builder starts from an existing
 * category, can swap its group list, and builds a new value.
 */
package com.melvodor.lobi.libnakamap.value;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One category of the user's group list: {"type": "private" or "public", "groups": [group, ...]}.
 */
public class CategoryValue implements Serializable {
    private final String type;
    private final List<GroupDetailValue> groupDetails;

    /**
     * A missing "type" key gives an empty string, and a missing "groups" array gives an empty
     * list, because groups() then never enters its loop.
     */
    public CategoryValue(JSONObject json) {
        this(json.optString("type"), groups(json.optJSONArray("groups")));
    }

    public CategoryValue(String type, List<GroupDetailValue> groupDetails) {
        this.type = type;
        // The list is copied here, so later changes to the caller's list do not reach this value.
        this.groupDetails = new ArrayList<GroupDetailValue>(groupDetails);
    }

    /**
     * Returns an empty list for a null array; otherwise it returns one GroupDetailValue per array
     * element, in the array's order.
     */
    static List<GroupDetailValue> groups(JSONArray array) {
        List<GroupDetailValue> list = new ArrayList<GroupDetailValue>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new GroupDetailValue(array.optJSONObject(i)));
        }
        return list;
    }

    public String getType() {
        return type;
    }

    public List<GroupDetailValue> getGroupDetails() {
        // Returns the held list itself, so a caller that changes it changes this category.
        return groupDetails;
    }

    public static class Builder {
        private final String type;
        private List<GroupDetailValue> groupDetails;

        /**
         * Shares the category's own list until setGroupDetails replaces it; build() then copies
         * whichever list is held.
         */
        public Builder(CategoryValue category) {
            type = category.type;
            groupDetails = category.groupDetails;
        }

        public Builder setGroupDetails(List<GroupDetailValue> groupDetails) {
            this.groupDetails = groupDetails;
            return this;
        }

        public CategoryValue build() {
            return new CategoryValue(type, groupDetails);
        }
    }
}
