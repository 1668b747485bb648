// Stand-in for the Unity Ads SDK's metadata (no ads are shown): changes are kept until commit, which
// applies them to the process-wide values in UnityAds.metaData.
package com.unity3d.ads.metadata;

import android.content.Context;

import com.unity3d.ads.UnityAds;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {
    /** Pending changes; a null value deletes its key. */
    private final Map<String, Object> changes = new LinkedHashMap<String, Object>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        changes.put(key, value);
    }

    public void delete(String key) {
        changes.put(key, null);
    }

    public void commit() {
        synchronized (UnityAds.metaData) {
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                if (change.getValue() == null) {
                    UnityAds.metaData.remove(change.getKey());
                } else {
                    UnityAds.metaData.put(change.getKey(), change.getValue());
                }
            }
        }
        changes.clear();
    }
}
