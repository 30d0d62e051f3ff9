package com.pribenor.companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts MainActivity as the launcher does, calls its Bridge as the page does, and
 * reads each script the activity sends to the page. Recording, set in robolectric.properties, keeps
 * every script and has each load finish as a real WebView's does.
 */
final class Page {
    @Implements(WebView.class) public static class Recording extends ShadowWebView { static final List<String> scripts=new ArrayList<>(); @Implementation protected void evaluateJavascript(String script,ValueCallback<String> callback){scripts.add(script);super.evaluateJavascript(script,callback);} @Implementation protected void loadUrl(String url){performSuccessfulPageLoadClientCallbacks();super.loadUrl(url);} }
    final ActivityController<MainActivity> controller; final MainActivity activity; final WebView web; final MainActivity.Bridge bridge; final List<String> scripts=Recording.scripts; private int read;
    Page(){this(new Intent(Intent.ACTION_MAIN));}
    Page(Intent intent){scripts.clear();controller=Robolectric.buildActivity(MainActivity.class,intent).setup();activity=controller.get();web=(WebView)((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);bridge=(MainActivity.Bridge)shadowOf(web).getJavascriptInterface("PribenorNative");}
    /** The value of the next event of this type, waiting up to ms for it; null when none came. */
    String await(String type,long ms)throws InterruptedException{long end=System.currentTimeMillis()+ms;String tag="{type:\""+type+"\",value:";do{shadowOf(Looper.getMainLooper()).idle();while(read<scripts.size()){String s=scripts.get(read++);int at=s.indexOf(tag);if(at>=0)return s.substring(at+tag.length(),s.length()-4);}Thread.sleep(10);}while(System.currentTimeMillis()<end);return null;}
}
