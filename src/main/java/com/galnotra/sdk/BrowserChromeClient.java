package com.galnotra.sdk;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The chrome client BrowserView keeps registered; it hands progress, title and file choosing to
 * the client set on the view (setClient), if any.
 */
public class BrowserChromeClient extends WebChromeClient {

    public WebChromeClient client;

    public void setClient(WebChromeClient client) {
        this.client = client;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (client != null) {
            client.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (client != null) {
            client.onReceivedTitle(view, title);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return client != null && client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
