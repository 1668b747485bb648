/*
 * Holds the four views of one list row, looked up by id once so that a recycled row can be rebound
 * without more lookups. bind fills them from a GroupDetailValue and a display name the caller
 * supplies.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.view.View;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.components.ImageLoaderView;
import com.melvodor.lobi.libnakamap.utils.TimeUtil;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.sdk.chat.R;

/**
 * The views of a public group row (layout lobi_group_public_list_item).
 */
public class GroupViewHolder {
    public final ImageLoaderView icon;
    public final TextView title;
    public final TextView time;
    public final TextView memberCount;

    public GroupViewHolder(View v) {
        icon = (ImageLoaderView) v.findViewById(R.id.lobi_group_public_list_icon);
        title = (TextView) v.findViewById(R.id.lobi_group_public_list_title);
        time = (TextView) v.findViewById(R.id.lobi_group_public_list_time);
        memberCount = (TextView) v.findViewById(R.id.lobi_group_public_list_member_count);
    }

    /** Shows a group: icon, name, last chat time and member count. */
    public void bind(GroupDetailValue detail, CharSequence name) {
        icon.loadImage(detail.getIcon(), 128);
        title.setText(name);
        // The last chat time is formatted by TimeUtil.getLongTime. The member count is shown as
        // plain digits, so a total of 42 shows as "42".
        time.setText(TimeUtil.getLongTime(detail.getLastChatAt()));
        memberCount.setText(String.valueOf(detail.getTotalUsers()));
    }
}
