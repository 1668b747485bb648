package com.melvodor.lobi.libnakamap.datastore;

/**
 * Receives a value read by AccountDatastoreAsync or TransactionDatastoreAsync, on a worker thread.
 */
public interface DatastoreAsyncCallback {
    void onResponse(Object value);
}
