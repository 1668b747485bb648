package com.melvodor.lobi.libnakamap.datastore;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.value.CategoryValue;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's working state on the device: plain values, values under two keys ("KK"), the groups
 * last seen and the user's group list categories.
 */
public final class TransactionDatastore {
    static final Datastore STORE = new Datastore("lobi_transaction.ser");

    private TransactionDatastore() {}

    public static Object getValue(String key) {
        return STORE.get(key);
    }

    public static <T> T getValue(String key, T defaultValue) {
        return STORE.get(key, defaultValue);
    }

    public static void setValue(String key, Object value) {
        STORE.put(key, value);
    }

    public static void deleteValue(String key) {
        STORE.remove(key);
    }

    private static String kk(String key1, String key2) {
        return "kk:" + key1 + "\n" + key2;
    }

    public static Object getKKValue(String key1, String key2) {
        return STORE.get(kk(key1, key2));
    }

    public static <T> T getKKValue(String key1, String key2, T defaultValue) {
        return STORE.get(kk(key1, key2), defaultValue);
    }

    /** One pair (key2, value or the default) for each key2, in the order given. */
    public static <T> List<Pair<String, T>> getKKValues(String key1, List<String> key2s, T defaultValue) {
        List<Pair<String, T>> values = new ArrayList<Pair<String, T>>();
        for (String key2 : key2s) {
            values.add(new Pair<String, T>(key2, getKKValue(key1, key2, defaultValue)));
        }
        return values;
    }

    public static void setKKValue(String key1, String key2, Object value) {
        STORE.put(kk(key1, key2), value);
    }

    public static void setGroupDetail(GroupDetailValue group, String uid) {
        STORE.put("group:" + uid + "\n" + group.getUid(), group);
    }

    static String categoryKey(String type, String uid) {
        return "category:" + uid + "\n" + type;
    }

    public static void deleteCategories(String type, String uid) {
        STORE.remove(categoryKey(type, uid));
    }

    public static void setCategory(CategoryValue category, String uid) {
        STORE.put(categoryKey(category.getType(), uid), category);
    }
}
