/*
 * Backs a list of mixed rows, each a pair of a type string and a GroupInterface value. addEntries
 * appends rows and notifies the list. A pair typed "group" whose value is a GroupDetailValue is
 * wrapped in a GroupItem built with the context, and every other pair is kept as given. getView
 * reuses one row layout and its GroupViewHolder for both kinds: GroupItem values bind as groups,
 * and the rest are drawn as categories.
 */
package com.melvodor.lobi.sdk.chat.activity.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupInterface;
import com.melvodor.lobi.libnakamap.value.PublicCategoryValue;
import com.melvodor.lobi.sdk.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a community category: child categories and groups. A group entry is kept as a GroupItem,
 * so its styled name is made once.
 */
public class CommunityListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Rows in display order. clear empties the list without notifying it, so the next addEntries
     * call, which does notify, redraws it.
     */
    private final List<Pair<String, GroupInterface>> entries = new ArrayList<Pair<String, GroupInterface>>();

    public CommunityListAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        entries.clear();
    }

    public void addEntries(List<Pair<String, GroupInterface>> items) {
        for (Pair<String, GroupInterface> item : items) {
            // Both checks must hold. A "group" pair whose value is not a GroupDetailValue is kept
            // unwrapped, and getView then draws it as a category.
            if ("group".equals(item.first) && item.second instanceof GroupDetailValue) {
                entries.add(new Pair<String, GroupInterface>(item.first,
                        new GroupItem(context, (GroupDetailValue) item.second)));
            } else {
                entries.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public Pair<String, ?> getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position).second;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a row across clear and addEntries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.lobi_group_public_list_item, null);
            v.setTag(new GroupViewHolder(v));
        }
        GroupViewHolder holder = (GroupViewHolder) v.getTag();
        GroupInterface value = entries.get(position).second;
        // Only addEntries makes GroupItem values. Every other entry reaches the else branch and
        // must be a PublicCategoryValue for its cast.
        if (value instanceof GroupItem) {
            GroupItem item = (GroupItem) value;
            holder.bind(item.detail, item.styledName);
        } else {
            // A category row: its icon, title and description.
            PublicCategoryValue category = (PublicCategoryValue) value;
            holder.icon.loadImage(category.getIcon(), 128);
            holder.title.setText(category.getTitle());
            holder.time.setText(category.getDescription());
            // A recycled row may still show a group's member count, so it is blanked. The time
            // view holds the category description instead.
            holder.memberCount.setText("");
        }
        return v;
    }
}
