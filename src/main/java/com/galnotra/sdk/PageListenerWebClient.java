/*
 * WebViewClient that forwards page-finished events and URL-loading decisions to one optional
 * PageListener.
 */
package com.galnotra.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageListenerWebClient extends WebViewClient {

    public PageListener listener;


    public interface PageListener{
        void onPageLoaded(WebView webView,String url);

        boolean shouldOverride(WebView view,String url);
    }

    public void setPageListener(PageListener listener){
        this.listener =listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Reads the field once so that the null check and the call use the same listener.
        PageListener pageListener=listener;
        if(pageListener!=null){
            pageListener.onPageLoaded(view, url);
        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        PageListener pageListener=listener;
        // With no listener this returns false, which lets the WebView load the URL itself.
        return pageListener!=null&&pageListener.shouldOverride(view,url);
    }
}
