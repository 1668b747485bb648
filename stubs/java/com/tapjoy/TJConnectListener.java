// Stand-in for the Tapjoy SDK (no ads are shown): the outcome of a connect.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
