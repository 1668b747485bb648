// Stand-in for the Tapjoy SDK (no ads are shown): a purchase or reward request from content; the
// stand-in makes none.
package com.tapjoy;

public interface TJActionRequest {
    String getRequestId();
}
