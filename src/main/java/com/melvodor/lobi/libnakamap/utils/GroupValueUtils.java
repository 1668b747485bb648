package com.melvodor.lobi.libnakamap.utils;

import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;

/**
 * Turns a group fetched whole into the row form that lists and the datastore keep.
 */
public final class GroupValueUtils {
    private GroupValueUtils() {}

    public static GroupDetailValue convertToGroupDetailValue(GroupValue group) {
        return new GroupDetailValue(group.toJSON());
    }

    /**
     * The row for a freshly fetched group; null when nothing was fetched or it is another group than
     * the old row's.
     */
    public static GroupDetailValue updateGroupDetailValue(GroupDetailValue old, GroupValue raw) {
        if (raw == null || (old != null && !old.getUid().equals(raw.getUid()))) {
            return null;
        }
        return convertToGroupDetailValue(raw);
    }
}
