// Stand-in for React Native's instance manager builder: records which JS bundle (asset or file) an instance would run and the packages it registers; no JS runtime runs on the JVM.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private String bundleAssetName;
    private String jsBundleFile;
    private boolean useDeveloperSupport;
    private Application application;
    private final List<ReactPackage> packages = new ArrayList<>();

    public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
        this.bundleAssetName = bundleAssetName;
        this.jsBundleFile = null;
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        this.jsBundleFile = jsBundleFile;
        this.bundleAssetName = null;
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        this.useDeveloperSupport = useDeveloperSupport;
        return this;
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    public ReactInstanceManager build() {
        return new ReactInstanceManager(application, packages);
    }

    @Override
    public String toString() {
        return "ReactInstanceManagerBuilder{" + (jsBundleFile != null ? "file=" + jsBundleFile : "asset=" + bundleAssetName)
                + ", devSupport=" + useDeveloperSupport + "}";
    }
}
