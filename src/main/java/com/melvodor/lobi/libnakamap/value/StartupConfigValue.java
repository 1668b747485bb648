/*
 * Holds the settings the server sends at sign-in, nested as CoreConfig and then Game, with the
 * game's uid, icon and app name. Each level is built at once from the JSON below it, so the chain
 * is never null.
 */
package com.melvodor.lobi.libnakamap.value;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Settings the server gives at sign-in: {"game": {"uid", "icon", "app_name"}}.
 */
public class StartupConfigValue implements Serializable {
    private final CoreConfig coreConfig;

    public StartupConfigValue(JSONObject json) {
        // A missing "game" object passes null here, and CoreConfig replaces it with an empty
        // object.
        coreConfig = new CoreConfig(json.optJSONObject("game"));
    }

    public CoreConfig getCoreConfig() {
        return coreConfig;
    }

    public static class CoreConfig implements Serializable {
        public final Game game;

        CoreConfig(JSONObject game) {
            // When game is null, the empty object gives Game empty-string fields instead of a null
            // Game.
            this.game = new Game(game != null ? game : new JSONObject());
        }

        public static class Game implements Serializable {
            public final String uid;
            public final String icon;
            public final String appName;

            Game(JSONObject json) {
                uid = json.optString("uid");
                icon = json.optString("icon");
                appName = json.optString("app_name");
            }
        }
    }
}
