package com.melvodor.lobi.libnakamap.net;

import com.melvodor.lobi.libnakamap.value.CategoryValue;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.libnakamap.value.UserValue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat server's answers, each built from its JSON.
 */
public final class APIRes {
    private APIRes() {}

    /** {"category": public category} */
    public static class GetPublicGroupsTree {
        public final PublicCategoryValue publicCategory;

        public GetPublicGroupsTree(JSONObject json) {
            publicCategory = new PublicCategoryValue(json.optJSONObject("category"));
        }
    }

    /** {"groups": [group, ...]} */
    public static class GetPublicGroupsSearch {
        public final List<GroupDetailValue> groupDetails = new ArrayList<GroupDetailValue>();

        public GetPublicGroupsSearch(JSONObject json) {
            JSONArray groups = json.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                groupDetails.add(new GroupDetailValue(groups.optJSONObject(i)));
            }
        }
    }

    /** {"group": group}; groupJson is that group's JSON as sent. */
    public static class GetGroup {
        public final JSONObject groupJson;
        public final GroupValue group;

        public GetGroup(JSONObject json) {
            groupJson = json.optJSONObject("group");
            group = new GroupValue(groupJson);
        }
    }

    /** {"group": group} */
    public static class GetGroupV2 {
        public final GroupValue group;

        public GetGroupV2(JSONObject json) {
            group = new GroupValue(json.optJSONObject("group"));
        }
    }

    /** {"group": group} */
    public static class PostGroupJoinWithExId {
        public final GroupValue group;

        public PostGroupJoinWithExId(JSONObject json) {
            group = new GroupValue(json.optJSONObject("group"));
        }
    }

    /** {"group": group} */
    public static class PostGroupJoinWithGroupUid {
        public final GroupValue group;

        public PostGroupJoinWithGroupUid(JSONObject json) {
            JSONObject group = json.optJSONObject("group");
            this.group = group != null ? new GroupValue(group) : null;
        }
    }

    /** {"categories": [category, ...]}, the "private" category first. */
    public static class GetGroups {
        public final List<CategoryValue> categories = new ArrayList<CategoryValue>();

        public GetGroups(JSONObject json) {
            JSONArray array = json.optJSONArray("categories");
            for (int i = 0; array != null && i < array.length(); i++) {
                categories.add(new CategoryValue(array.optJSONObject(i)));
            }
        }
    }

    /** {"users": [user, ...]} */
    public static class GetMeChatFriends {
        public final List<UserValue> users = new ArrayList<UserValue>();

        public GetMeChatFriends(JSONObject json) {
            JSONArray array = json.optJSONArray("users");
            for (int i = 0; array != null && i < array.length(); i++) {
                users.add(new UserValue(array.optJSONObject(i)));
            }
        }
    }
}
