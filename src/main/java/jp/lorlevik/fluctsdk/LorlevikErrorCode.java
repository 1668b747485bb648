package jp.lorlevik.fluctsdk;

/**
 * Errors the SDK reports to its listeners and in its event logs. Each code is fixed: it is what
 * the logs ("ec") and the Unity plug-in send.
 */
public enum LorlevikErrorCode {
    UNKNOWN(0),
    NOT_CONNECTED_TO_INTERNET(1),
    CONNECTION_TIMEOUT(2),
    NO_ADS(3),
    BAD_REQUEST(4),
    LOAD_FAILED(5),
    NOT_READY(6),
    ILLEGAL_STATE(7),
    WRONG_CONFIGURATION(8),
    VIDEO_PLAY_FAILED(9),
    ADVERTISING_ID_UNAVAILABLE(10),
    NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY(11);

    private final int code;

    LorlevikErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
