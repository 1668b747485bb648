package com.melvodor.lobi.sdk.utils;

import android.content.Context;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.sdk.chat.R;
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
}
