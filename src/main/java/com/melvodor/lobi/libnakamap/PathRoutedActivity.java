package com.melvodor.lobi.libnakamap;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.components.PathRouterEventReceiver;
import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;

/**
 * A screen started by PathRouter: its path is the intent's "path" extra. It listens for path-router
 * events while it lives and tells the others when it is created.
 */
public class PathRoutedActivity extends FragmentActivity {
    private PathRouterEventReceiver mPathRouterEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, new PathRouterEventReceiver(this));
    }

    protected void onCreate(Bundle savedInstanceState, PathRouterEventReceiver receiver) {
        super.onCreate(savedInstanceState);
        mPathRouterEventReceiver = receiver;
        NakamapBroadcastManager manager = NakamapBroadcastManager.getInstance(this);
        manager.registerReceiver(receiver, receiver.getIntentFilter());

        Intent created = new Intent(PathRouter.ACTIVITY_ONCREATE);
        created.putExtra(PathRouter.EXTRA_PATH, getIntent().getStringExtra(PathRouter.EXTRA_PATH));
        manager.sendBroadcast(created);
    }

    @Override
    protected void onDestroy() {
        NakamapBroadcastManager.getInstance(this).unregisterReceiver(mPathRouterEventReceiver);
        super.onDestroy();
    }
}
