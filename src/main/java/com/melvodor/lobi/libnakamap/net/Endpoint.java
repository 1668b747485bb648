/*
 * Builds the HTTPS token endpoint URL from the host in Server.DOMAIN.
 */
package com.melvodor.lobi.libnakamap.net;

public final class Endpoint {
    private Endpoint(){}

    public static final String postAPIFetchToken() {
        return String.format("https://%s/%s", Server.DOMAIN, "oauth/access_token");
    }
}
