/*
 * Holds one ad network's mediation settings read from a JSON object: its class name, priority,
 * load order, impression URL, the three pkv strings and a map of string settings. Instances are
 * built by parse, which reads every field with getString, getInt or getJSONObject, so a missing
 * key or a wrong type throws JSONException and no config is built. The data map is later handed to
 * the network's custom event, both when the event is constructed and on each load.
 */
package jp.lorlevik.fluctsdk.nativead;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdnetworkConfig {
    private final String className;
    private final int priority;
    private final int loadOrder;
    private final String impressionUrl;
    /**
     * String settings for the network's custom event. The map built by parse is a mutable HashMap,
     * and getData hands out this same instance.
     */
    private final Map<String, String> data;
    private final String pkvP;
    private final String pkvK;
    private final String pkvV;

    AdnetworkConfig(final String className, final int priority, final int loadOrder,
                    final String impressionUrl, final String p, final String k,
                    final String v, final Map<String, String> data) {
        this.className = className;
        this.priority = priority;
        this.loadOrder = loadOrder;
        this.impressionUrl = impressionUrl;
        this.pkvP = p;
        this.pkvK = k;
        this.pkvV = v;
        this.data = data;
    }

    /**
     * The shape of data depends on the class name. AdColony and AdCorsa keep only app_id, zone_id
     * and all_zone_ids, and the ids are joined with commas under all_zone_ids_processed, so
     * ["z1","z2"] becomes "z1,z2" and any other key in data is dropped. Every other network copies
     * each key of data as a string.
     */
    static AdnetworkConfig parse(final JSONObject object) throws JSONException {
        final String className = object.getString("class_name");
        final int priority = object.getInt("priority");
        final int loadOrder = object.getInt("load_order");
        final String impressionUrl = object.getString("imp_url");
        // The pkv object is looked up again for each of p, k and v, and each lookup throws
        // JSONException if pkv or that key is absent.
        final String p = object.getJSONObject("pkv").getString("p");
        final String k = object.getJSONObject("pkv").getString("k");
        final String v = object.getJSONObject("pkv").getString("v");
        final Map<String, String> data = new HashMap<String, String>();
        if (className.equals(LorlevikRewardedVideoSettings.Adnetwork.AD_COLONY.getClassName())) {
            final JSONObject dataJson = object.getJSONObject("data");
            data.put("app_id", dataJson.getString("app_id"));
            data.put("zone_id", dataJson.getString("zone_id"));
            final List<String> list = new LinkedList<String>();
            final JSONArray dataArray = dataJson.getJSONArray("all_zone_ids");
            for (int i = 0; i < dataArray.length(); i++) {
                list.add(dataArray.getString(i));
            }
            data.put("all_zone_ids_processed", LorlevikUtils.join(",", list));
        } else if (className.equals(LorlevikRewardedVideoSettings.Adnetwork.AD_CORSA.getClassName())) {
            final JSONObject dataJson = object.getJSONObject("data");
            data.put("app_id", dataJson.getString("app_id"));
            data.put("zone_id", dataJson.getString("zone_id"));
            final List<String> list = new LinkedList<String>();
            final JSONArray dataArray = dataJson.getJSONArray("all_zone_ids");
            for (int i = 0; i < dataArray.length(); i++) {
                list.add(dataArray.getString(i));
            }
            data.put("all_zone_ids_processed", LorlevikUtils.join(",", list));
        } else {
            // Each key's value is read through getString on a fresh lookup of data, and the value
            // is stored under the same key.
            final Iterator<String> keys = object.getJSONObject("data").keys();
            while (keys.hasNext()) {
                final String item = keys.next();
                data.put(item, object.getJSONObject("data").getString(item));
            }
            // This entry is written after the copy loop, so for AppLovin it replaces any sdk_key
            // that came from the JSON data.
            if (className.equals(LorlevikRewardedVideoSettings.Adnetwork.APP_LOVIN.getClassName())) {
                data.put("sdk_key",
                        "YOUR_APPLOVIN_SDK_KEY"
                );
            }
        }
        return new AdnetworkConfig(className, priority, loadOrder, impressionUrl, p, k, v, data);
    }

    /**
     * Returns the stored map itself, so any change a caller makes is seen by this config and by
     * later loads.
     */
    Map<String, String> getData() {
        return data;
    }

    public String getClassName() {
        return className;
    }

    public int getPriority() {
        return priority;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public String getPkvP() {
        return pkvP;
    }

    public String getPkvK() {
        return pkvK;
    }

    public String getPkvV() {
        return pkvV;
    }
}
