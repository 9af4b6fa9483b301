package sh.lilith.lilithchat.imagecache;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;

/**
 * A null context makes both helpers do nothing. Exceptions from Glide are printed, not thrown.
 */
public class ImageCacheHelper {
    
    /**
     * Clear the memory cache of Glide
     */
    public static void clearImageMemory(final Context context) {
        if (context == null) {
            return;
        }
        
        try {
            // On the main looper the clear runs inline. From any other thread it is posted to the
            // main thread (Glide clears memory only there), and this method returns at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // UI thread
                Glide.get(context).clearMemory();
            } else {
                // Background thread
                BackgroundExecutor.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        Glide.get(context).clearMemory();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Trim the memory cache of Glide for the given level
     */
    public static void trimImageMemory(final Context context, int level) {
        if (context == null) {
            return;
        }
        
        try {
            // level goes to Glide unchanged.
            Glide.with(context).onTrimMemory(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
