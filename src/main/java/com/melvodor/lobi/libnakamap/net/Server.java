/*
 * Holds host names for building request URLs; DOMAIN and API hold the same host.
 */
package com.melvodor.lobi.libnakamap.net;

public final class Server {
    public static final String DOMAIN = "thanks.lobi.co";
    public static final String API = "thanks.lobi.co";
    public static final String REC_APC = "rec.lobi.co";
    public static final String RANKING_API = "thanks-ranking.lobi.co";
}
