/*
 * Searches public groups as the user types, lists the results, and opens a group when it is
 * tapped. Text changes are debounced through a main-looper handler: each edit replaces any pending
 * search message with a new one delayed by SEARCH_INTERVAL, so only text left unchanged that long
 * reaches searchPublicGroups. That method sends the token, the optional category from the gid
 * extra and the query. The response callback then swaps the adapter's whole list on the UI thread.
 * The adapter wraps each result in a GroupItem and hands the tapped item's detail to
 * CommunityActivity.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.SearchBox;
import com.melvodor.lobi.libnakamap.components.UIEditText;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCommunityActivity extends PathRoutedActivity {
    public static final String PATH_COMMUNITY_SEARCH = "/community/search";
    public static final String PATH_TUTORIAL_COMMUNITY_SEARCH = "/tutorial_search";

    protected static final String TAG = "[search]";
    /**
     * Debounce delay in milliseconds: typing a, ab, abc 100 ms apart searches only abc, 200 ms
     * after the last key.
     */
    protected static final long SEARCH_INTERVAL = 200L;

    public static final String EXTRA_GID = "gid";

    /**
     * Message what code for a queued search; the message obj carries the query string.
     */
    protected static final int SEARCH_PUBLIC_GROUPS = 2000;

    private GroupAdapter mAdapter;

    /**
     * Read once, when the activity object is constructed, so every search from this screen uses
     * that user's token.
     */
    private final UserValue mUserValue = AccountDatastore.getCurrentUser();
    private CustomProgressDialog mProgress;
    private String mCategoryId;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Only feeds the verbose log of the gap between handled messages; it does not gate
        // searches.
        private long lastTime = System.currentTimeMillis();

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            long now = System.currentTimeMillis();
            Log.v(TAG, "diff: " + (now - lastTime) + " ms");
            lastTime = now;
            // Runs on the main thread, because the handler is bound to the main looper.
            switch (msg.what) {
            case SEARCH_PUBLIC_GROUPS:
                // The query is the text captured when the message was queued, not the box's
                // current text.
                searchPublicGroups((String)msg.obj);
                break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // A missing gid leaves mCategoryId null, and the search is then sent without a category.
        mCategoryId = getIntent().getExtras().getString(EXTRA_GID);
        setContentView(R.layout.lobi_public_groups_search);
        ActionBar ab = (ActionBar)findViewById(R.id.lobi_action_bar);
        DebugAssert.assertNotNull(ab);
        ActionBar.BackableContent content = (ActionBar.BackableContent)ab.getContent();
        ab.removeAllActionBarButton();
        content.setText(R.string.lobi_search_public_groups);
        content.setOnBackButtonClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
                );

        ((SearchBox)findViewById(R.id.lobi_search_box)).getEditText()
                .setOnTextChangedListener(
                        new UIEditText.OnTextChangedListener() {
                            @Override
                            public void onTextChanged(UIEditText v,
                                    CharSequence s, int start, int lengthBefore,
                                    int lengthAfter) {
                                String str = v.getText().toString();
                                // Clearing the box schedules nothing and does not remove a search
                                // already queued, so the last non-empty text can still be
                                // searched.
                                if (!TextUtils.isEmpty(str)) {
                                    // Dropping the queued message first is what makes only the
                                    // latest text get searched.
                                    mHandler.removeMessages(SEARCH_PUBLIC_GROUPS);
                                    Message msg = mHandler.obtainMessage(
                                            SEARCH_PUBLIC_GROUPS, str);
                                    mHandler.sendMessageDelayed(msg, SEARCH_INTERVAL);
                                }
                            }
                        });

        mAdapter = new GroupAdapter(this);
        ListView lv = (ListView) findViewById(R.id.lobi_search_friend_list);
        lv.setAdapter(mAdapter);

        final Context activity = this;

        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        GroupItem item = mAdapter.getGroupItem(position);
                        if (item != null) {
                            // Clears any stored FROM_CATEGORY_ID entry before the group is opened
                            // from this screen.
                            TransactionDatastore.deleteValue("FROM_CATEGORY_ID");
                            GroupDetailValue detail = item.detail;
                            CommunityActivity.openPublicGroup(detail, activity);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void searchPublicGroups(String query) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("token", mUserValue.getToken());
        if (mCategoryId != null) {
            params.put("category", mCategoryId);
        }
        params.put("q", query);

        CoreAPI.getPublicGroupsSearch(params, mOnGetPublicGroupsSearch);
    }

    private final CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsSearch> mOnGetPublicGroupsSearch = new CoreAPI.DefaultAPICallback<APIRes.GetPublicGroupsSearch>(
            this) {

        public void handleResult(final APIRes.GetPublicGroupsSearch result) {
            // setGroups changes the adapter's list and notifies its views, which must happen on
            // the UI thread; runOnUiThread runs the task at once if already there and otherwise
            // posts it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setGroups replaces rather than appends, so each response shows only its own
                    // groups.
                    mAdapter.setGroups(result.groupDetails);
                }
            });
        }

        @Override
        public void onResponse(APIRes.GetPublicGroupsSearch result) {
            handleResult(result);
        }

    };

    /**
     * Holds the GroupItem rows; the list changes only through setGroups and appendGroups, and each
     * call notifies the list view once.
     */
    private static final class GroupAdapter extends BaseAdapter {
        private final List<GroupItem> items;
        private final Context context;
        private final LayoutInflater inflater;
        /**
         * Pixel size of lobi_padding_low, used for each row's top padding.
         */
        private final int padding;

        GroupAdapter(Context context) {
            items = new ArrayList<GroupItem>();
            this.context = context;
            inflater = LayoutInflater.from(context);
            padding = context.getResources().getDimensionPixelSize(R.dimen.lobi_padding_low);
        }

        /**
         * Relies on the holder tag that getView sets when it inflates a row, so it works only on
         * views created there.
         */
        private void bindView(View v, GroupItem item) {
            ((GroupViewHolder) v.getTag()).bind(item.detail, item.styledName);
        }

        public GroupItem getGroupItem(int position) {
            return items.get(position);
        }

        public void setGroups(List<GroupDetailValue> groups) {
            items.clear();
            appendGroups(groups);
        }

        public void appendGroups(List<GroupDetailValue> groups) {
            for (GroupDetailValue group : groups) {
                // Each group is styled for emoticons here, once, when it enters the list.
                items.add(new GroupItem(context, group));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getGroupItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id does not follow its group when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // A new row gets its view holder as tag right away; recycled views already carry
                // one.
                v = inflater.inflate(R.layout.lobi_group_public_list_item, null);
                GroupViewHolder holder = new GroupViewHolder(v);
                v.setTag(holder);
            }
            // the first row gets double top padding
            int top = position == 0 ? padding * 2 : padding;
            // Set on every bind because a recycled view keeps the padding of its last row: with a
            // padding of 8 px, row 0 gets 16, and a view reused from row 0 for row 5 goes back to
            // 8.
            v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
            bindView(v, getGroupItem(position));
            return v;
        }
    }
}
