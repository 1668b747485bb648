/*
 * Fixed user-facing error texts; each constant carries one string read through getMessage.
 */
package jp.lorlevik.fluctsdk.nativead;

enum ErrorMessage {
    INVALID_GROUPID("GroupID is invalid"),
    INVALID_UNITID("UnitID is invalid"),
    NOT_READY("Ad is not ready for display"),

    NO_ADS("There was no ad inventory"),
    DOWNLOAD_FAILED("Ad download failed"),

    CONNECTION_TIMEOUT("Connection timeout"),
    NOT_CONNECTED_TO_INTERNET("Network is offline"),

    /**
     * Holds a %d placeholder, so the text must go through String.format with an int before it is
     * shown.
     */
    PLAY_SERVICES_UNAVAILABLE_FORMAT("Play Services is unavailable. Error code: %d"),
    CONTEXT_UNAVAILABLE("Given context is unavailable."),

    NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY("LorlevikNativeAd has currently not supported the Google Play Families Policy."),

    INTERNAL_ERROR("Internal error. Please contact Acme"),

    NATIVE_AD_NOT_SET_TITLE("Please be sure to display title"),
    NATIVE_AD_NOT_SET_MAINMEDIA("Please be sure to display main media");

    private final String message;

    ErrorMessage(String s) {
        message = s;
    }

    String getMessage() {
        return message;
    }
}
