/*
 * Shows the friend page: a searchable list of friends fetched from the server, a header row for
 * the signed-in user with a settings button, and footers for loading, no friends and no search
 * hits. A fetch is started by onPageSelected, or by onResume when the page was selected before the
 * fragment had an activity. It runs at most once a minute, timed by lastLoadedAt. The reply goes
 * through showFriends into FriendAdapter, which keeps the full list and a filtered list.
 * FriendFilter rebuilds the filtered list off the UI thread and hands it back to the UI thread,
 * which runs the no-hit check.
 */
package com.melvodor.lobi.libnakamap.chatlists;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.components.ImageLoaderCircleView;
import com.melvodor.lobi.libnakamap.components.SearchBox;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.TimeUtil;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.activity.menu.MenuActivity;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.ChatSDKModuleBridge;
import com.melvodor.lobi.sdk.chat.activity.group.PageFragment;
import com.melvodor.lobi.sdk.utils.EmoticonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FriendListFragment extends PageFragment {
    public static final String TAG = FriendListFragment.class.getSimpleName();

    private FriendAdapter adapter;

    private SearchBox searchBox;
    private View headerMyAccountContainer;

    private View loadingFooter;
    private View notFoundView;
    private View notHitView;

    /**
     * Time of the last successful response; null until one arrives. It decides staleness, whether
     * the loading footer appears, and whether a failed fetch shows the not-found view.
     */
    private Date lastLoadedAt;
    /**
     * Set when a page is selected before the fragment has an activity; onResume clears it and runs
     * the fetch that was put off.
     */
    private boolean refreshPending;

    public static FriendListFragment newInstance() {
        return new FriendListFragment();
    }

    /**
     * A null or empty list shows the not-found view and hides the search box. It leaves the
     * adapter's current users unchanged. Friends hide the not-found view again.
     */
    private void showFriends(List<UserValue> users) {
        boolean hasFriends = users != null && users.size() > 0;
        if (hasFriends) {
            notFoundView.setVisibility(View.GONE);
            adapter.setUsers(users);
            // The current search text applies to the new list too.
            adapter.applyFilter(searchBox.getEditText().getText().toString(), null);
        } else {
            notFoundView.setVisibility(View.VISIBLE);
        }
        searchBox.setVisibility(hasFriends ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing while the last load is under a minute old. With no stored ids it shows the
     * not-found view without a network call.
     */
    private void fetchFriends() {
        if (!isStale()) {
            return;
        }

        // The stored string is sent unchanged as target_user_ex_ids; a missing or empty value
        // means there is nothing to ask for.
        String exids = (String) AccountDatastore.getValue("customFriendListExids");
        if (TextUtils.isEmpty(exids)) {
            showFriends(null);
            return;
        }

        // Only the first load shows the loading footer; later refreshes keep the current list on
        // screen until the reply replaces it.
        if (lastLoadedAt == null) {
            notFoundView.setVisibility(View.GONE);
            loadingFooter.setVisibility(View.VISIBLE);
        }

        Map<String, String> param = new HashMap<String, String>();
        param.put("token", AccountDatastore.getCurrentUser().getToken());
        param.put("target_user_ex_ids", exids);
        // Each callback makes its view changes through runOnUiThreadIfAttached rather than
        // touching the views directly.
        CoreAPI.getMeChatFriends(param, new CoreAPI.DefaultAPICallback<APIRes.GetMeChatFriends>(getActivity()) {
            // Shared by both error forms. If an earlier load succeeded, the old list stays, and
            // lastLoadedAt is left as it was, so the next stale check retries. If nothing was ever
            // loaded, the not-found view is shown.
            private void finishLoading() {
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooter.setVisibility(View.GONE);
                        if (lastLoadedAt == null) {
                            showFriends(null);
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                super.onError(code, msg);
                finishLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                finishLoading();
            }

            @Override
            public void onResponse(final APIRes.GetMeChatFriends res) {
                super.onResponse(res);
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        loadingFooter.setVisibility(View.GONE);
                        // Stamped before showFriends, so an empty reply also counts as a load: it
                        // shows the not-found view and blocks refetching for a minute.
                        lastLoadedAt = new Date();
                        showFriends(res.users);
                    }
                });
            }
        });
    }

    /**
     * True before the first success, or once TimeUtil.isElapsedTime reports that 60000 ms (one
     * minute) have passed since it.
     */
    private boolean isStale() {
        return lastLoadedAt == null || TimeUtil.isElapsedTime(lastLoadedAt, TimeUnit.MINUTES.toMillis(1));
    }

    @Override
    public void onPageSelected(int position) {
        // Without an activity the fetch cannot run its callback against the activity, so it is
        // deferred to onResume.
        if (getActivity() == null) {
            refreshPending = true;
            return;
        }
        fetchFriends();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built here rather than in onCreateView so it exists before setAdapter and keeps its
        // users if the view is created again.
        adapter = new FriendAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.lobi_chat_friend_list_fragment, container, false);

        final ListView friendsListView = (ListView) v.findViewById(R.id.lobi_chat_friends_list_view);

        searchBox = (SearchBox) v.findViewById(R.id.lobi_chat_friends_search_box);

        searchBox.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The user's own row is hidden whenever any search text is present and returns
                // when the text is cleared.
                headerMyAccountContainer.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);

                // With no friends loaded the filter is skipped, so the no-hit view is not touched
                // and only the not-found view speaks for an empty list.
                if (adapter.size() <= 0) {
                    return;
                }

                // Apply filter; it runs on another thread, so its hits are counted when it is done
                adapter.applyFilter(s.toString(), new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // NoResultView
                        final boolean hit = (count > 0);
                        // The count is the size of the filtered list. For example, text that
                        // matches no name gives 0, which shows the no-hit footer; any match hides
                        // it again.
                        notHitView.setVisibility(hit ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });

        // Added before setAdapter, as older ListView versions require. Rows in the list are offset
        // by this header, but getView still receives adapter positions.
        final View myAccountHeader = inflater.inflate(R.layout.lobi_chat_friend_list_header_container, friendsListView, false);
        friendsListView.addHeaderView(myAccountHeader);
        headerMyAccountContainer = myAccountHeader.findViewById(R.id.lobi_chat_friend_header_my_account_container);
        final View myAccountView = myAccountHeader.findViewById(R.id.lobi_chat_friend_header_my_account);
        // Reuses the list-row holder for the user's own row; only this row makes the settings
        // button visible.
        final FriendViewHolder viewHolder = new FriendViewHolder(myAccountView);
        viewHolder.settingButton.setVisibility(View.VISIBLE);
        // Bound once when the view is created, so changes to the current user appear only when the
        // view is built again.
        viewHolder.bind(AccountDatastore.getCurrentUser());
        viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActivity.startSettingMenuFromChatSDK(false);
            }
        });

        // Footers show below the rows in the order they are added: loading, not found, no hit,
        // then the margin.
        final View footerContainer = inflater.inflate(R.layout.lobi_chat_loading_footer, friendsListView, false);
        loadingFooter = footerContainer.findViewById(R.id.lobi_loading_footer_container);
        // Hidden until fetchFriends starts the first load.
        loadingFooter.setVisibility(View.GONE);
        friendsListView.addFooterView(footerContainer);

        final View notFoundContainer = inflater.inflate(R.layout.lobi_chat_friend_list_fragment_not_found_view, friendsListView, false);
        notFoundView = notFoundContainer.findViewById(R.id.lobi_chat_friend_list_fragment_not_found_container);
        // データがないときだけfooterに表示する
        notFoundView.setVisibility(View.GONE);
        friendsListView.addFooterView(notFoundContainer);

        final View notHitContainer = inflater.inflate(R.layout.lobi_chat_friend_list_fragment_not_hit_view, friendsListView, false);
        notHitView = notHitContainer.findViewById(R.id.lobi_chat_friend_list_fragment_not_hit_container);
        // 検索がヒットしなかったときだけfooterに表示する
        notHitView.setVisibility(View.GONE);
        friendsListView.addFooterView(notHitContainer);

        final View margin = inflater.inflate(R.layout.lobi_group_list_margin_view, friendsListView, false);
        // 下にほんの少し隙間を入れる
        friendsListView.addFooterView(margin);

        // Set after every header and footer has been added.
        friendsListView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshPending) {
            refreshPending = false;
            fetchFriends();
        }
    }

    /**
     * getCount and getView read visibleUsers, while the filter always works from allUsers. Both
     * point to the same list after setUsers, until a filter result with a different order or
     * membership replaces visibleUsers.
     */
    public static class FriendAdapter extends BaseAdapter {
        // コレクション
        private volatile List<UserValue> allUsers = new ArrayList<UserValue>();

        // フィルタ後のコレクション
        private List<UserValue> visibleUsers = allUsers;

        private final LayoutInflater inflater;
        private FriendFilter filter;

        public FriendAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            filter = new FriendFilter();
        }

        /**
         * Counts all loaded users, not just the filtered ones, so callers can tell whether any
         * friends exist at all.
         */
        public int size() {
            return allUsers.size();
        }

        // visibleUsersがフィルタ後のコレクションなので、インデックスは同じ
        public UserValue getUser(int index) {
            return visibleUsers.get(index);
        }

        /**
         * Null becomes "", which performFiltering maps to the full list. A listener, if given, is
         * told the number of hits once the filter has run.
         */
        public void applyFilter(String query, Filter.FilterListener listener) {
            if (query == null) {
                query = "";
            }
            filter.filter(query, listener);
        }

        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread, so only
         * publishResults changes visibleUsers.
         */
        private class FriendFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // 文字列でフィルタリングし、visibleUsersを構築する
                String query = constraint.toString().toLowerCase();
                List<UserValue> filtered = null;
                if (TextUtils.isEmpty(query)) {
                    // 空だったらすべて
                    filtered = allUsers;
                } else {
                    // フィルタリング
                    filtered = new ArrayList<UserValue>();
                    for (UserValue user : allUsers) {
                        String name = user.getName();
                        // Users with a null name never match a non-empty query.
                        if (name != null && name.toLowerCase().contains(query)) {
                            filtered.add(user);
                        }
                    }
                }

                final FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Compares old and new lists by uid, position by position, so a repeated query
                // does not redraw the list. For example, [u1,u2] against [u1,u2] is unchanged,
                // while [u2,u1] or [u1] counts as changed.
                List<UserValue> filtered = (List<UserValue>) results.values;
                boolean changed = false;
                if (filtered.size() == visibleUsers.size()) {
                    for (int i = 0; i < visibleUsers.size(); i++) {
                        if (!visibleUsers.get(i).getUid().equals(filtered.get(i).getUid())) {
                            changed = true;
                            break;
                        }
                    }
                } else {
                    changed = true;
                }
                if (changed) {
                    visibleUsers = filtered;
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * A null list is ignored. Any other list resets visibleUsers to everything, so showFriends
         * applies the search text again right after.
         */
        public void setUsers(final List<UserValue> list) {
            if (list == null) {
                return;
            }

            // New lists, not the old ones refilled: a filter may still be reading those on the
            // filter thread.
            allUsers = new ArrayList<UserValue>(list);

            visibleUsers = allUsers;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleUsers.size();
        }

        @Override
        public Object getItem(final int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id is just the position, so ids are not stable across filtering.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            FriendViewHolder viewHolder;
            // A recycled view that carries no holder tag is treated like a missing one and
            // inflated fresh.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.lobi_chat_friend_list_item, parent, false);
                viewHolder = new FriendViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FriendViewHolder) convertView.getTag();
            }

            final UserValue user = visibleUsers.get(position);
            viewHolder.bind(user);

            // Set again on every bind so a recycled row opens the profile of the user it now
            // shows.
            convertView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatSDKModuleBridge.startChatProfile(user);
                }
            });

            return convertView;
        }

    };

    public static class FriendViewHolder {
        public final ImageLoaderCircleView icon;
        public final TextView name;
        public final ImageView settingButton;

        public FriendViewHolder(View v) {
            icon = (ImageLoaderCircleView) v.findViewById(R.id.lobi_chat_friend_list_item_icon);
            name = (TextView) v.findViewById(R.id.lobi_chat_friend_list_item_name);
            settingButton = (ImageView) v.findViewById(R.id.lobi_chat_friend_list_item_setting);
        }

        public void bind(UserValue user) {
            // A null user leaves the views exactly as they were.
            if (user == null) {
                return;
            }
            icon.loadImage(user.getIcon());
            // The name is converted to spanned text through EmoticonUtil before display.
            name.setText(EmoticonUtil.getEmoticonSpannedText(name.getContext(), user.getName()));
        }
    }
}
