/*
 * Serves as the base of the group-list pages. Static helpers turn groups, each optionally paired
 * with a user, into GroupItems stamped with the user's last chat time read from
 * TransactionDatastore. The instance part keeps one progress dialog under a fixed key and
 * registers with GroupListActivity while attached. It writes the last refresh time to the
 * pull-down header and to storage, and calls the subclass's refresh when the page resumes after a
 * pause. Subclasses supply refresh and setLoading, and must set listView and pullDownComponent
 * before addBottomPadding or updateLastRefresh is called.
 */
package com.melvodor.lobi.libnakamap.chatlists;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.DialogManager;
import com.melvodor.lobi.libnakamap.components.ListOverScroller;
import com.melvodor.lobi.libnakamap.components.PullDownOverScrollComponent;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.utils.TimeUtil;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.group.GroupListActivity;
import com.melvodor.lobi.sdk.chat.activity.group.PageFragment;

import java.util.ArrayList;
import java.util.List;

abstract public class GroupListBaseFragment extends PageFragment {
    /**
     * A null context or list gives an empty list. Each group is looked up under the key "<user
     * uid>:<group uid>" (for example "u1:g9") in one batch from "LAST_CHAT_AT", and results are
     * read by the same index i as values.
     */
    public static final List<GroupItem> buildItems(Context context, List<Pair<GroupDetailValue, UserValue>> values, String query) {
        List<GroupItem> items = new ArrayList<GroupItem>();
        if (context == null || values == null) {
            return items;
        }

        final UserValue currentUser = AccountDatastore.getCurrentUser();

        List<String> ids = new ArrayList<String>();
        int size = values.size();
        for (int i = 0; i < size; i++) {
            final GroupDetailValue group = values.get(i).first;
            ids.add(currentUser.getUid() + ":" + group.getUid());
        }

        // Groups with no stored chat time get the stored signup time, or 0 if none is stored.
        final long defaultTime = TransactionDatastore.getKKValue("SIGNUP", "LAST_SIGNUP", 0l);
        List<com.melvodor.lobi.libnakamap.collection.Pair<String, Long>> lastChatAts =
            TransactionDatastore.getKKValues("LAST_CHAT_AT", ids, defaultTime);

        int psize = values.size();
        for (int i=0; i<psize; i++) {
            Log.v("nakamap", "[last_chat_at] " + lastChatAts.get(i).second);
            // userName comes from the paired user and is null when there is none, as with every
            // pair from toPairs.
            final GroupItem item = new GroupItem(
                context,
                values.get(i).first,
                lastChatAts.get(i).second,
                query,
                values.get(i).second != null ? values.get(i).second.getName() : null);
            items.add(item);
        }

        return items;
    }

    /**
     * Pairs each group with a null user for buildItems. A null list throws NullPointerException in
     * the loop.
     */
    public static final List<com.melvodor.lobi.libnakamap.collection.Pair<GroupDetailValue, UserValue>> toPairs(List<GroupDetailValue> values) {
        List<com.melvodor.lobi.libnakamap.collection.Pair<GroupDetailValue, UserValue>> items = new ArrayList<com.melvodor.lobi.libnakamap.collection.Pair<GroupDetailValue, UserValue>>();

        for (GroupDetailValue value : values) {
            items.add(new com.melvodor.lobi.libnakamap.collection.Pair<GroupDetailValue, UserValue>(value, null));
        }
        return items;
    }

    public static final class GroupItem {
        public final GroupDetailValue group;
        public final long lastChatAt;

        public final String query;
        public final String userName;

        GroupItem(Context context, GroupDetailValue group, long lastChatAt, String query, String userName) {
            this.group = group;
            this.lastChatAt = lastChatAt;
            this.query = query;
            this.userName = userName;
        }

        /**
         * Items are equal when their groups share a uid, whatever their lastChatAt, query or
         * userName. For anything that is not a GroupItem, Object.equals returns false, and
         * hashCode uses the same uid.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof GroupItem) {
                return TextUtils.equals(((GroupItem) o).group.getUid(), group.getUid());
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int hashCode() {
            return group.getUid().hashCode();
        }
    }

    /**
     * showProgressDialog does nothing while this is null.
     */
    public Context context;
    private final DialogManager dialogManager = new DialogManager();

    protected PullDownOverScrollComponent pullDownComponent;
    protected ListOverScroller overScroller;

    public ListView listView;
    protected abstract void refresh();

    /**
     * Lets onResume refresh only on a return from a pause, not on the first resume.
     */
    private boolean paused = false;

    protected View emptyView;

    private String searchKey;

    protected abstract void setLoading(boolean loading);

    /**
     * The same short time string is both shown in the pull-down header and stored asynchronously
     * under LAST_GROUPS_REFRESH_AT, keyed by the current user's uid.
     */
    public void updateLastRefresh() {
        setLoading(false);
        String date = TimeUtil.getShortTime(System.currentTimeMillis());
        String txt = getString(R.string.lobi_last, date);
        pullDownComponent.getUpdateTextView().setText(txt);

        String uid = AccountDatastore.getCurrentUser().getUid();
        TransactionDatastoreAsync.setKKValue("LAST_GROUPS_REFRESH_AT", uid, date, null);
    }

    /**
     * The spacer is as tall as the banner-height dimension and is added as a non-selectable
     * footer.
     */
    protected final void addBottomPadding() {
        // 下にほんの少し隙間を入れる
        final View v = new View(getActivity());
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.lobi_chat_game_page_banner_height)));
        listView.addFooterView(v, null, false);
    }

    public final void showProgressDialog() {
        if (context == null) {
            return;
        }

        // Any dialog already under this key is dismissed first, so at most one progress dialog is
        // shown.
        dialogManager.dismiss("PROGRESS_DIALOG");

        CustomProgressDialog pd = new CustomProgressDialog(context);
        pd.setCancelable(true);
        pd.setMessage(getString(R.string.lobi_loading_loading));
        dialogManager.show("PROGRESS_DIALOG", pd);
    }

    /**
     * Posts the dismissal to the UI thread so any thread can call it; it does nothing once the
     * fragment is detached.
     */
    public final void dismissProgressDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialogManager.dismiss("PROGRESS_DIALOG");
            }
        });
    }

    public final String getSearchKey() {
        return searchKey;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration lasts while the fragment is attached; onDetach undoes it.
        if (activity instanceof GroupListActivity) {
            ((GroupListActivity) activity).registerListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        dialogManager.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        if (activity instanceof GroupListActivity) {
            ((GroupListActivity) activity).unregisterListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes once on return, then clears the flag so further resumes without a pause do
        // nothing.
        if (paused) {
            refresh();
            paused = false;
        }
    }
}
