/*
 * Wraps a web view and its header, progress bar and error layout inside a given root view, and
 * keeps the current URL, page title and load flags in fields. The constructor finds the views,
 * adds a new BrowserView to the container, sets localized error texts and wires the retry button,
 * then binds the web callbacks. Those callbacks reset the flags when a page starts and show or
 * hide the error layout on finish or failure. They also report URL loads to an optional listener
 * and hand file chooser requests to another. After release destroys the web view, it must not be
 * used again.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.web.BrowserView;
import com.galnotra.sdk.common.util.LLog;

public class BrowserPanel {
    public static final String TAG = "SDKBrowser";
    public Activity activity;
    public OnFileChooserListener fileChooserListener;
    public OnUrlLoadListener urlLoadListener;
    public View headerView;
    public TextView titleView;
    public TextView errorText;
    public View errorView;
    public BrowserView webView;
    public LinearLayout webContainer;
    public ProgressBar progressBar;
    /**
     * Set by loadUrl and by page starts for http URLs; retry reloads only when it is non-null.
     */
    public String currentUrl;

    public String pageTitle;
    /**
     * Set by onReceivedError and cleared at each page start; it keeps the error layout visible at
     * page finish and routes titles into the error text.
     */
    public boolean hasLoadError;
    public boolean titleLocked;
    public boolean pageFinished;
    /**
     * When true, the next page start clears the web view history and resets this flag.
     */
    public boolean clearHistoryPending;

    /**
     * The context is kept as the activity only when it is one; without an activity, file choosers
     * are refused. Views are looked up by id, so the root must contain the header, error, title,
     * container and progress views.
     */
    public BrowserPanel(Context context, View rootView) {
        titleLocked = false;
        pageFinished = false;
        clearHistoryPending = false;
        pageTitle = "";
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        headerView = rootView.findViewById(R.id.layout_header);
        errorView = rootView.findViewById(R.id.layout_error);
        errorText = (TextView) errorView.findViewById(R.id.tv_error_msg);
        Button btnRetry = (Button) errorView.findViewById(R.id.btn_retry);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        // A failure creating or adding the web view is only logged and leaves webView null, which
        // is why the binding steps below check it.
        try {
            webContainer = (LinearLayout) rootView.findViewById(R.id.container_webview);
            webView = new BrowserView(context);
            webView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            webContainer.addView(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.view_loading_progress);
        progressBar.setMax(100);


        errorText.setText(DialogUtils.getRegionalString(context, SDKRuntime.getInstance().isForeign(), "lilith_sdk_abroad_err_connection", "lilith_sdk_domestic_err_connection"));
        btnRetry.setText(DialogUtils.getRegionalString(context, SDKRuntime.getInstance().isForeign(), "lilith_sdk_abroad_retry", "lilith_sdk_domestic_retry"));
        if (webView != null) {
            webView.setOnScrollTopListener(scrolledToTop -> {
            });
        }

        // With no URL loaded yet, retry keeps the error layout visible; otherwise it hides the
        // layout and reloads, and the next page start clears the error flag.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentUrl == null) {
                    setErrorVisibility(View.VISIBLE);
                } else {
                    setErrorVisibility(View.GONE);
                    webView.reload();
                }
            }

        });

        if (webView != null) {
            bindWebViewCallbacks();
        }
    }

    private void setErrorVisibility(int visibility) {
        errorView.setVisibility(visibility);
    }

    /**
     * Releases the WebView and related resources associated with this panel's browser.
     */
    public void release() {
        // Does nothing if the web view was never created. The view is removed from its container
        // before its history, cache and form data are cleared and it is destroyed; any exception
        // is only logged.
        if (webView == null) {
            return;
        }
        try {
            webContainer.removeAllViews();
            webView.clearHistory();
            webView.clearCache(true);
            webView.setTag(null);
            webView.clearFormData();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type Url load listener.
     */
    public interface OnUrlLoadListener {
        void onUrlLoad(WebView view, String url);
    }

    /**
     * Sets the callback to be invoked when a URL is about to be loaded in the WebView.
     *
     * @param listener the listener
     */
    public void setUrlLoadListener(OnUrlLoadListener listener) {
        this.urlLoadListener = listener;
    }

    /**
     * The type File chooser listener.
     */
    public interface OnFileChooserListener {
        void onFileChooserRequested(ValueCallback<Uri[]> valueCallback);
    }

    /**
     * Sets the file chooser callback.
     *
     * @param listener the listener
     */
    public void setFileChooserListener(OnFileChooserListener listener) {
        this.fileChooserListener = listener;
    }

    /**
     * Loads the given url.
     *
     * @param url the url
     */
    public void loadUrl(String url) {
        // A null URL is ignored and leaves currentUrl unchanged.
        if (url != null) {
            currentUrl = url;
            webView.loadUrl(url);
        }
    }

    /**
     * Load url and clear history.
     *
     * @param clear whether clear history
     * @param url   the url
     */
    public void loadUrlWithHistoryClear(boolean clear, String url) {
        if (url != null) {
            try {
                // The flag is set before loading so that onPageStarted for this load sees it and
                // clears the history at that point.
                clearHistoryPending = clear;
                currentUrl = url;
                webView.loadUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the current page title of url.
     *
     * @return the title
     */
    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Sets page title.
     *
     * @param title the title
     */
    public void setPageTitle(String title) {
        // Empty or null titles are ignored. Once a title is set, titles received from pages no
        // longer replace the header text unless a load error occurs.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            pageTitle = title;
        }
    }

    /**
     * Gets the current loading url.
     *
     * @return the current url
     */
    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Provides a reference to the underlying WebView instance.
     *
     * @return the web view
     */
    public BrowserView getWebView() {
        return webView;
    }

    /**
     * Goes back on the WebView history if possible.
     *
     * @return {@code true} if back navigation was performed, {@code false} if no history was available
     */
    public boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Installs a client that tracks page state and a chrome client that reports progress, titles
     * and file chooser requests; calling it again replaces both.
     */
    public void bindWebViewCallbacks() {
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only URLs starting with http update currentUrl, so other schemes leave the last
                // web address in place.
                if (url.startsWith("http")) {
                    currentUrl = url;
                }
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                // Each new page starts with no error; the flag is set again only if
                // onReceivedError fires for this load.
                hasLoadError = false;
                titleLocked = false;
                pageFinished = false;
                if (clearHistoryPending) {
                    webView.clearHistory();
                    clearHistoryPending = false;
                }
            }

            public void onPageFinished(WebView view, String url) {
                if (!hasLoadError) {
                    setErrorVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LLog.d("SDKBrowser", "shouldOverrideUrlLoading: url = " + url);

                if (urlLoadListener != null) {
                    urlLoadListener.onUrlLoad(view, url);
                }

                // The listener is only notified; the default handling decides whether the web view
                // loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // This is the older callback form taking an error code and failing URL; it marks the
            // error so that onPageFinished keeps the error layout visible.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.INVISIBLE);
                hasLoadError = true;
                setErrorVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
                // Example: with pageTitle empty and no error, the page's title goes to the header.
                // After setPageTitle("Help") it no longer does unless the load failed, and in that
                // case the title also becomes the error message.
                if (hasLoadError || TextUtils.isEmpty(pageTitle)) {
                    titleView.setText(title);
                }
                if (hasLoadError) {
                    errorText.setText(title);
                }
            }

            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                // File choosers need API 21 and an activity to start the picker from; otherwise
                // false is returned and the request is left to the default handling.
                if (Build.VERSION.SDK_INT >= 21 && activity != null) {
                    // The listener receives the callback so it can deliver the picked URIs later.
                    // With no listener, the callback gets null at once and true is returned, which
                    // ends the request.
                    if (fileChooserListener != null) {
                        fileChooserListener.onFileChooserRequested(filePathCallback);
                    } else {
                        LLog.e("SDKBrowser", "uploadMessageCallback is null");
                        filePathCallback.onReceiveValue(null);
                        return true;
                    }

                    Intent intent = fileChooserParams.createIntent();
                    // The picker result comes back to the activity's onActivityResult under
                    // request code 12345.
                    activity.startActivityForResult(intent, 12345);
                    return true;
                }
                LLog.e("SDKBrowser", "mActivity is null");

                return false;
            }
        });
    }
}
