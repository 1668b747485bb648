package com.melvodor.lobi.sdk.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.libnakamap.value.TopicsValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.community.CommunityActivity;
import com.melvodor.lobi.sdk.chat.activity.community.GroupViewHolder;
import com.melvodor.lobi.sdk.chat.activity.group.GroupListActivity;

/**
 * Hooks that the chat screens call into the SDK around them.
 */
public class SDKBridge {

    /** Nothing polls while the list is away (see GroupEventManager), so nothing restarts here. */
    public static void onGroupListActivityDestroy() {
    }

    /** Keeps, per user, when the group list was last seen. */
    public static void updateLastSeenAt() {
        TransactionDatastore.setKKValue("LAST_SEEN_AT", AccountDatastore.getCurrentUser().getUid(),
                System.currentTimeMillis());
    }

    /** Gives a group list the SDK's list background. */
    public static void decorateGroupList(ListView listView, Context context, boolean isPublic) {
        listView.setBackgroundResource(R.drawable.lobi_bg_light_repeat);
    }

    /** Whether the page's group list screen wants its lists loaded from the network. */
    public static boolean groupListFragmentShouldLoadFromNetwork(Fragment fragment) {
        return fragment.getActivity() instanceof GroupListActivity
                && ((GroupListActivity) fragment.getActivity()).shouldLoadFromNetwork();
    }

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
