// Stand-in for Fresco's pipeline factory: owns the pipeline and the main disk cache.
package com.facebook.imagepipeline.core;

import com.facebook.cache.disk.FileCache;

import java.io.File;

public class ImagePipelineFactory {
    private final FileCache mainFileCache;
    private final ImagePipeline pipeline;

    public ImagePipelineFactory(File cacheDir) {
        mainFileCache = new FileCache(cacheDir);
        pipeline = new ImagePipeline(mainFileCache);
    }

    public FileCache getMainFileCache() {
        return mainFileCache;
    }

    public ImagePipeline getImagePipeline() {
        return pipeline;
    }
}
