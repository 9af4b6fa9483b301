/*
 * Provides a WebView that gets the same settings from every constructor and keeps one
 * BrowserWebViewClient and one BrowserChromeClient installed for its whole life. Clients that
 * callers set later are passed to these through setClient and do not replace them. Touch handling
 * drops an UP that has no DOWN before it. Scroll changes become a top-or-not signal for an
 * optional listener. llhLoadUrl runs page loads on the main thread, whichever thread calls it.
 */
package com.galnotra.sdk.base.web;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.galnotra.sdk.BrowserChromeClient;
import com.galnotra.sdk.BrowserWebViewClient;
import com.galnotra.sdk.LilithSDKWebApi;

public class BrowserView extends WebView implements LilithSDKWebApi.ILilithWebView {

    public interface ScrollTopListener {
        public void onTopChanged(boolean isTop);
    }

    /**
     * Set by a DOWN and cleared by the UP that follows it; onTouchEvent reads it to decide whether
     * an UP reaches WebView.
     */
    public boolean mTouching = false;

    public BrowserWebViewClient mWebViewClient;
    public BrowserChromeClient mChromeClient;
    /**
     * Optional; while it is null, scroll changes are not reported to anyone.
     */
    public ScrollTopListener mScrollTopListener;

    public BrowserView(Context context) {
        super(context);
        initSettings();
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    /**
     * Called from each constructor after the WebView itself is built, so every instance starts
     * with the same settings and the same two clients.
     */
    private void initSettings() {
        final WebSettings settings = getSettings();
        settings.setDatabaseEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Keeps the database files inside the app's private files directory, in a folder named
        // localstorage.
        settings.setDatabasePath(getContext().getFilesDir() + "/localstorage");
        settings.setSavePassword(false);

        /**
         * Disables the search box for Android ICS and JellyBean
         *
         */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }

        /**
         * Disables accessibility
         *
         */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A failure here is printed and construction goes on, so the view is still usable with
            // the remaining settings.
            try {
                removeJavascriptInterface("accessibility");
                removeJavascriptInterface("accessibilityTraversal");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Security: no file access
        settings.setAllowFileAccess(false);
        // The two file-URL switches only exist from API 16, hence the version guard; older devices
        // get only setAllowFileAccess(false).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Overlay scroll bars inside the content
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // super is called directly because this class overrides setWebViewClient to forward into
        // mWebViewClient; going through the override here would dereference a field that is still
        // null, and the same holds for the chrome client below.
        mWebViewClient = new BrowserWebViewClient();
        super.setWebViewClient(mWebViewClient);

        mChromeClient = new BrowserChromeClient();
        super.setWebChromeClient(mChromeClient);
    }

    /**
     * Places the child at the top-left corner, as wide as this view and height pixels tall; a null
     * child is ignored.
     */
    public void addViewWithHeight(View child, int height) {
        if (child != null) {
            this.addView(child, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
        }
    }

    /**
     * Reports on every scroll change whether the vertical offset is exactly 0, so the listener may
     * receive the same value many times in a row.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mScrollTopListener != null) {
            mScrollTopListener.onTopChanged(getScrollY() == 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so multi-touch actions compare as plain action
        // codes.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Below API 14 the view asks for focus itself on a DOWN or UP while it has none.
        if(android.os.Build.VERSION.SDK_INT < 14) {
            if((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !hasFocus()) {
                this.requestFocus();
            }
        }

        // Avoid to fire 2 UP
        if(action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP) {
            // An UP with no DOWN since the last UP returns false and never reaches WebView; other
            // actions pass through and leave the flag as it is.
            if (!mTouching) {
                return false;
            } else {
                mTouching = false;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setOnScrollTopListener(ScrollTopListener listener) {
        this.mScrollTopListener = listener;
    }

    /**
     * Does not swap the installed chrome client; the caller's client goes to mChromeClient through
     * setClient.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mChromeClient.setClient(client);
    }

    /**
     * Same as above for page events: the installed client stays and receives the caller's client.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        mWebViewClient.setClient(client);
    }

    @Override
    public void llhLoadUrl(String url) {
        // On the main thread loadUrl runs at once. From any other thread the call is posted to
        // this view's queue and runs later, so the method returns before loading starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(url);
        } else {
            post(() -> loadUrl(url));
        }
    }
}
