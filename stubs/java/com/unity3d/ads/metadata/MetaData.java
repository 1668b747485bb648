// Stand-in for the Unity Ads SDK's metadata (no ads are shown): it takes the changes and keeps none,
// since nothing here reads them.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
    }

    public void delete(String key) {
    }

    public void commit() {
    }
}
