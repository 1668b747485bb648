/*
 * Browses a tree of public chat categories, one CategoryFragment per level. onCreate reads a
 * category id from the intent extras and calls loadPublicGroupsTree, which shows a progress
 * dialog, puts an empty fragment in the container and requests the tree; CategoryCallback then
 * passes the result to enterCategory, which fills that fragment and pushes the category onto
 * mCategoryStack. Tapping a category row either opens a fragment from the items the row already
 * carries or loads the category from the server, and tapping a group row calls openPublicGroup,
 * which fetches the group and routes to its chat. Back presses pop the fragment back stack and
 * mCategoryStack together, and in load-parent mode they fetch the parent category once the stack
 * runs out. Inside a fragment, scrolling to the bottom asks a paging loader for more groups while
 * a footer shows loading; when hidden, the footer is collapsed to a height of 1.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.LobiFragment;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.components.SearchBox;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.APISync;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.ChatListUtil;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.utils.GroupValueUtils;
import com.melvodor.lobi.libnakamap.utils.IntentUtils;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.utils.NotificationUtil;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.libnakamap.value.TopicsValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.activity.ad.AdBaseActivity;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.utils.SDKBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommunityActivity extends PathRoutedActivity {

    protected static final String CATEGORY = "Category";

    protected static final String CATEGORY_DATA = "Data";

    /**
     * Tag that every CategoryFragment is added under; enterCategory looks the fragment up by this
     * tag when a server response has to fill it.
     */
    public static final String FRAGMENT_TAG = "community:category";

    private ActionBar.BackableContent mActionBarContent;

    /**
     * Category whose title the action bar shows. It stays null until the first category is
     * entered; onBackPressed then just closes, and the search click does nothing.
     */
    private PublicCategoryValue mCurrentCategory;

    public static final String PATH_COMMUNITY = "/community";

    public static final String EXTRA_CATEGORY_ID = "categoryId";

    /**
     * Intent extra read in onCreate; when true, pressing back on the last stacked category loads
     * its parent from the server instead of closing.
     */
    public static final String EXTRAS_LOAD_PARENT_VALUE = "loadParentValue";

    public static final String PUBLIC = "Public";

    public static final String TYPE = "type";

    public static final String TAG = "[community]";

    private boolean mLoadParentValue;

    /**
     * One entry per entered category, in order, with the current one on top. onBackPressed removes
     * the top entry each time it pops a fragment, so entries and back-stack fragments stay paired.
     */
    private ArrayList<PublicCategoryValue> mCategoryStack = new ArrayList<PublicCategoryValue>();

    /**
     * Shows one category's items in a ListView through CommunityListAdapter. It adds at most one
     * header, chosen from the first item's kind and the category, and a loading footer used when
     * paging through group lists.
     */
    public static class CategoryFragment extends LobiFragment {

        private ListView listView;

        private CommunityListAdapter adapter;

        private PublicCategoryValue category;

        private View footerView;

        /**
         * Becomes true on any non-idle scroll state and stays true until onScroll uses it to
         * request a page, so only a real scroll that reaches the bottom loads more.
         */
        private boolean scrolling = false;

        /**
         * Height the footer had before it was collapsed, restored when it is shown again; 0 until
         * the first value is recorded.
         */
        private int footerHeight = 0;

        /**
         * Stores the category in the arguments, where onCreateView reads it back; a null category,
         * as passed by loadPublicGroupsTree, gives an empty list that updateCategory fills later.
         */
        public static final CategoryFragment newInstance(PublicCategoryValue category) {
            CategoryFragment fragment = new CategoryFragment();
            Bundle args = new Bundle();
            args.putParcelable("ARGS_PUBLIC_CATEGORY", category);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Topics header built by SDKBridge for this fragment; showCategory adds it only for
         * non-group lists of type "root".
         */
        private void addTopicsHeader(final ListView listView) {
            listView.addHeaderView(SDKBridge.communityGetTopics(this,
                    LayoutInflater.from(listView.getContext())));
        }

        /**
         * On the CoreAPI executor, fetches the group with count and members_count set to 1 and
         * passes its join conditions to ChatListUtil.getAnalyticsToken. A failed request prints
         * its stack trace and stops there, and no views are touched.
         */
        private void prefetchGroup(final String uid) {
            CoreAPI.getExecutorService().execute(new Runnable() {

                @Override
                public void run() {
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("token", AccountDatastore.getCurrentUser().getToken());
                    params.put("uid", uid);
                    params.put("count", "1");
                    params.put("members_count", "1");

                    APIRes.GetGroupV2 res = null;
                    try {
                        res = APISync.getGroupV2(params);
                    } catch (APISync.APISyncException e) {
                        e.printStackTrace();
                        return;
                    }
                    ChatListUtil.getAnalyticsToken(res.group.getJoinConditions());
                }
            });
        }

        private void addPrizeHeader(final ListView listView) {
            listView.addHeaderView(LayoutInflater.from(listView.getContext()).inflate(
                    R.layout.lobi_prize_groups_header, null));
        }

        /**
         * Loads the next pages of groups for the current category. Every outcome collapses the
         * footer on the UI thread; a successful page is also appended to the adapter. The callback
         * is built with a null context.
         */
        final PublicGroupsTreeLoader loader = new PublicGroupsTreeLoader(
                new CoreAPI.DefaultAPICallback(null) {

                    // Collapses the footer to 1 pixel instead of removing it from the list;
                    // onScroll takes a height of 1 as the sign that the footer is collapsed and
                    // restores footerHeight. If the footer has no layout params yet, new ones are
                    // created.
                    void hideFooter() {
                        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) footerView
                                .getLayoutParams();
                        if (lp == null) {
                            lp = new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    AbsListView.LayoutParams.WRAP_CONTENT);
                        }
                        footerView.setVisibility(View.GONE);
                        lp.height = 1;
                        footerView.setLayoutParams(lp);
                    }

                    public void handleTree(final APIRes.GetPublicGroupsTree tree) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideFooter();
                                // Appends the page's items after those already shown, so earlier
                                // pages stay in the list.
                                adapter.addEntries(tree.publicCategory.getItems());
                            }
                        });
                    }

                    @Override
                    public void onError(final int status, final String message) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideFooter();
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                hideFooter();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Object response) {
                        handleTree((APIRes.GetPublicGroupsTree) response);
                    }

                });

        /**
         * Replaces the adapter's contents with the first page of the current category's items.
         */
        private void refreshAdapter() {
            adapter.clear();
            adapter.addEntries(category.getItems());
            adapter.notifyDataSetChanged();
        }

        private void addAuthorizedRootHeader(final ListView listView) {
            final View v = LayoutInflater.from(listView.getContext()).inflate(
                    R.layout.lobi_authorized_root_header, null);
            v.findViewById(R.id.lobi_authorized_root_header_btn).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AdBaseActivity.startFromMenu("/ad_prize_groups");
                        }
                    });
            listView.addHeaderView(v);
        }

        /**
         * The order matters: the category is stored first so the scroll listener and the loader
         * see it, the adapter is refilled, headers are added before setAdapter, which older
         * ListView versions require, and the loader is seeded last with the category's next page.
         */
        private void showCategory(final PublicCategoryValue category) {
            this.category = category;

            refreshAdapter();

            AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    // The last row is visible when the first visible index plus the visible count
                    // equals the total, headers and footer included; for example, first 10 + 5
                    // visible = 15 total.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (scrolling) {
                            PublicCategoryValue current = CategoryFragment.this.category;
                            // The footer is expanded and the scroll flag cleared only when
                            // loadNextPage returns true or no category is set; otherwise the flag
                            // stays set and the next bottom hit tries again.
                            if (current == null || loader.loadNextPage(current.getId())) {
                                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) footerView
                                        .getLayoutParams();
                                if (lp != null) {
                                    // A height of 1 means hideFooter collapsed the footer, so the
                                    // remembered height comes back. Any other height is recorded
                                    // instead: a footer laid out as wrap content stores -2, which
                                    // later restores wrap content.
                                    if (lp.height == 1) {
                                        lp.height = footerHeight;
                                        footerView.setLayoutParams(lp);
                                    } else {
                                        footerHeight = lp.height;
                                        Log.v(TAG, "footer parent: " + footerView.getParent());
                                    }
                                }
                                scrolling = false;
                                footerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Once true, the flag stays true until onScroll clears it.
                    scrolling = scrolling ? scrolling : scrollState != SCROLL_STATE_IDLE;
                }
            };

            ListView listView = getListView();
            // Headers and paging are set up only while attached to an activity and when the
            // category has items. The first item's kind decides for the whole list, and only group
            // lists get the paging scroll listener.
            if (getActivity() != null && category.getItems().size() > 0) {
                boolean isGroup = "group".equals(category.getItems().get(0).first);
                if (isGroup) {
                    // Group entries are expected to carry a GroupDetailValue; the first one is
                    // prefetched only if it is authorized.
                    GroupDetailValue detail = (GroupDetailValue) category.getItems().get(0).second;
                    if (detail.isAuthorized()) {
                        prefetchGroup(detail.getUid());
                    }
                    listView.setOnScrollListener(scrollListener);
                }
                // At most one header: topics for a root category of non-groups, the prize banner
                // for a group list with a prize, or the authorized-root banner for other non-group
                // lists that are an authorized root.
                if (!isGroup && "root".equals(category.getType())) {
                    addTopicsHeader(listView);
                } else if (isGroup && category.hasPrize()) {
                    addPrizeHeader(listView);
                } else if (!isGroup && category.isAuthorizedRoot()) {
                    addAuthorizedRootHeader(listView);
                }
            }
            listView.setAdapter(adapter);

            loader.setNextPage(category.getNextPage());
        }

        private ListView getListView() {
            return listView;
        }

        private void setListView(ListView listView) {
            this.listView = listView;
        }

        public PublicCategoryValue getCategory() {
            return category;
        }

        public View getFooter() {
            return footerView;
        }

        /**
         * Called by enterCategory with the category from a server response; it runs the whole
         * showCategory setup again for this fragment.
         */
        public void updateCategory(PublicCategoryValue child) {
            showCategory(child);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            final Context context = getActivity();

            final ListView contentView = (ListView) inflater.inflate(
                    R.layout.lobi_community_activity_list, null);
            adapter = new CommunityListAdapter(context);

            // The footer starts hidden. hideFooter and createFragment collapse it, and onScroll
            // shows it.
            footerView = inflater.inflate(R.layout.lobi_loading_footer, null);
            footerView.setVisibility(View.GONE);
            footerView.setBackgroundResource(R.drawable.lobi_bg_light_repeat);
            contentView.addFooterView(footerView);

            contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
                    // rawPosition counts header views, so they are subtracted to index adapter
                    // entries; with one header, tapping row 3 gives entry 2, and a tap on the
                    // header itself gives -1 and is ignored.
                    final int position = rawPosition - contentView.getHeaderViewsCount();

                    if (position < 0) {
                        return;
                    }

                    Pair<String, ?> entry = adapter.getEntry(position);
                    if ("category".equals(entry.first)) {
                        PublicCategoryValue category = (PublicCategoryValue) entry.second;
                        final CommunityActivity activity =
                                (CommunityActivity) CategoryFragment.this.getActivity();

                        // store data to transaction data store
                        TransactionDatastore.setValue("FROM_CATEGORY_ID", category.getId());
                        // The id stored just above is read by GroupOpenCallback and sent with the
                        // chat route, and onDestroy deletes it. A child that already carries
                        // items, whose first item has an icon, is shown right away from those
                        // items in a new fragment and pushed without refilling. Otherwise it is
                        // fetched by id, which shows an empty fragment that the response fills.
                        if (category.getItems() != null && category.getItems().size() > 0
                                && activity.canDisplayChildIcon(category)) {
                            activity.createFragment(category);
                            activity.enterCategory(category, false);
                        } else {
                            activity.loadPublicGroupsTree(category.getId());
                        }

                    } else if ("group".equals(entry.first)) {
                        // Group rows carry a GroupItem; its detail is what gets opened.
                        GroupItem item = (GroupItem) entry.second;
                        if (item != null) {
                            GroupDetailValue detail = item.detail;
                            openPublicGroup(detail, context);
                        }
                    }
                }
            });

            setListView(contentView);

            // The category in the arguments comes first; without one, the field from an earlier
            // showCategory on this instance is used. If both are null the list stays empty until
            // updateCategory.
            PublicCategoryValue category =
                    getArguments().getParcelable("ARGS_PUBLIC_CATEGORY") != null ? getArguments()
                            .getParcelable("ARGS_PUBLIC_CATEGORY") : getCategory();
            if (category != null) {
                showCategory(category);
            }

            return contentView;
        }
    }

    /**
     * True only for a non-null category whose first item has a non-empty icon; an empty item list
     * gives false.
     */
    private boolean canDisplayChildIcon(PublicCategoryValue category) {
        boolean display = false;

        if (category == null) {
            return display;
        }

        List<Pair<String, GroupInterface>> items = category.getItems();
        if (items.size() == 0) {
            return display;
        }
        if (!TextUtils.isEmpty(items.get(0).second.getIcon())) {
            display = true;
        }
        return display;
    }

    /**
     * Picks either one random "group" topic or two random list topics of type "groups" or
     * "ad_communities"; other types are dropped. It returns an empty list when there is no group
     * topic and fewer than two list topics; with one group topic and one list topic it returns the
     * group topic. Only the local copies are shuffled, never the input list.
     */
    public static List<TopicsValue> chooseTopics(List<TopicsValue> topics) {
        List<TopicsValue> groupTopics = new ArrayList<TopicsValue>();
        List<TopicsValue> listTopics = new ArrayList<TopicsValue>();
        List<TopicsValue> chosen = new ArrayList<TopicsValue>();

        for (TopicsValue topic : topics) {
            if ("group".equals(topic.getType())) {
                groupTopics.add(topic);
                continue;
            }
            if ("groups".equals(topic.getType()) || "ad_communities".equals(topic.getType())) {
                listTopics.add(topic);
            }
        }

        boolean hasGroup = groupTopics.size() >= 1;
        boolean hasLists = listTopics.size() >= 2;

        // 1: one single group topic, 2: two group list topics
        int kind;
        if (hasGroup && hasLists) {
            // Math.random() lies in [0, 1), so times 2 plus 1 lies in [1, 3), and the cast gives 1
            // or 2 with equal chance.
            kind = (int) (Math.random() * 2.0 + 1.0);
        } else if (hasLists) {
            kind = 2;
        } else if (!hasGroup) {
            return chosen;
        } else {
            kind = 1;
        }

        if (kind == 1) {
            Collections.shuffle(groupTopics);
            chosen.add(groupTopics.get(0));
        } else if (kind == 2) {
            Collections.shuffle(listTopics);
            chosen.add(listTopics.get(0));
            chosen.add(listTopics.get(1));
        }
        return chosen;
    }

    /**
     * Replaces the container's fragment with slide animations and adds the change to the back
     * stack, so super.onBackPressed later pops it. commit only schedules the transaction, so the
     * new fragment has usually not run onCreateView yet; getFooter then returns null and the
     * collapse is skipped.
     */
    private void createFragment(final PublicCategoryValue category) {
        CategoryFragment fragment = CategoryFragment.newInstance(category);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.lobi_slide_in_right, R.anim.lobi_slide_out_left,
                        R.anim.lobi_slide_in_left, R.anim.lobi_slide_out_right)
                .replace(R.id.lobi_fragment_container, fragment, FRAGMENT_TAG).addToBackStack(null)
                .commit();

        View v = fragment.getFooter();
        if (v != null) {
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v.getLayoutParams();
            if (lp == null) {
                lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
            }
            v.setVisibility(View.GONE);
            lp.height = 1;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Requests the tree for the given category id, or without a category parameter when the id is
     * null. The progress dialog is handed to the callback, and the response fills the empty
     * fragment through enterCategory.
     */
    private void loadPublicGroupsTree(String category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());

        if (category != null) {
            params.put("category", category);
        }

        final CustomProgressDialog dialog = new CustomProgressDialog(this);
        dialog.setMessage(getString(R.string.lobi_loading_loading));
        dialog.show();

        final CategoryCallback callback = new CategoryCallback(this);
        callback.setProgress(dialog);

        // The empty fragment is created before the request so that one is registered under
        // FRAGMENT_TAG when the response arrives.
        createFragment(null);
        CoreAPI.getPublicGroupsTree(params, callback);
    }

    private static final class CategoryCallback extends CoreAPI.DefaultAPICallback {

        private final CommunityActivity activity;

        public CategoryCallback(CommunityActivity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Runs the default response handling first, then enters the returned category on the UI
         * thread with setAdapter true so the fragment found by tag shows it.
         */
        public void onGroupsTree(final APIRes.GetPublicGroupsTree tree) {
            super.onResponse(tree);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.enterCategory(tree.publicCategory, true);
                }
            });
        }

        @Override
        public void onError(int status, String message) {
            Log.w(TAG, "onError: " + status + " " + message);
            // Backs out of the empty fragment alone, which pushed no category; with no category
            // left on the stack there is nothing to show, and the screen closes.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (activity.mCategoryStack.isEmpty()) {
                        activity.finish();
                    } else {
                        activity.getSupportFragmentManager().popBackStack();
                    }
                }
            });
            super.onError(status, message);
        }

        @Override
        public void onError(Throwable e) {
            // A Throwable goes through the status path with status -1; String.valueOf turns a null
            // message into "null".
            onError(-1, String.valueOf(e.getMessage()));
        }

        @Override
        public void onResponse(Object response) {
            onGroupsTree((APIRes.GetPublicGroupsTree) response);
        }

    }

    /**
     * Fetches one group and routes to its chat. The handler on the main looper lets onGroupLoaded
     * dismiss the dialog and start the route on the UI thread.
     */
    private static final class GroupOpenCallback extends CoreAPI.DefaultAPICallback {

        private final Handler handler = new Handler(Looper.getMainLooper());

        public CustomProgressDialog dialog;

        public GroupDetailValue group;

        public GroupOpenCallback(Context context, GroupDetailValue group) {
            super(context);
            this.group = group;
        }

        public void setDialog(CustomProgressDialog dialog) {
            this.dialog = dialog;
            setProgress(dialog);
        }

        /**
         * Merges the fetched group into the stored detail and saves the user and the detail keyed
         * by the user's uid. It then builds a chat route with the group id, type Public, the
         * stream host and, if one was stored, the tapped category's id. Nothing is routed when the
         * merge returns null.
         */
        public void onGroupLoaded(APIRes.GetGroup result) {
            final GroupValue raw = result.group;
            final UserValue user = AccountDatastore.getCurrentUser();

            final GroupDetailValue detail = GroupValueUtils.updateGroupDetailValue(group, raw);
            if (detail != null) {
                AccountDatastore.setCurrentUser(user);
                TransactionDatastore
                        .setGroupDetail(detail, user.getUid());

                final Bundle bundle = new Bundle();
                bundle.putString("path", "/grouplist/chat");
                bundle.putString("gid", detail.getUid());
                bundle.putString("type", CommunityActivity.PUBLIC);
                bundle.putString("streamHost", detail.getStreamHost());

                // Set in onItemClick when a category row was tapped in this activity; onDestroy
                // removes it.
                Object value = TransactionDatastore.getValue("FROM_CATEGORY_ID");
                if (value != null) {
                    bundle.putString("EXTRA_CATEGORY_ID", (String) value);
                }

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.dismiss();
                        PathRouter.startPath(bundle);
                    }
                });
            }
        }

        @Override
        public void onResponse(Object response) {
            onGroupLoaded((APIRes.GetGroup) response);
        }

    }

    /**
     * Does nothing when context is null; otherwise it shows a cancelable dialog and requests the
     * group with the current user's token.
     */
    public static void openPublicGroup(GroupDetailValue group, Context context) {
        if (context != null) {
            final CustomProgressDialog dialog = new CustomProgressDialog(context);
            dialog.setMessage(context.getString(R.string.lobi_loading_loading));
            dialog.setCancelable(true);
            dialog.show();

            final Map<String, String> params = new HashMap<String, String>();
            final UserValue user = AccountDatastore.getCurrentUser();
            params.put("token", user.getToken());
            params.put("uid", group.getUid());

            final GroupOpenCallback callback = new GroupOpenCallback(context, group);
            callback.setDialog(dialog);
            CoreAPI.getGroup(params, callback);
        }
    }

    private void setActionBarTitle(String text) {
        mActionBarContent.setText(text);
    }

    /**
     * A null category is ignored and leaves mCurrentCategory unchanged. An empty title keeps the
     * action bar's previous text.
     */
    private void storeCurrentCategory(final PublicCategoryValue category) {
        if (category == null) {
            return;
        }
        mCurrentCategory = category;
        if (!mCurrentCategory.getTitle().equals("")) {
            setActionBarTitle(category.getTitle());
        }
    }

    /**
     * setAdapter is true for server responses, which must fill the empty fragment, and false when
     * the fragment was created with the category in its arguments. Either way the category is
     * pushed and becomes current.
     */
    public void enterCategory(final PublicCategoryValue category, boolean setAdapter) {
        if (setAdapter) {
            CategoryFragment fragment =
                    (CategoryFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment != null) {
                fragment.updateCategory(category);
            }
        }

        mCategoryStack.add(category);
        storeCurrentCategory(category);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Three modes. With nothing loaded yet it closes. In normal mode, back with [root, A, B] pops
     * B's fragment, leaves [root, A] and shows A's title, and with a single entry it closes. In
     * load-parent mode the branches below apply.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentCategory == null) {
            super.finish();
            return;
        } else if (!mLoadParentValue) {
            // Normal behavior
            if (mCategoryStack.size() > 1) {
                super.onBackPressed();
                mCategoryStack.remove(mCategoryStack.size() - 1);
                storeCurrentCategory(mCategoryStack.get(mCategoryStack.size() - 1));
            } else {
                super.finish();
            }
            return;
        }

        // parent values are loaded on demand when the stack runs out
        String parent = mCurrentCategory.getParent();
        // A root category closes, a deeper stack pops as in normal mode, and the last non-root
        // entry loads its parent unless the parent is empty or "-1", which closes the screen.
        if ("root".equals(mCurrentCategory.getType())) {
            // If type is root, finish
            finish();
        } else if (mCategoryStack.size() > 1) {
            // If it contained more than one parent,
            // pop fragment and set current category
            super.onBackPressed();
            mCategoryStack.remove(mCategoryStack.size() - 1);
            storeCurrentCategory(mCategoryStack.get(mCategoryStack.size() - 1));
        } else {
            // remove fragment when parent category is not root
            if (!TextUtils.isEmpty(parent)
                    && !"-1".equals(parent)) {
                storeCurrentCategory(null);
                // The stack is cleared and the current fragment popped before loading, so
                // loadPublicGroupsTree adds a fresh empty fragment and the response pushes the
                // parent as the only entry. Until then the stack is empty, so a failed load closes
                // the activity.
                mCategoryStack.clear();
                getSupportFragmentManager().popBackStack();
                loadPublicGroupsTree(parent);
            } else {
                Log.i(TAG, "parent value is empty!");
                finish();
            }
        }
    }

    /**
     * Each group in the topic becomes a "group" entry, so CategoryFragment treats the result as a
     * group list. The other constructor values are fixed literals, and the ad is built from an
     * empty JSON object.
     */
    public PublicCategoryValue convertTopicValue(TopicsValue value) {
        List<Pair<String, GroupInterface>> items = new ArrayList<Pair<String, GroupInterface>>();
        for (GroupDetailValue group : value.getGroups()) {
            items.add(new Pair<String, GroupInterface>("group", group));
        }
        PublicCategoryValue category = new PublicCategoryValue("", value.getTitle(),
                value.getDescription(), "group", "-1", "", "", true, true, null,
                new PublicCategoryValue.RelatedAd(new JSONObject()), items);
        return category;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();
        // An intent carrying a data URI is handed to IntentUtils.startPublicGroupsTree, and this
        // instance closes before any layout is set.
        if (uri != null) {
            finish();
            IntentUtils.startPublicGroupsTree(this, uri);
            return;
        }

        setContentView(R.layout.lobi_community_activity);

        ActionBar actionBar = (ActionBar) findViewById(R.id.lobi_action_bar);
        DebugAssert.assertNotNull(actionBar);

        mActionBarContent = (ActionBar.BackableContent) actionBar.getContent();
        mActionBarContent.setOnBackButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommunityActivity.this.onBackPressed();
            }
        });

        actionBar.setupNotifications(NotificationUtil.NotificationSDKType.ChatSDK);
        actionBar.getNotifications(NotificationUtil.NotificationSDKType.ChatSDK, null);

        SearchBox box = (SearchBox) findViewById(R.id.lobi_search_box);
        // The search field cannot take focus; a tap opens the search route scoped to the current
        // category's id, and taps do nothing until a category is loaded.
        box.getEditText().setFocusable(false);
        box.getEditText().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PublicCategoryValue category = mCurrentCategory;
                if (category == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("path", "/community/search");
                bundle.putString("gid", category.getId());
                PathRouter.startPath(bundle);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // The extras are read without a null check. A missing category id gives null, which loads
        // the tree without a category parameter.
        mLoadParentValue = bundle.getBoolean(EXTRAS_LOAD_PARENT_VALUE, false);
        final String id = bundle.getString(EXTRA_CATEGORY_ID);
        loadPublicGroupsTree(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the category id stored by row taps, so a group opened later does not carry this
        // screen's category.
        TransactionDatastore.deleteValue("FROM_CATEGORY_ID");
    }

}
