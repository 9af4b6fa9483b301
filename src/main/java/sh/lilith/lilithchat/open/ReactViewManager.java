package sh.lilith.lilithchat.open;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;

import sh.lilith.component.base.Components;
import sh.lilith.lilithchat.react.LilithChatReactPackage;
import sh.lilith.lilithchat.react.loader.BundleLoader;

/**
 * Host of the chat's React Native root view in the chat Activity: it keeps the Activity, its
 * components and the root view, and builds the React instance with the chat's package once a
 * bundle is loaded.
 */
public class ReactViewManager implements BundleLoader.LoadCallback {
    private static final ReactViewManager INSTANCE = new ReactViewManager();

    private AppCompatActivity activity;
    private Components components;
    private ReactRootView reactRootView;
    private ReactInstanceManager reactInstanceManager;

    /** Safe-area insets of the root view, as sent to JS. */
    public static class EdgeInsets {
        public int top;
        public int left;
        public int bottom;
        public int right;
    }

    public static ReactViewManager getInstance() {
        return INSTANCE;
    }

    public synchronized void attach(AppCompatActivity activity) {
        this.activity = activity;
        this.components = new Components(activity);
        this.reactRootView = new ReactRootView(activity);
    }

    public synchronized void detach(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            this.components = null;
            this.reactRootView = null;
        }
    }

    @Override
    public synchronized void onLoaded(ReactInstanceManagerBuilder builder, BundleLoader.LoadedBundle bundle, boolean fresh) {
        if (activity == null) {
            return;
        }
        reactInstanceManager = builder.setApplication(activity.getApplication())
                .addPackage(new LilithChatReactPackage())
                .build();
        reactInstanceManager.createReactContextInBackground();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Activity getOwnerActivity() {
        return activity;
    }

    public Components getComponents() {
        return components;
    }

    public View getReactRootView() {
        return reactRootView;
    }

    public boolean isRootViewVisible() {
        View view = reactRootView;
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
