/*
 * Loads the chat bundle that ships in the app's assets and runs on the loader thread of a
 * ReactBundleLoader. It resets the loader's loadedBundle and, while a context is still reachable,
 * reads llh_chat_js/meta.json from the assets. That meta is stored and passed to reportDeviceInfo,
 * and then a fresh ReactInstanceManager builder is pointed at the asset bundle. The result goes
 * back through AssetBundleTaskCallback on the main thread, so the callback is not called from the
 * loader thread.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.Context;
import android.content.res.AssetManager;

import com.facebook.react.ReactInstanceManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class AssetBundleTask implements Runnable {
    final ReactBundleLoader loader;
    final BundleLoader.BundleRequest request;
    final BundleLoader.LoadCallback callback;

    AssetBundleTask(ReactBundleLoader loader, BundleLoader.BundleRequest bundleRequest, BundleLoader.LoadCallback loadCallback) {
        this.loader = loader;
        this.request = bundleRequest;
        this.callback = loadCallback;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Replaced before the meta is read, so when the context is gone or meta.json cannot be
        // opened or parsed, the bundle still loads with its meta unset.
        this.loader.loadedBundle = new BundleLoader.LoadedBundle();
        if (this.loader.contextRef != null) {
            Context context = this.loader.contextRef.get();
            if (context != null) {
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open("llh_chat_js/meta.json", AssetManager.ACCESS_STREAMING);
                    JSONObject readJson = JsonFileUtils.readJson(inputStream);
                    if (readJson != null) {
                        this.loader.loadedBundle.meta = readJson;
                        this.loader.reportDeviceInfo(this.request, readJson);
                    }
                } catch (IOException e3) {
                    // the bundled assets are loaded without meta
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    }
                }
            }
        }
        this.loader.instanceManagerBuilder = ReactInstanceManager.builder().setBundleAssetName("llh_chat_js/lilithchat.android.jsbundle").setUseDeveloperSupport(false);
        this.loader.mainHandler.post(new AssetBundleTaskCallback(this));
    }
}
