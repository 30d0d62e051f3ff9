package com.pribenor.companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not run by the test command): launches MainActivity under Robolectric as the launcher
 * does, or with the link in -Dpribenor.link, calls ready() as the page does at load, and prints
 * what the activity loads, what the asset loader serves for it and each script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        String link=System.getProperty("pribenor.link","");
        Page page=new Page(link.isEmpty()?new Intent(Intent.ACTION_MAIN):new Intent(Intent.ACTION_VIEW,Uri.parse(link)));
        String url=shadowOf(page.web).getLastLoadedUrl(); System.out.println("loads "+url);
        WebResourceResponse served=shadowOf(page.web).getWebViewClient().shouldInterceptRequest(page.web,StartTest.request(url));
        System.out.println("served "+served.getMimeType()+", status "+(served.getStatusCode()==0?200:served.getStatusCode())+", "+served.getData().readAllBytes().length+" bytes");
        shadowOf(android.os.Looper.getMainLooper()).idle(); page.bridge.ready(); shadowOf(android.os.Looper.getMainLooper()).idle();
        for(String script:page.scripts)System.out.println("to the page: "+script);
    }
}
