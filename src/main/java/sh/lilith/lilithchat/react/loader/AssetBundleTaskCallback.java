/*
 * Main-thread step of the asset load: passes the builder and bundle that the task stored on its
 * loader to the callback, flagged true as a fresh load, and skips a null callback.
 */
package sh.lilith.lilithchat.react.loader;

class AssetBundleTaskCallback implements Runnable {
    final AssetBundleTask task;

    AssetBundleTaskCallback(AssetBundleTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        BundleLoader.LoadCallback loadCallback = this.task.callback;
        if (loadCallback != null) {
            loadCallback.onLoaded(this.task.loader.instanceManagerBuilder, this.task.loader.loadedBundle, true);
        }
    }
}
