// Stand-in for React Native's instance manager builder: records which JS bundle (asset or file) an instance would run; no JS runtime runs on the JVM.
package com.facebook.react;

public class ReactInstanceManagerBuilder {
    private String bundleAssetName;
    private String jsBundleFile;
    private boolean useDeveloperSupport;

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

    @Override
    public String toString() {
        return "ReactInstanceManagerBuilder{" + (jsBundleFile != null ? "file=" + jsBundleFile : "asset=" + bundleAssetName)
                + ", devSupport=" + useDeveloperSupport + "}";
    }
}
