/*
 * A web page's call on the "lilith" JavaScript object reaches the Java handler registered for its
 * action, and an answer goes back to the page as a javascript: URL. The test registers a recording
 * handler on the UILessWebApi singleton, attaches the interfaces to a BrowserView, and calls
 * invoke by reflection as page script would. After the main looper runs, it checks that only the
 * registered action arrived, with its receiver name, view and parsed JSON. It then checks that
 * invokeJsReceiver loads the URL that calls the page's receiver.
 */
package com.galnotra.sdk.special.uiless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.galnotra.sdk.base.web.BrowserView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A UILess page's call on its "lilith" object reaches the handler registered for the action, and
 * the answer goes back to the page's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class UILessWebApiTest {

    @Test
    public void pageCallReachesItsHandlerAndTheAnswerReachesThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserView view = new BrowserView(activity);
        List<Object[]> calls = new ArrayList<>();
        // The handler keeps each call's receiver name, web view and JSON object so they can be
        // asserted after the looper has run.
        UILessWebApi.getInstance().registerReceiver("close_account",
                (receiver, webView, json) -> calls.add(new Object[]{receiver, webView, json}));
        UILessWebApi.getInstance().addJsInterfaces(activity, view);

        Object lilith = Shadows.shadowOf(view).getJavascriptInterface("lilith");
        // The method is found by name and signature (action, receiver name, JSON text) because the
        // interface object is only known as Object here.
        Method invoke = lilith.getClass().getMethod("invoke", String.class, String.class, String.class);
        // WebView exposes a method to page script only when it carries @JavascriptInterface, so
        // this checks the page can call it at all.
        assertTrue(invoke.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        invoke.invoke(lilith, "close_account", "onClosed", "{\"source\":2}");
        // No handler is registered for this action, so the later size of 1 shows it never reaches
        // the close_account handler.
        invoke.invoke(lilith, "unknown_action", "onOther", "{}");
        // Runs the work the invokes posted to the main thread, so the handler has been called
        // before the assertions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        assertEquals("onClosed", calls.get(0)[0]);
        assertSame(view, calls.get(0)[1]);
        assertEquals(2, ((JSONObject) calls.get(0)[2]).getInt("source"));

        ((com.galnotra.sdk.WebViewBridgeHandler) lilith).invokeJsReceiver("onClosed", new JSONObject().put("ok", true));
        // The JSON text goes into a single-quoted JS string with its quotes backslash-escaped, so
        // {"ok":true} appears as {\"ok\":true}.
        assertEquals("javascript:window.lilithBridge.handleReceivers('onClosed', '{\\\"ok\\\":true}')",
                Shadows.shadowOf(view).getLastLoadedUrl());
    }
}
