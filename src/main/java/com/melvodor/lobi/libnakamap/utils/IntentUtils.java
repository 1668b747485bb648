package com.melvodor.lobi.libnakamap.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.melvodor.lobi.libnakamap.components.PathRouter;

/**
 * Opens screens that outside views link to.
 */
public class IntentUtils {

    /** Opens the community tree at the game's category. */
    public static void startGameCommunity(Context context, String gameId) {
        Bundle bundle = new Bundle();
        bundle.putString(PathRouter.EXTRA_PATH, "/community");
        bundle.putString("categoryId", gameId);
        PathRouter.startPath(bundle);
    }

    /**
     * Opens the community tree at the category that a link names in its "category" query value;
     * backing out of it loads its parent.
     */
    public static void startPublicGroupsTree(Context context, Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putString(PathRouter.EXTRA_PATH, "/community");
        bundle.putString("categoryId", uri.getQueryParameter("category"));
        bundle.putBoolean("loadParentValue", true);
        PathRouter.startPath(bundle);
    }
}
