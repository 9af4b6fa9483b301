/*
 * Hands page start, page finish, url override and load error events to a delegate that can be
 * swapped at any time; with no delegate set, the events are dropped and no url load is overridden.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The client BrowserView keeps registered; it hands each page event to the client set on the
 * view (setClient), if any.
 */
public class BrowserWebViewClient extends WebViewClient {

    /**
     * Public, so it can be replaced directly as well as through setClient; null means there is no
     * delegate.
     */
    public WebViewClient client;

    public void setClient(WebViewClient client) {
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (client != null) {
            client.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Answers false without a delegate, so the WebView loads the url itself.
        return client != null && client.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only the request's url string reaches the delegate's string overload, so a delegate that
        // overrides only that form still decides; the request's other details are not passed on.
        return client != null && client.shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (client != null) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
