package com.melvodor.lobi.sdk.service.chat;

import android.content.Context;

/**
 * Polling of the server for group events, which the group list stops while it is in front. Nothing
 * in the SDK starts polling, so there is nothing to stop yet.
 */
public class GroupEventManager {
    private static final GroupEventManager MANAGER = new GroupEventManager();

    public static GroupEventManager getManager(Context context) {
        return MANAGER;
    }

    public void stopPolling() {
    }
}
