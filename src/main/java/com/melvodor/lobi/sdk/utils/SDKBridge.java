package com.melvodor.lobi.sdk.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.libnakamap.value.TopicsValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.community.CommunityActivity;
import com.melvodor.lobi.sdk.chat.activity.community.GroupViewHolder;

/**
 * Hooks by which the SDK's screens reach parts that the SDK decides.
 */
public class SDKBridge {

    /**
     * The topics header of the community root: the topics that CommunityActivity.chooseTopics picks
     * from the root category of the fragment, each with its title and its groups; a group opens its
     * chat.
     */
    public static View communityGetTopics(Fragment fragment, LayoutInflater inflater) {
        final CommunityActivity activity = (CommunityActivity) fragment.getActivity();
        PublicCategoryValue root = ((CommunityActivity.CategoryFragment) fragment).getCategory();
        LinearLayout header = new LinearLayout(inflater.getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        for (TopicsValue topic : CommunityActivity.chooseTopics(root.getTopics())) {
            PublicCategoryValue category = activity.convertTopicValue(topic);
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.lobi_community_topic, header, false);
            ((TextView) view.findViewById(R.id.lobi_community_topic_title)).setText(category.getTitle());
            for (Pair<String, GroupInterface> item : category.getItems()) {
                final GroupDetailValue group = (GroupDetailValue) item.second;
                View row = inflater.inflate(R.layout.lobi_group_public_list_item, view, false);
                new GroupViewHolder(row).bind(group, EmoticonUtil.getEmoticonSpannedText(activity, group.getName()));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommunityActivity.openPublicGroup(group, activity);
                    }
                });
                view.addView(row);
            }
            header.addView(view);
        }
        return header;
    }
}
