/*
 * Turns an ad-config JSON string into a ParseResult. The two top-level flags and the creatives
 * array are read strictly, but each creative is parsed on its own, so a bad entry is reported to
 * the optional error listener and skipped instead of failing the whole parse. Unless the config
 * says to ignore local settings, the creatives that survive are then filtered by the app's
 * rewarded video settings.
 */
package jp.lorlevik.fluctsdk.nativead;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for adconfig.
 */
class CreativeParser {

    private final LorlevikRewardedVideoSettings settings;

    @Nullable
    private ParseErrorListener errorListener;

    /**
     * Constructor.
     *
     * @param settings rewarded video settings set by app in client-side
     */
    CreativeParser(final LorlevikRewardedVideoSettings settings) {
        this.settings = settings;
    }

    /**
     * Throws JSONException if the string is not a JSON object, or if any of the three top-level
     * keys is missing or has the wrong type. Problems inside one creative never escape this
     * method.
     */
    ParseResult parse(final String adConfigStr) throws JSONException {
        final JSONObject response = new JSONObject(adConfigStr);

        return parseCreatives(
                response.getBoolean("ignore_local_settings"),
                response.getBoolean("opportunity_based"),
                response.getJSONArray("creatives"));
    }

    private ParseResult parseCreatives(
            final boolean ignoreLocalSettings,
            final boolean opportunityBased,
            final JSONArray creatives) {
        List<AdnetworkConfig> parsedCreativeList = new ArrayList<>();

        final int num = creatives.length();
        for (int i = 0; i < num; i++) {
            // Declared outside the try so the catch can hand it to the listener. It stays null
            // when the array element itself is not a JSON object.
            JSONObject foundCreative = null;

            try {
                foundCreative = creatives.getJSONObject(i);
                final String className = foundCreative.getString("class_name");
                // A class_name that matches no Adnetwork constant is raised as a JSONException, so
                // it takes the same report-and-skip path as malformed JSON.
                if (!isValidClassName(className)) {
                    throw new JSONException("invalid class_name");
                }
                parsedCreativeList.add(AdnetworkConfig.parse(foundCreative));
            } catch (final JSONException e) {
                if (errorListener != null) {
                    errorListener.onCreativeError(foundCreative, e);
                }
            }
        }

        // Example: two valid creatives, where settings marks only the first class as active, give
        // a one-element list. With ignore_local_settings true, both are kept.
        if (!ignoreLocalSettings) {
            List<AdnetworkConfig> activeOnlyCreativeList = new ArrayList<>();
            for (final AdnetworkConfig config : parsedCreativeList) {
                if (settings.isActive(config.getClassName())) {
                    activeOnlyCreativeList.add(config);
                }
            }
            parsedCreativeList = activeOnlyCreativeList;
        }

        return new ParseResult(ignoreLocalSettings, opportunityBased, parsedCreativeList);
    }

    void setErrorListener(final ParseErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Exact, case-sensitive comparison against the class name of each Adnetwork constant. A null
     * className would throw here, but getString never returns null.
     */
    private boolean isValidClassName(final String className) {
        final LorlevikRewardedVideoSettings.Adnetwork[] types =
                LorlevikRewardedVideoSettings.Adnetwork.values();
        for (final LorlevikRewardedVideoSettings.Adnetwork type : types) {
            if (className.equals(type.getClassName())) {
                return true;
            }
        }
        return false;
    }

    interface ParseErrorListener {
        void onCreativeError(@Nullable final JSONObject creative, Exception e);
    }
}
