package com.melvodor.lobi.libnakamap.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.lobi.sdk.LobiCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the SDK's screens by path. The bundle's "path" names the screen; every extra of the bundle,
 * "path" included, goes to the screen's intent.
 */
public class PathRouter {
    public static final String ACTIVITY_ONCREATE = "com.melvodor.lobi.libnakamap.components.PathRouter.ACTIVITY_ONCREATE";
    public static final String REMOVE_PATHS_GREATER_THAN = "com.melvodor.lobi.libnakamap.components.PathRouter.REMOVE_PATHS_GREATER_THAN";
    public static final String EXTRA_PATH = "path";

    private static final String TAG = "[PathRouter]";

    /** Screens by path; named by class so that a screen not yet built is simply not found. */
    private static final Map<String, String> SCREENS = new HashMap<String, String>();
    static {
        // The group list is the root of the chat screens.
        SCREENS.put("/", "com.melvodor.lobi.sdk.chat.activity.group.GroupListActivity");
        SCREENS.put("/grouplist", "com.melvodor.lobi.sdk.chat.activity.group.GroupListActivity");
        SCREENS.put("/community", "com.melvodor.lobi.sdk.chat.activity.community.CommunityActivity");
        SCREENS.put("/new", "com.melvodor.lobi.sdk.chat.activity.group.CreateGroupActivity");
        SCREENS.put("/community/search", "com.melvodor.lobi.sdk.chat.activity.community.SearchCommunityActivity");
        SCREENS.put("/grouplist/chat", "com.melvodor.lobi.sdk.chat.activity.group.ChatActivity");
        SCREENS.put("/grouplist/chat/edit", "com.melvodor.lobi.sdk.chat.activity.group.ChatActivity");
        SCREENS.put("/invitation", "com.melvodor.lobi.sdk.chat.activity.InvitationActivity");
        SCREENS.put("/ad_prize_groups", "com.melvodor.lobi.sdk.activity.ad.AdBaseActivity");
    }

    public static void startPath(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH, path);
        startPath(bundle);
    }

    public static void startPath(Bundle bundle) {
        String path = bundle.getString(EXTRA_PATH);
        String screen = SCREENS.get(path);
        if (screen == null) {
            Log.w(TAG, "no screen for path " + path);
            return;
        }
        Context context = getContext();
        Intent intent = new Intent();
        intent.setClassName(context, screen);
        intent.putExtras(bundle);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Closes the open screens below the given path: each screen whose path starts with it, save the
     * screen that the path itself names (the root group list stays for "/").
     */
    public static void removePathsGreaterThan(String path) {
        Intent intent = new Intent(REMOVE_PATHS_GREATER_THAN);
        intent.putExtra(EXTRA_PATH, path);
        NakamapBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    static boolean isGreaterThan(String screenPath, String path) {
        if (screenPath == null || screenPath.equals(path) || !screenPath.startsWith(path)) {
            return false;
        }
        String screen = SCREENS.get(screenPath);
        return screen == null || !screen.equals(SCREENS.get(path));
    }

    private static Context getContext() {
        return LobiCore.sharedInstance().getContext();
    }
}
