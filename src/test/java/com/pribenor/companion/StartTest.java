/*
 * These checks cover how MainActivity starts up: the page URL it loads, the keep-screen-on window
 * flag, and its WebViewClient. That client serves the page's own asset and gives any other origin
 * an empty 403, and it lets the WebView load only the page's origin, taking over navigation to
 * anywhere else.
 */
package com.pribenor.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Every method of the proxy returns Uri.parse(url), so it suits only callers that read getUrl;
     * any other call would fail its cast.
     */
    static WebResourceRequest request(String url){return (WebResourceRequest)Proxy.newProxyInstance(StartTest.class.getClassLoader(),new Class<?>[]{WebResourceRequest.class},(proxy,method,args)->Uri.parse(url));}

    @Test public void startLoadsThePageAndServesOnlyItsOrigin() throws Exception {
        Page page=new Page(); String url="https://appassets.androidplatform.net/assets/companion.html";
        assertEquals(url,shadowOf(page.web).getLastLoadedUrl());
        assertTrue((page.activity.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)!=0);
        WebViewClient client=shadowOf(page.web).getWebViewClient();
        WebResourceResponse served=client.shouldInterceptRequest(page.web,request(url));
        assertEquals("text/html",served.getMimeType()); assertEquals(0,served.getStatusCode()); // 0: the default, 200
        // The served page refers to the PribenorNative interface that Page reads the Bridge from.
        assertTrue(new String(served.getData().readAllBytes(),"UTF-8").contains("PribenorNative"));
        WebResourceResponse blocked=client.shouldInterceptRequest(page.web,request("https://example.com/x.js"));
        // Another origin gets status 403 and an empty body, so the first read gives -1.
        assertEquals(403,blocked.getStatusCode()); assertEquals(-1,blocked.getData().read());
        // False lets the WebView load its own origin; true means the client takes over navigation
        // to any other URL.
        assertFalse(client.shouldOverrideUrlLoading(page.web,request(url)));
        assertTrue(client.shouldOverrideUrlLoading(page.web,request("https://example.com/")));
    }
}
