package jp.lorlevik.fluctsdk;

/**
 * The environment the SDK runs in (native app or a bridge such as the Unity plug-in), logged
 * with every event.
 */
public class ConfigOption {
    public enum Env {
        NATIVE("native"),
        UNITY("unity");

        private final String value;

        Env(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private final Env env;
    private final String envVersion;
    private final String bridgePluginVersion;

    public ConfigOption(Env env, String envVersion, String bridgePluginVersion) {
        this.env = env;
        this.envVersion = envVersion;
        this.bridgePluginVersion = bridgePluginVersion;
    }

    public Env getEnv() {
        return env;
    }

    public String getEnvVersion() {
        return envVersion;
    }

    public String getBridgePluginVersion() {
        return bridgePluginVersion;
    }
}
