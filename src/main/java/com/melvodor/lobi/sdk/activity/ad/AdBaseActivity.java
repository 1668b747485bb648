/*
 * Lists the groups of every prize-marked category of the public community tree. onCreate sets up
 * the list, its adapter and its click handling, then asks for the root node. Each response goes to
 * add on the UI thread, and add may start further loads. From a first page, it loads each child
 * category. For a category with a prize, it appends that category's groups and then follows its
 * next-page cursor. mGroups and the adapter are appended together, so the same index finds the
 * same group in both.
 */
package com.melvodor.lobi.sdk.activity.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.community.CommunityActivity;
import com.melvodor.lobi.sdk.chat.activity.community.CommunityListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The prize groups screen ("/ad_prize_groups"): the groups of every category of the community tree
 * that is marked with a prize, each opening its chat.
 */
public class AdBaseActivity extends PathRoutedActivity {
    public static final String PATH_PRIZE_GROUPS = "/ad_prize_groups";

    /**
     * Takes its entries only from add, so its rows run parallel to mGroups.
     */
    private CommunityListAdapter mAdapter;

    /** The listed groups with the category each came from, in the adapter's order. */
    private final List<Pair<String, GroupDetailValue>> mGroups = new ArrayList<Pair<String, GroupDetailValue>>();

    public static void startFromMenu(String path) {
        // Opens the path through PathRouter, which picks the screen for it.
        PathRouter.startPath(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = (ListView) LayoutInflater.from(this).inflate(R.layout.lobi_community_activity_list, null);
        // The header is added as not selectable, but it still takes position 0, which the click
        // handler has to subtract.
        list.addHeaderView(LayoutInflater.from(this).inflate(R.layout.lobi_prize_groups_header, list, false), null, false);
        mAdapter = new CommunityListAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count turns a list position into an index in mGroups;
                // with one header, position 1 maps to index 0.
                Pair<String, GroupDetailValue> group = mGroups.get(position - list.getHeaderViewsCount());
                // Records which category the group came from before its chat is opened.
                TransactionDatastore.setValue("FROM_CATEGORY_ID", group.first);
                CommunityActivity.openPublicGroup(group.second, AdBaseActivity.this);
            }
        });
        setContentView(list);
        load(null, null);
    }

    /** Loads a page of a category (null: the root); the response walks on to its children and pages. */
    private void load(String category, String page) {
        Map<String, String> params = new HashMap<String, String>();
        // Needs a signed-in user, because the token is read from the current user.
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        if (category != null) {
            params.put("category", category);
        }
        if (page != null) {
            params.put("page", page);
        }
        CoreAPI.getPublicGroupsTree(params, new CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsTree>(this) {
            @Override
            public void onResponse(final APIRes.GetPublicGroupsTree response) {
                // All changes to mGroups and the adapter are made on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null page marks a category's first page. For example, a root node that
                        // lists category A calls load("A", null). If A has a prize, its groups are
                        // added and its next cursor is loaded, until next_page is "-1".
                        add(response.publicCategory, page == null);
                    }
                });
            }
        });
    }

    private void add(PublicCategoryValue category, boolean firstPage) {
        for (Pair<String, GroupInterface> item : category.getItems()) {
            // Child categories are followed only from a first page, so each one is asked for once,
            // even when its parent has more pages.
            if ("category".equals(item.first) && firstPage) {
                load(((PublicCategoryValue) item.second).getId(), null);
            } else if ("group".equals(item.first) && category.hasPrize()) {
                mGroups.add(new Pair<String, GroupDetailValue>(category.getId(), (GroupDetailValue) item.second));
                mAdapter.addEntries(Collections.singletonList(item));
            }
        }
        // Pages are followed only for prize categories, because groups of other categories are
        // never listed.
        if (category.hasPrize() && !"-1".equals(category.getNextPage())) {
            load(category.getId(), category.getNextPage());
        }
    }
}
