package jp.lorlevik.fluctsdk.nativead;

import java.util.List;

/**
 * Parsed result of adconfig's creatives.
 */
class ParseResult {

    private final boolean ignoreLocalSettings;
    private final boolean opportunityBased;

    private final List<AdnetworkConfig> creatives;

    /**
     * Constructor.
     *
     * @param ignoreLocalSettings ignoring local settings flag
     * @param opportunityBased opportunity based flag
     * @param creatives creative list
     */
    ParseResult(
            final boolean ignoreLocalSettings,
            final boolean opportunityBased,
            final List<AdnetworkConfig> creatives) {
        this.ignoreLocalSettings = ignoreLocalSettings;
        this.opportunityBased = opportunityBased;
        this.creatives = creatives;
    }

    /**
     * When true, creatives were not filtered by the app's local settings.
     */
    boolean isIgnoreLocalSettings() {
        return ignoreLocalSettings;
    }

    /**
     * Only creatives that parsed and passed the class name check, in server order.
     */
    List<AdnetworkConfig> getCreatives() {
        return creatives;
    }
}
