/*
 * Shows the public groups the current user has joined in a pull-down list with an empty-state
 * footer. setLoading fetches the server's group list page by page on the API executor and keeps
 * only the "public" category. It stores the collected groups as that category for the user, then
 * shows them. If an API call fails, refresh shows the stored category instead. showGroups builds
 * the row items on the calling thread and hands them to the adapter only while the fragment is
 * attached.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.chatlists.GroupListBaseFragment;
import com.melvodor.lobi.libnakamap.components.ListOverScroller;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.components.PullDownOverScrollComponent;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.DatastoreAsyncCallback;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.lobi.libnakamap.net.APISync;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.TutorialUtil;
import com.melvodor.lobi.libnakamap.value.CategoryValue;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.group.PrivateGroupListFragment;
import com.melvodor.lobi.sdk.utils.SDKBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public page of the group list: the public groups the user has joined, which the server's group
 * list holds as the "public" category. A tap opens the group's chat.
 */
public class PublicGroupListFragment extends GroupListBaseFragment {
    /**
     * Groups asked for per request. A page shorter than this ends the paging loop.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Uses the private list's adapter, so taps here read the same GroupItem rows through
     * getItemAt.
     */
    private PrivateGroupListFragment.GroupListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        final View root = inflater.inflate(R.layout.lobi_group_list_fragment, container, false);
        listView = (ListView) root.findViewById(R.id.lobi_group_list);

        pullDownComponent = new PullDownOverScrollComponent(getActivity());
        listView.addHeaderView(pullDownComponent);
        // Added as a non-selectable footer. showGroups makes it visible only when there are no
        // items.
        emptyView = inflater.inflate(R.layout.lobi_public_group_list_empty_view, listView, false);
        listView.addFooterView(emptyView, null, false);
        addBottomPadding();

        overScroller = new ListOverScroller(listView, pullDownComponent);
        overScroller.setOnSpringBackListener(new ListOverScroller.OnSpringBackListener() {
            @Override
            public void onSpringBack() {
                updateLastRefresh();
            }
        });
        SDKBridge.decorateGroupList(listView, context, true);

        adapter = new PrivateGroupListFragment.GroupListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-down header shifts positions, so the header count is subtracted. With
                // one header, tapping list position 3 reads adapter item 2. A null item opens
                // nothing.
                GroupItem item = adapter.getItemAt(position - listView.getHeaderViewsCount());
                if (item != null) {
                    Bundle args = new Bundle();
                    args.putString(PathRouter.EXTRA_PATH, "/grouplist/chat");
                    args.putString("gid", item.group.getUid());
                    // The chat route gets the literal type "Public" along with the gid and the
                    // stream host.
                    args.putString("type", "Public");
                    args.putString("streamHost", item.group.getStreamHost());
                    PathRouter.startPath(args);
                }
            }
        });

        // SDKBridge only decides whether a progress dialog is shown. setLoading starts the network
        // fetch either way.
        setLoading(SDKBridge.groupListFragmentShouldLoadFromNetwork(this));
        return root;
    }

    private void showGroups(final List<GroupDetailValue> groups) {
        // Items are built on whatever thread calls showGroups. Only the adapter update and the
        // footer visibility are posted to the UI thread.
        final List<GroupItem> items = buildItems(context, toPairs(groups), "TYPE_GROUP");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                adapter.setGroups(items);
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                if (!items.isEmpty()) {
                    // The new user has joined a public group: the list no longer opens on this page for it.
                    TutorialUtil.setIsShownForNewUser("JOINED_PUBLIC_GROUP");
                }
            }
        });
    }

    /** Shows the public groups last stored. */
    @Override
    protected void refresh() {
        // Reads the "public" category stored for the current user. onResponse casts it to
        // CategoryValue, the type that setLoading stores.
        TransactionDatastoreAsync.getCategory("public", AccountDatastore.getCurrentUser().getUid(),
                new DatastoreAsyncCallback() {
                    @Override
                    public void onResponse(Object category) {
                        showGroups(((CategoryValue) category).getGroupDetails());
                    }
                });
    }

    /** Loads every page of the user's public groups from the server, stores and shows them. */
    @Override
    protected void setLoading(final boolean loading) {
        // The user is read once and reused for every page, so all requests carry the same token
        // and the result is stored under that user's uid.
        final UserValue user = AccountDatastore.getCurrentUser();
        if (loading) {
            showProgressDialog();
        }
        CoreAPI.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<GroupDetailValue> all = new ArrayList<GroupDetailValue>();
                    // Pages start at 1, and the loop stops only on a short page or a thrown
                    // exception. For example, 45 groups take page 1 (20), page 2 (20) and page 3
                    // (5). With exactly 40, a fourth request returns 0 and ends the loop.
                    for (int page = 1; true; page++) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", user.getToken());
                        params.put("count", String.valueOf(PAGE_SIZE));
                        params.put("page", String.valueOf(page));
                        // Stays empty when the response has no "public" category, which ends the
                        // paging. If several categories are typed "public", the last one wins.
                        List<GroupDetailValue> groups = new ArrayList<GroupDetailValue>();
                        for (CategoryValue category : APISync.getGroupsV3(params).categories) {
                            if ("public".equals(category.getType())) {
                                groups = category.getGroupDetails();
                            }
                        }
                        all.addAll(groups);
                        if (groups.size() < PAGE_SIZE) {
                            break;
                        }
                    }
                    // The stored category is replaced only after every page has succeeded. A
                    // failure partway through leaves the earlier copy for refresh to show.
                    TransactionDatastore.setCategory(new CategoryValue("public", all), user.getUid());
                    showGroups(all);
                } catch (APISync.APISyncException e) {
                    e.printStackTrace();
                    refresh();
                } finally {
                    // Runs after success and after failure alike. It is also called when loading
                    // was false and no dialog was shown.
                    dismissProgressDialog();
                }
            }
        });
    }

    @Override
    public void onPageSelected(int position) {
    }
}
