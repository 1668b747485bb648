/*
 * Wraps LocalBroadcastManager so the SDK's screens can register receivers, unregister them and
 * send intents within the process; each method passes its arguments straight through.
 */
package com.melvodor.lobi.libnakamap.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-process broadcasts between the SDK's screens (one LocalBroadcastManager per process holds the
 * receivers).
 */
public class NakamapBroadcastManager {
    private final LocalBroadcastManager manager;

    private NakamapBroadcastManager(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Builds a new wrapper on every call, but each wraps the same LocalBroadcastManager, so a
     * receiver registered through one wrapper can be unregistered through another.
     */
    public static NakamapBroadcastManager getInstance(Context context) {
        return new NakamapBroadcastManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
