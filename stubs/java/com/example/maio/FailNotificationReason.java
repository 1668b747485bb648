// Stand-in for the maio SDK (no ads are shown): why a zone failed (no stock, or its video could not
// be shown).
package com.example.maio;

public enum FailNotificationReason {
    AD_STOCK_OUT,
    VIDEO
}
