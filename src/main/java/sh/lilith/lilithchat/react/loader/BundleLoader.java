package sh.lilith.lilithchat.react.loader;

import android.content.Context;

import com.facebook.react.ReactInstanceManagerBuilder;

import org.json.JSONObject;

/**
 * Finds the JS bundle the chat's React Native instance runs and hands back a builder set to it.
 */
public interface BundleLoader {

    /** Who asks: sent with the update check. */
    class BundleRequest {
        public String env;
        public String uid;
        public String androidId;
        public String googleAid;
        public String brand;
        public String model;
        public String osVersion;
    }

    /** The bundle chosen and its meta.json (null when none could be read). */
    class LoadedBundle {
        public JSONObject meta;
    }

    interface LoadCallback {
        void onLoaded(ReactInstanceManagerBuilder builder, LoadedBundle bundle, boolean fresh);
    }

    /** The production loader: a fresh download, else the unpacked bundle, else the assets. */
    static BundleLoader create() {
        return new ReactBundleLoader();
    }

    void attach(Context context);

    void loadBundle(BundleRequest request, LoadCallback callback);

    void pause();

    void resume();
}
