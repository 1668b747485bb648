/*
 * Models one node of the public community tree, built either from server JSON or from a Parcel.
 * When built from JSON, the items helper walks the node's "items" array and makes a nested
 * PublicCategoryValue for each "category" entry, which parses its own items in turn, and a
 * GroupDetailValue for every other entry. Each item is kept as a pair of its kind string and the
 * parsed value. As a GroupInterface, the node shows its id as uid and its title as name, and it
 * always reports PUBLIC. writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.melvodor.lobi.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.lobi.libnakamap.collection.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the public community tree. JSON: {"id", "title", "description", "type" ("root",
 * "category" or "group": what its items are), "parent" ("-1" at the top), "icon", "next_page" (cursor
 * of the next page of items, "-1" when none), "has_prize", "is_authorized_root", "topics": [topic, ...]
 * (root only), "related_ad": {...}, "items": [{"kind": "category" or "group", "value": {...}}, ...]}.
 */
public class PublicCategoryValue implements GroupInterface, Parcelable {
    private final String id;
    private final String title;
    private final String description;
    private final String type;
    private final String parent;
    private final String icon;
    private final String nextPage;
    private final boolean hasPrize;
    private final boolean authorizedRoot;
    private final List<TopicsValue> topics;
    private final RelatedAd relatedAd;
    private final List<Pair<String, GroupInterface>> items;

    /**
     * A null topics list becomes an empty list. The items list is kept as given, not copied, and
     * must not be null, because writeToParcel reads its size.
     */
    public PublicCategoryValue(String id, String title, String description, String type, String parent,
            String icon, String nextPage, boolean hasPrize, boolean authorizedRoot, List<TopicsValue> topics,
            RelatedAd relatedAd, List<Pair<String, GroupInterface>> items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.parent = parent;
        this.icon = icon;
        this.nextPage = nextPage;
        this.hasPrize = hasPrize;
        this.authorizedRoot = authorizedRoot;
        this.topics = topics != null ? topics : new ArrayList<TopicsValue>();
        this.relatedAd = relatedAd;
        this.items = items;
    }

    public PublicCategoryValue(JSONObject json) {
        // Only an absent "parent" or "next_page" key falls back to "-1". A RelatedAd is always
        // built, so relatedAd is never null after this constructor.
        this(json.optString("id"), json.optString("title"), json.optString("description"),
                json.optString("type"), json.optString("parent", "-1"), json.optString("icon"),
                json.optString("next_page", "-1"), json.optBoolean("has_prize"),
                json.optBoolean("is_authorized_root"), topics(json.optJSONArray("topics")),
                new RelatedAd(json.optJSONObject("related_ad")), items(json.optJSONArray("items")));
    }

    private static List<TopicsValue> topics(JSONArray array) {
        List<TopicsValue> list = new ArrayList<TopicsValue>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new TopicsValue(array.optJSONObject(i)));
        }
        return list;
    }

    /**
     * For example, {"kind": "group", "value": {...}} becomes the pair ("group", GroupDetailValue),
     * and "category" becomes ("category", PublicCategoryValue). Any kind other than "category",
     * including a missing one, is parsed as a group.
     */
    private static List<Pair<String, GroupInterface>> items(JSONArray array) {
        List<Pair<String, GroupInterface>> list = new ArrayList<Pair<String, GroupInterface>>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String kind = item.optString("kind");
            JSONObject value = item.optJSONObject("value");
            list.add(new Pair<String, GroupInterface>(kind, "category".equals(kind)
                    ? new PublicCategoryValue(value) : new GroupDetailValue(value)));
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getParent() {
        return parent;
    }

    public String getNextPage() {
        return nextPage;
    }

    public boolean hasPrize() {
        return hasPrize;
    }

    public boolean isAuthorizedRoot() {
        return authorizedRoot;
    }

    public List<TopicsValue> getTopics() {
        return topics;
    }

    public List<Pair<String, GroupInterface>> getItems() {
        return items;
    }

    @Override
    public String getUid() {
        return id;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public GroupType getGroupType() {
        // Fixed, because every node of this tree is public.
        return GroupType.PUBLIC;
    }

    /** The advertisement attached to a category, kept as the server's JSON. */
    public static class RelatedAd {
        /**
         * Wraps the ad JSON, using an empty object when the JSON is null, so that writeToParcel
         * can always call toString on it.
         */
        private final JSONObject json;

        public RelatedAd(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes eight strings in a fixed order, with the ad's JSON as text in the eighth slot;
        // CREATOR reads them back into the s array by the same index.
        for (String s : new String[] { id, title, description, type, parent, icon, nextPage,
                relatedAd.json.toString() }) {
            dest.writeString(s);
        }
        dest.writeInt(hasPrize ? 1 : 0);
        dest.writeInt(authorizedRoot ? 1 : 0);
        dest.writeTypedList(topics);
        // The count goes first so that CREATOR knows how many kind and item pairs follow.
        dest.writeInt(items.size());
        for (Pair<String, GroupInterface> item : items) {
            dest.writeString(item.first);
            // The cast holds for items built by items(), since both PublicCategoryValue and
            // GroupDetailValue are Parcelable. writeParcelable also stores each item's class, so
            // nested categories and groups come back as their own types.
            dest.writeParcelable((Parcelable) item.second, flags);
        }
    }

    public static final Parcelable.Creator<PublicCategoryValue> CREATOR = new Parcelable.Creator<PublicCategoryValue>() {
        @Override
        public PublicCategoryValue createFromParcel(Parcel in) {
            // Slots 0 to 6 are id, title, description, type, parent, icon and nextPage, and slot 7
            // is the ad JSON, all in writeToParcel's order.
            String[] s = new String[8];
            for (int i = 0; i < s.length; i++) {
                s[i] = in.readString();
            }
            boolean hasPrize = in.readInt() == 1;
            boolean authorizedRoot = in.readInt() == 1;
            List<TopicsValue> topics = in.createTypedArrayList(TopicsValue.CREATOR);
            List<Pair<String, GroupInterface>> items = new ArrayList<Pair<String, GroupInterface>>();
            // Reads the count once, then one kind string and one item for each pair; a count of 0
            // leaves the list empty.
            for (int n = in.readInt(); n > 0; n--) {
                String kind = in.readString();
                items.add(new Pair<String, GroupInterface>(kind,
                        (GroupInterface) in.readParcelable(PublicCategoryValue.class.getClassLoader())));
            }
            JSONObject ad;
            try {
                // Text that does not parse falls back to an empty ad instead of failing the whole
                // read.
                ad = new JSONObject(s[7]);
            } catch (JSONException e) {
                ad = new JSONObject();
            }
            return new PublicCategoryValue(s[0], s[1], s[2], s[3], s[4], s[5], s[6], hasPrize,
                    authorizedRoot, topics, new RelatedAd(ad), items);
        }

        @Override
        public PublicCategoryValue[] newArray(int size) {
            return new PublicCategoryValue[size];
        }
    };
}
