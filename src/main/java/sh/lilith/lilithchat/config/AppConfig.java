package sh.lilith.lilithchat.config;

import sh.lilith.lilithchat.sdk.SdkSettings;

/**
 * The chat's app-wide settings: debug mode (from SdkSettings) and where uploaded files are stored.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private final Settings settings = new Settings();
    private final StorageConfig storageConfig = new StorageConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public Settings getSettings() {
        return settings;
    }

    public StorageConfig getStorageConfig() {
        return storageConfig;
    }

    public static class Settings {
        public boolean isDebug() {
            return SdkSettings.getInstance().debugEnabled;
        }
    }

    public static class StorageConfig {
        private volatile String pathPrefix = "";

        /** Prefix of every uploaded object's key (empty: keys start with their kind). */
        public String getPathPrefix() {
            return pathPrefix;
        }

        public void setPathPrefix(String pathPrefix) {
            this.pathPrefix = pathPrefix;
        }
    }
}
