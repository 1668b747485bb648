// Stand-in for the NIFCLOUD push plug-in: a rich push has no page to show here, so the handler
// only logs the URL that a push carried.
package com.nifcloud.mbaas.ncmbfcmplugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NCMBPush {
    public static void richPushHandler(Context context, Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("com.nifcloud.mbaas.RichUrl");
        if (url != null) {
            Log.d("NCMBPush", "rich push " + url);
        }
    }
}
