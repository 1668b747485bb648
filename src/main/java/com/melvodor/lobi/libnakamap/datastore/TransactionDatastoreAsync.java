package com.melvodor.lobi.libnakamap.datastore;

import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.value.CategoryValue;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;

import java.util.ArrayList;

/**
 * TransactionDatastore off the caller's thread.
 */
public final class TransactionDatastoreAsync {
    private TransactionDatastoreAsync() {}

    /** The callback may be null; it then receives nothing. */
    public static void setKKValue(final String key1, final String key2, final Object value,
            final DatastoreAsyncCallback callback) {
        CoreAPI.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatastore.setKKValue(key1, key2, value);
                if (callback != null) {
                    callback.onResponse(value);
                }
            }
        });
    }

    /** Delivers the stored category, or an empty one of that type when none is stored yet. */
    public static void getCategory(final String type, final String uid, final DatastoreAsyncCallback callback) {
        CoreAPI.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Object category = TransactionDatastore.STORE.get(TransactionDatastore.categoryKey(type, uid));
                callback.onResponse(category != null ? category
                        : new CategoryValue(type, new ArrayList<GroupDetailValue>()));
            }
        });
    }
}
