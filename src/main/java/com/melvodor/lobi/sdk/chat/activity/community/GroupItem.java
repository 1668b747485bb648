/*
 * Wraps a group detail value as a list entry. The plain fields stay reachable through the group
 * interface, while emoticon-styled copies of the name and description are built once, at
 * construction. Identity is the group uid: two items with the same uid are equal and hash alike,
 * whatever their other fields.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.sdk.utils.EmoticonUtil;

public final class GroupItem implements GroupInterface {
    final GroupDetailValue detail;
    final CharSequence styledName;
    final CharSequence styledDescription;

    GroupItem(Context context, GroupDetailValue value) {
        detail = value;
        // Styling happens here, once; the getters below return the unstyled strings from the
        // detail.
        styledName = EmoticonUtil.getEmoticonSpannedText(context, detail.getName());
        styledDescription = EmoticonUtil
                .getEmoticonSpannedText(context, detail.getDescription());
    }

    @Override
    public boolean equals(Object o) {
        // An object that is not a GroupItem goes to Object.equals, which compares identity and so
        // gives false here, since this is a GroupItem.
        return o instanceof GroupItem
                ? TextUtils.equals(((GroupItem) o).getUid(), getUid())
                : super.equals(o);
    }

    @Override
    public String getDescription() {
        return detail.getDescription();
    }

    @Override
    public GroupType getGroupType() {
        return detail.getGroupType();
    }

    @Override
    public String getIcon() {
        return detail.getIcon();
    }

    @Override
    public String getName() {
        return detail.getName();
    }

    @Override
    public String getUid() {
        return detail.getUid();
    }

    @Override
    public int hashCode() {
        return getUid().hashCode();
    }
}
