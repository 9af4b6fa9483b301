/*
 * Chooses which React Native bundle the chat screens start from and builds the
 * ReactInstanceManager builder for it. loadBundle reuses a builder that is already made; otherwise
 * the work moves to a dedicated loader thread. There, a downloaded zip waiting in
 * llh_chat_js_download is unpacked into llh_chat_js, and the unpacked bundle is used only if its
 * meta is complete, its version is newer than the asset one and its file hash matches. Every other
 * path falls back to AssetBundleTask. The chosen builder and meta live in shared volatile fields
 * and are delivered on the main thread, and attach, pause and resume drive the receiver of a
 * BundleUpdateScheduler that also takes device reports.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.lib.downloader.FileHashes;
import sh.lilith.lilithchat.lib.downloader.UnzipTask;

class ReactBundleLoader implements BundleLoader {

    /**
     * Set on the main thread after a load finishes; once it is non-null, loadBundle returns it at
     * once instead of loading again.
     */
    volatile ReactInstanceManagerBuilder instanceManagerBuilder;
    /**
     * Created on the first attach and reused afterwards; reportDeviceInfo sends nothing while it
     * is null.
     */
    private volatile BundleUpdateScheduler bundleManager;
    volatile BundleLoader.LoadedBundle loadedBundle;
    private final HandlerThread loaderThread = new HandlerThread("ProductionJsBundleLoader");
    /**
     * Runs the file, zip and hash work off the main thread, one posted task after another.
     */
    private final Handler loaderHandler;
    Handler mainHandler;
    /**
     * Weak, so the loader does not keep the context alive; a cleared reference sends loads
     * straight to the assets.
     */
    WeakReference<Context> contextRef;

    /**
     * The loader thread is started before its looper is read, because getLooper waits for the
     * thread to be running.
     */
    ReactBundleLoader() {
        this.loaderThread.start();
        this.loaderHandler = new Handler(this.loaderThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Unregisters the scheduler's receiver; does nothing before the first attach.
     */
    @Override
    public void pause() {
        BundleUpdateScheduler bundleUpdateScheduler = this.bundleManager;
        if (bundleUpdateScheduler != null) {
            bundleUpdateScheduler.unregisterReceiver();
        }
    }

    private void loadFromAssets(final BundleRequest bundleRequest, final BundleLoader.LoadCallback loadCallback) {
        this.loaderHandler.post(new AssetBundleTask(this, bundleRequest, loadCallback));
    }

    /**
     * Must run before loadBundle for the downloaded bundle to be considered; each call swaps in
     * the new context and registers the receiver again.
     */
    @Override
    public void attach(Context context) {
        this.contextRef = new WeakReference<>(context);
        if (bundleManager == null) {
            bundleManager = new BundleUpdateScheduler(context);
        } else {
            bundleManager.setContext(context);
        }
        bundleManager.registerReceiver();
    }

    /**
     * A call after a finished load gets the cached builder synchronously, on the caller's thread,
     * with the third argument false. Loads that actually run report true. Calls made before the
     * first load finishes each start their own load.
     */
    @Override
    public void loadBundle(final BundleRequest bundleRequest, final BundleLoader.LoadCallback loadCallback) {
        if (instanceManagerBuilder != null) {
            if (loadCallback != null) {
                loadCallback.onLoaded(instanceManagerBuilder, loadedBundle, false);
            }
        } else {
            WeakReference<Context> weakReference = this.contextRef;
            if (weakReference != null) {
                final Context context = weakReference.get();
                if (context != null) {
                    this.loaderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReactBundleLoader.this.unzipThenLoad(context, bundleRequest, loadCallback);
                        }
                    });
                    return;
                }
            }
            // Reached when attach was never called or the context has been collected.
            loadFromAssets(bundleRequest, loadCallback);
        }
    }

    /**
     * Registers the receiver again after pause; does nothing before the first attach.
     */
    @Override
    public void resume() {
        if (bundleManager != null) {
            bundleManager.registerReceiver();
        }
    }

    /**
     * Empties a directory depth first but keeps the directory itself, so the caller can put the
     * .swp marker straight into it. Failed deletes are ignored.
     */
    private void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    }
                    child.delete();
                }
            }
        }
    }

    private void unzipThenLoad(final Context context, final BundleRequest bundleRequest, final BundleLoader.LoadCallback loadCallback) {
        final File bundleDir = new File(context.getFilesDir(), "llh_chat_js");
        final File downloadDir = new File(context.getFilesDir(), "llh_chat_js_download");
        final File zipFile = new File(downloadDir, "lilithchat.android.zip");
        // With no zip waiting, the current unpacked bundle, if there is one, is checked as it
        // stands.
        if (zipFile.exists()) {
            if (!bundleDir.exists()) {
                bundleDir.mkdirs();
            } else {
                // Old files are cleared so files from the previous bundle that are not in the new
                // zip do not remain next to it.
                deleteRecursively(bundleDir);
            }
            // The marker sits in the directory while unpacking runs, and loadCachedBundle refuses
            // any directory that still has it. An interrupted or failed unzip therefore falls back
            // to the assets.
            final File swpMarker = new File(bundleDir, ".swp");
            try {
                // createNewFile returns false when the marker already exists and throws when it
                // cannot be created; both cases skip unpacking and end in loadCachedBundle.
                if (swpMarker.createNewFile()) {
                    new UnzipTask.UnzipTaskBuilder().setSourcePath(zipFile.getPath()).setTargetPath(bundleDir.getPath()).setOverwrite(true).setListener(new UnzipTask.UnzipListener() {
                        @Override
                        public void onUnzipProgress(double progress, String entryName, String targetPath) {
                        }

                        @Override
                        public void onUnzipFinished(boolean success, String sourcePath, String targetPath, int fileCount, String error) {
                            if (success) {
                                // The meta that came with the download is read and deleted
                                // together with the zip, so it is merged into the unpacked meta
                                // only once.
                                File downloadMetaFile = new File(downloadDir, "meta.json");
                                JSONObject downloadMeta = null;
                                if (downloadMetaFile.exists()) {
                                    downloadMeta = JsonFileUtils.readJsonFile(downloadMetaFile);
                                    downloadMetaFile.delete();
                                }
                                // Deleting the zip means the next start does not unpack again. The
                                // marker is removed last, which is what makes the new directory
                                // usable.
                                zipFile.delete();
                                swpMarker.delete();
                                ReactBundleLoader.this.loadCachedBundle(context, bundleRequest, downloadMeta, loadCallback);
                                return;
                            }
                            // On failure the zip and the marker stay in place: this start uses the
                            // assets, and the next start retries the unpack because the zip still
                            // exists.
                            ReactBundleLoader.this.loadFromAssets(bundleRequest, loadCallback);
                        }
                    }).build().start(this.loaderHandler);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loadCachedBundle(context, bundleRequest, null, loadCallback);
    }

    /**
     * Runs on the loader thread. downloadMeta is null unless this is called right after a
     * successful unpack.
     */
    private void loadCachedBundle(final Context context, final BundleRequest bundleRequest, JSONObject downloadMeta, final BundleLoader.LoadCallback loadCallback) {
        File bundleDir = new File(context.getFilesDir(), "llh_chat_js");
        if (bundleDir.exists() && !new File(bundleDir, ".swp").exists()) {
            File metaFile = new File(bundleDir, "meta.json");
            // This is the meta of the unpacked bundle. The downloadMeta parameter is the meta that
            // came with the zip.
            final JSONObject bundleMeta = JsonFileUtils.readJsonFile(metaFile);
            if (bundleMeta != null && bundleMeta.has("bundle_hash") && bundleMeta.has("version")) {
                InputStream inputStream = null;
                JSONObject assetMeta = null;
                try {
                    inputStream = context.getAssets().open("llh_chat_js/meta.json", AssetManager.ACCESS_STREAMING);
                    assetMeta = JsonFileUtils.readJson(inputStream);
                } catch (IOException e) {
                    // without the bundled meta the bundled assets are loaded below
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                if (assetMeta != null && assetMeta.has("version")) {
                    BundleVersion bundleVersion = null;
                    try {
                        bundleVersion = BundleVersion.parse(bundleMeta.optString("version"));
                    } catch (IllegalArgumentException ex) {
                        // unparsable version, treated as missing
                    }
                    if (bundleVersion != null) {
                        BundleVersion assetVersion = null;
                        try {
                            assetVersion = BundleVersion.parse(assetMeta.optString("version"));
                        } catch (IllegalArgumentException ex) {
                            // unparsable version, treated as missing
                        }
                        // the downloaded bundle is only used when it is newer than the bundled one
                        if (assetVersion != null && assetVersion.compareTo(bundleVersion) < 0) {
                            final File bundleFile = new File(bundleDir, "lilithchat.android.jsbundle");
                            // The bundle file must exist and its computed hash must equal
                            // bundle_hash, compared ignoring letter case, so a hash stored in
                            // upper case still matches.
                            if (bundleFile.exists() && bundleMeta.optString("bundle_hash", "").equalsIgnoreCase(FileHashes.compute(bundleFile.getPath()))) {
                                if (downloadMeta != null) {
                                    // Keys from the download meta overwrite those in the unpacked
                                    // meta; null values are skipped and a key that putOpt rejects
                                    // is dropped. The merged meta is written back so that later
                                    // starts, which pass null here, still see it.
                                    Iterator<String> keys = downloadMeta.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        Object value = downloadMeta.opt(key);
                                        if (value != null) {
                                            try {
                                                bundleMeta.putOpt(key, value);
                                            } catch (JSONException ex) {
                                            }
                                        }
                                    }
                                    JsonFileUtils.writeJsonFile(bundleMeta, metaFile);
                                }
                                // The shared fields are set on the main thread and the callback
                                // runs there, as it does on the asset path.
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reportDeviceInfo(bundleRequest, bundleMeta);
                                        loadedBundle = new BundleLoader.LoadedBundle();
                                        loadedBundle.meta = bundleMeta;
                                        instanceManagerBuilder = ReactInstanceManager.builder().setJSBundleFile(bundleFile.getPath()).setUseDeveloperSupport(false);
                                        if (loadCallback != null) {
                                            loadCallback.onLoaded(instanceManagerBuilder, loadedBundle, true);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Every failed check above ends here: a missing directory, a marker still present,
        // incomplete or unreadable meta, versions that cannot be parsed or are not newer, or a bad
        // bundle file.
        loadFromAssets(bundleRequest, loadCallback);
    }

    /**
     * Builds a report from the request's device fields and the bundle version and hands it to the
     * scheduler. Nothing is sent when the scheduler, meta or request is null, or when env is null.
     * Other fields are added only when non-null, and a JSONException while filling the report
     * still sends whatever was added so far.
     */
    void reportDeviceInfo(BundleRequest bundleRequest, JSONObject bundleMeta) {
        if (bundleManager != null && bundleMeta != null && bundleRequest != null) {
            JSONObject report = new JSONObject();
            try {
                if (bundleRequest.env == null) {
                    return;
                }
                report.put("env", bundleRequest.env);
                report.put("platform", "android");
                if (bundleRequest.uid != null) {
                    report.put("uid", bundleRequest.uid);
                }
                if (bundleRequest.androidId != null) {
                    report.put("android_id", bundleRequest.androidId);
                }
                if (bundleRequest.googleAid != null) {
                    report.put("google_aid", bundleRequest.googleAid);
                }
                if (bundleRequest.brand != null) {
                    report.put("brand", bundleRequest.brand);
                }
                if (bundleRequest.model != null) {
                    report.put("model", bundleRequest.model);
                }
                if (bundleRequest.osVersion != null) {
                    report.put("os_version", bundleRequest.osVersion);
                }
                if (bundleMeta.has("version")) {
                    report.put("version", bundleMeta.optString("version"));
                }
            } catch (JSONException e) {
            }
            bundleManager.schedule(report);
        }
    }
}
