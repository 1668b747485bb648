/*
 * Turns a failed HTTP exchange into an SDK error code, and gives a readable message for the two
 * network-level codes only.
 */
package jp.lorlevik.fluctsdk.nativead;

import androidx.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.media.HttpResponse;

class ErrorMapper {

    static LorlevikErrorCode toErrorCode(@Nullable HttpResponse response, Exception e) {
        // The exception is checked before the response, so a timeout maps to CONNECTION_TIMEOUT
        // even when a response exists. A null exception falls through to the status checks.
        if (e instanceof UnknownHostException) {
            return LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET;
        } else if (e instanceof SocketTimeoutException) {
            return LorlevikErrorCode.CONNECTION_TIMEOUT;
        } else if (response == null) {
            // Otherwise the status decides: 204 gives NO_ADS, 400 gives BAD_REQUEST, and 500 or
            // any other status gives UNKNOWN.
            return LorlevikErrorCode.UNKNOWN;
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return LorlevikErrorCode.NO_ADS;
        } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            return LorlevikErrorCode.BAD_REQUEST;
        } else {
            return LorlevikErrorCode.UNKNOWN;
        }
    }

    @Nullable
    static String toErrorMessage(LorlevikErrorCode errorCode) {
        if (errorCode == LorlevikErrorCode.NOT_CONNECTED_TO_INTERNET) {
            return ErrorMessage.NOT_CONNECTED_TO_INTERNET.getMessage();
        } else if (errorCode == LorlevikErrorCode.CONNECTION_TIMEOUT) {
            return ErrorMessage.CONNECTION_TIMEOUT.getMessage();
        } else {
            // Every other code, NO_ADS included, has no message here.
            return null;
        }
    }
}
