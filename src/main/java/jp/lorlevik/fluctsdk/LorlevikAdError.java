package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * An error handed to a native ad's listener: the code and, when known, a message.
 */
public class LorlevikAdError {
    private final LorlevikErrorCode errorCode;
    @Nullable
    private final String message;

    public LorlevikAdError(LorlevikErrorCode errorCode, @Nullable String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public LorlevikErrorCode getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
