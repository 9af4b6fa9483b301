// Stand-in for Fresco (the image library React Native ships; not served): initialised by the React Native host, holds one pipeline with a memory cache and a disk cache directory.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

import java.io.File;

public class Fresco {
    private static volatile ImagePipelineFactory factory;

    public static synchronized void initialize(Context context) {
        if (factory == null) {
            factory = new ImagePipelineFactory(new File(context.getCacheDir(), "image_cache"));
        }
    }

    public static boolean hasBeenInitialized() {
        return factory != null;
    }

    public static ImagePipelineFactory getImagePipelineFactory() {
        if (factory == null) {
            throw new NullPointerException("ImagePipelineFactory was not initialized!");
        }
        return factory;
    }

    public static ImagePipeline getImagePipeline() {
        return getImagePipelineFactory().getImagePipeline();
    }
}
