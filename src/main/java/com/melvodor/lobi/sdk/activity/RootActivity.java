package com.melvodor.lobi.sdk.activity;

import android.os.Bundle;

import com.melvodor.lobi.libnakamap.components.PathRouter;

/**
 * Entry to the SDK's screens from outside them: opens the screen of a path, with extras.
 */
public class RootActivity {

    public static void startActivity(String path) {
        startActivity(path, new Bundle());
    }

    public static void startActivity(String path, Bundle extras) {
        Bundle bundle = new Bundle(extras);
        bundle.putString(PathRouter.EXTRA_PATH, path);
        PathRouter.startPath(bundle);
    }
}
