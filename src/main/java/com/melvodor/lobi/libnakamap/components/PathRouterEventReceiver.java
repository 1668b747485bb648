package com.melvodor.lobi.libnakamap.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;

/**
 * Path-router events for one routed screen; subclasses listen for more actions through addActions.
 * The screen closes when a shallower path asks to remove the paths below it.
 */
public class PathRouterEventReceiver extends BroadcastReceiver {
    private final PathRoutedActivity activity;

    public PathRouterEventReceiver(PathRoutedActivity activity) {
        this.activity = activity;
    }

    protected void addActions(IntentFilter filter) {
        filter.addAction(PathRouter.REMOVE_PATHS_GREATER_THAN);
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        addActions(filter);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PathRouter.REMOVE_PATHS_GREATER_THAN.equals(intent.getAction())) {
            String path = intent.getStringExtra(PathRouter.EXTRA_PATH);
            if (PathRouter.isGreaterThan(activity.getIntent().getStringExtra(PathRouter.EXTRA_PATH), path)) {
                activity.finish();
            }
        }
    }
}
