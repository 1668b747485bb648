package com.melvodor.lobi.libnakamap.datastore;

import com.melvodor.lobi.libnakamap.net.CoreAPI;

/**
 * AccountDatastore read off the caller's thread.
 */
public final class AccountDatastoreAsync {
    private AccountDatastoreAsync() {}

    public static void getValue(final String key, final DatastoreAsyncCallback callback) {
        CoreAPI.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(AccountDatastore.getValue(key));
            }
        });
    }
}
