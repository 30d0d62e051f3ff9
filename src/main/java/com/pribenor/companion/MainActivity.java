package com.pribenor.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * lastPen starts at -10000, so now minus lastPen is at least 10000 and the 850 ms
     * finger-suppression window is closed at launch. The single worker thread runs discovery
     * requests one at a time.
     */
    private WebView web; private volatile WebSocket socket; private SessionStorage sessions; private AppPinning pinning; private boolean uiReady=false; private String pendingInvitation=""; private boolean pencilOnly=true; private long lastPen=-10000L; private long penDownAt=0L; private final ExecutorService worker=Executors.newSingleThreadExecutor(); private boolean locked(){return pinning!=null&&pinning.locked();}
    /**
     * A read timeout of 0 keeps idle sockets open, and the 10-second ping detects dead peers
     * instead. No proxy and no redirects means the socket only ever goes to the address that was
     * validated.
     */
    private final OkHttpClient network=new OkHttpClient.Builder().connectTimeout(5,TimeUnit.SECONDS).readTimeout(0,TimeUnit.SECONDS).pingInterval(10,TimeUnit.SECONDS).proxy(Proxy.NO_PROXY).followRedirects(false).build();
    /**
     * The pinning callback turns each lock-state change into a "lock" event for the page.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);pinning=new AppPinning(this,x->event("lock",x));getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);sessions=new SessionStorage(this);FrameLayout layout=new FrameLayout(this);web=new WebView(this);layout.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));setContentView(layout);WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setCacheMode(WebSettings.LOAD_NO_CACHE);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setSupportMultipleWindows(false);settings.setMediaPlaybackRequiresUserGesture(true);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);settings.setSafeBrowsingEnabled(true);WebView.setWebContentsDebuggingEnabled(false);web.setWebChromeClient(new WebChromeClient());
        // Below API 30 the system window insets become margins. From API 30 the status bar and
        // cutout insets are read even while hidden, so the page does not shift when immersive mode
        // hides the bars; the bottom margin takes the larger of that inset and the visible
        // navigation bar or keyboard. Only asset-loader paths are served, every other request gets
        // an empty 403, navigation off the asset origin is refused, and every SSL error cancels
        // the load.
        layout.setOnApplyWindowInsetsListener((view,insets)->{if(Build.VERSION.SDK_INT<30){FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)web.getLayoutParams();p.setMargins(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());web.setLayoutParams(p);return insets.consumeSystemWindowInsets();}Insets bars=insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()|WindowInsets.Type.displayCutout()),safe=insets.getInsets(WindowInsets.Type.navigationBars()|WindowInsets.Type.ime());FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)web.getLayoutParams();p.setMargins(bars.left,bars.top,bars.right,Math.max(bars.bottom,safe.bottom));web.setLayoutParams(p);return WindowInsets.CONSUMED;});layout.requestApplyInsets();WebViewAssetLoader assets=new WebViewAssetLoader.Builder().addPathHandler("/assets/",new WebViewAssetLoader.AssetsPathHandler(this)).build();web.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView view,String url){deliverInvitation(getIntent());}@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){WebResourceResponse response=assets.shouldInterceptRequest(request.getUrl());return response!=null?response:new WebResourceResponse("text/plain","utf-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return !request.getUrl().toString().startsWith("https://appassets.androidplatform.net/assets/");}@Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){handler.cancel();}});web.addJavascriptInterface(new Bridge(),"PribenorNative");web.loadUrl("https://appassets.androidplatform.net/assets/companion.html");}
    /**
     * The type and any String value go through JSONObject.quote. Other values, such as a Boolean
     * or a JSONObject, are inserted with String.valueOf, so a JSONObject arrives as an object
     * literal. Bridge methods run off the UI thread, so the script call is posted to it.
     */
    private void event(String type,Object value){runOnUiThread(()->{if(web!=null)web.evaluateJavascript("window.dispatchEvent(new CustomEvent('pribenor-native',{detail:{type:"+JSONObject.quote(type)+",value:"+(value instanceof String?JSONObject.quote((String)value):String.valueOf(value))+"}}))",null);});}
    public final class Bridge{
        /**
         * Marks the page ready, delivers any held invitation, and forces a "lock" event so the
         * page learns the current pin state.
         */
        @JavascriptInterface public void ready(){runOnUiThread(()->{uiReady=true;flushInvitation();pinning.refresh(true);});}
        /**
         * Accepts only a private IPv4 address and a port from 1024 to 65535. Any previous socket
         * is closed first. Each listener callback checks socket==s, so a replaced socket emits
         * nothing. Messages longer than 1,400,000 characters close the socket with code 1009, and
         * onClosing answers the peer's close with the same code.
         */
        @JavascriptInterface public void open(String address,int port){if(!local(address)||port<1024||port>65535){event("error","Use the local address shown by the host.");return;}close();socket=network.newWebSocket(new Request.Builder().url("ws://"+address+":"+port+"/companion").build(),new WebSocketListener(){@Override public void onOpen(WebSocket s,Response r){if(socket==s)event("open",true);}@Override public void onMessage(WebSocket s,String text){if(socket==s){if(text.length()>1400000){s.close(1009,"Message too large");return;}event("message",text);}}@Override public void onFailure(WebSocket s,Throwable error,Response r){if(socket==s){socket=null;event("closed","Connection interrupted. Reconnecting…");} }@Override public void onClosing(WebSocket s,int code,String reason){if(socket==s){socket=null;event("closed",new JSONObject(Map.of("code",code,"reason",reason)));}s.close(code,reason);}@Override public void onClosed(WebSocket s,int code,String reason){if(socket==s){socket=null;event("closed",new JSONObject(Map.of("code",code,"reason",reason)));}}});}
        /**
         * When the text is too long or the outgoing queue has reached 4194304 bytes, the socket is
         * closed with 1013 and the page is told to reconnect instead of the message being sent.
         */
        @JavascriptInterface public void send(String text){WebSocket s=socket;if(s!=null&&text.length()<=1400000&&s.queueSize()<4194304){s.send(text);}else if(s!=null){s.close(1013,"Connection too slow");event("closed","Connection interrupted. Reconnecting…");}}
        @JavascriptInterface public void setPencilOnly(boolean enabled){pencilOnly=enabled;}
        /**
         * Sessions of 4000 characters or more are not saved, and nothing is reported to the page.
         */
        @JavascriptInterface public void saveSession(String value){if(value.length()<4000)sessions.save(value);}@JavascriptInterface public String loadSession(){return sessions.load();}@JavascriptInterface public void clearSession(){sessions.clear();}
        /**
         * Clears the field before closing, so the old socket's listener sees socket!=s and sends
         * no events.
         */
        @JavascriptInterface public void close(){WebSocket s=socket;socket=null;if(s!=null)s.close(1000,"Leaving session");}
        /**
         * Scanning is refused while pinned. A scan result arrives later in onActivityResult.
         */
        @JavascriptInterface public void scan(){runOnUiThread(()->{if(locked()){new AlertDialog.Builder(MainActivity.this).setMessage("Unpin Pribenor before scanning another session.").setPositiveButton("OK",null).show();return;}new IntentIntegrator(MainActivity.this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE).setPrompt("Scan the Pribenor session QR").setBeepEnabled(false).setOrientationLocked(false).initiateScan();});}
        @JavascriptInterface public void lockSettings(){runOnUiThread(()->pinning.show());}@JavascriptInterface public String lockStatus(){return pinning.status();}
        /**
         * The id must be exactly six digits. One "PRIBENOR/1 <id>" datagram goes to port 18489 at
         * the broadcast address, which a system property can override, and the code waits up to
         * 3.5 s for a single reply of at most 512 bytes. The reply counts only if its id matches
         * and its address passes local(). A timeout or a parse error yields an error event, and a
         * mismatching reply yields no event.
         */
        @JavascriptInterface public void discover(String id){if(!id.matches("[0-9]{6}"))return;worker.execute(()->{try(DatagramSocket udp=new DatagramSocket()){udp.setBroadcast(true);udp.setSoTimeout(3500);byte[] out=("PRIBENOR/1 "+id).getBytes(StandardCharsets.UTF_8);udp.send(new DatagramPacket(out,out.length,InetAddress.getByName(System.getProperty("pribenor.discovery.address","255.255.255.255")),18489));byte[] in=new byte[512];DatagramPacket response=new DatagramPacket(in,in.length);udp.receive(response);JSONObject data=new JSONObject(new String(in,0,response.getLength(),StandardCharsets.UTF_8));if(data.optString("id").equals(id)&&local(data.optString("address")))event("discovered",data.toString());}catch(Exception error){event("error","Host not found. Connect to the same Wi-Fi or hotspot, or enter the host address.");}});}
    }
    /**
     * The prefix regex allows the 10/8, 172.16/12, 192.168/16, 169.254/16 and 127/8 ranges. Then
     * there must be exactly four octets of 1–3 digits, each below 256. For "10.0.0.5." the first
     * split drops the trailing empty part and counts 4, but the -1 split keeps it, and the empty
     * octet fails the digit check.
     */
    private static boolean local(String value){return value!=null&&value.matches("(?:10\\.|192\\.168\\.|172\\.(?:1[6-9]|2[0-9]|3[01])\\.|169\\.254\\.|127\\.)[0-9.]+")&&value.split("\\.").length==4&&Arrays.stream(value.split("\\.",-1)).allMatch(octet->octet.matches("[0-9]{1,3}")&&Integer.parseInt(octet)<256);}
    /**
     * Scanned text goes to the page as a "qr" event, like an invitation link. A cancelled scan has
     * null contents and is ignored.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);IntentResult scan=IntentIntegrator.parseActivityResult(request,result,data);if(scan!=null&&scan.getContents()!=null)event("qr",scan.getContents());}
    /**
     * Hides the system bars only on API 30 and up; a swipe shows them briefly.
     */
    private void immersive(){if(Build.VERSION.SDK_INT>=30){getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);getWindow().getInsetsController().hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars());}}
    @Override protected void onResume(){super.onResume();immersive();if(web!=null)event("resumed",true);if(pinning!=null)pinning.resumed();}
    @Override protected void onPause(){if(pinning!=null)pinning.paused();super.onPause();}
    /**
     * Regaining focus hides the bars again, since they can reappear after dialogs or swipes, and
     * restarts pin polling.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused){immersive();if(pinning!=null)pinning.resumed();}}
    /**
     * Hover and other generic stylus events also refresh lastPen, so finger touches stay
     * suppressed while the pen hovers.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e){for(int i=0;i<e.getPointerCount();i++){if(e.getToolType(i)==MotionEvent.TOOL_TYPE_STYLUS||e.getToolType(i)==MotionEvent.TOOL_TYPE_ERASER)lastPen=SystemClock.uptimeMillis();}return super.dispatchGenericMotionEvent(e);}
    @Override public boolean dispatchTouchEvent(MotionEvent e){
        long now=SystemClock.uptimeMillis();
        int penMask=0;
        for(int i=0;i<e.getPointerCount();i++){
            int type=e.getToolType(i);
            if(type==MotionEvent.TOOL_TYPE_STYLUS||type==MotionEvent.TOOL_TYPE_ERASER){
                // Pointer ids serve as bit positions, so penMask records which pointers are stylus
                // or eraser.
                penMask|=1<<e.getPointerId(i);
                lastPen=now;
            }
        }
        // A lone pen pointer passes through unchanged. Its down time is recorded so that later
        // mixed events can keep the same gesture start.
        if(pencilOnly&&penMask!=0&&e.getPointerCount()==1){
            if(e.getActionMasked()==MotionEvent.ACTION_DOWN)penDownAt=e.getEventTime();
            boolean handled=super.dispatchTouchEvent(e);
            if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)penDownAt=0L;
            return handled;
        }
        // Pen mixed with other touches: forward only the pen pointer as a single-pointer event
        if(pencilOnly&&penMask!=0){
            // Finds the index of the first pen pointer. The loop ends because penMask is nonzero.
            int pen=0; while(((1<<e.getPointerId(pen))&penMask)==0)pen++;
            int action=e.getActionMasked(), actionIndex=e.getActionIndex();
            // Remaps the action to one pointer: the pen's own POINTER_DOWN becomes DOWN, and
            // another pointer going down or up becomes MOVE for the pen. For example, a finger
            // lifting while the pen draws is seen as a pen move.
            if(action==MotionEvent.ACTION_POINTER_DOWN)action=actionIndex==pen?MotionEvent.ACTION_DOWN:MotionEvent.ACTION_MOVE;
            else if(action==MotionEvent.ACTION_POINTER_UP)action=actionIndex==pen?MotionEvent.ACTION_UP:MotionEvent.ACTION_MOVE;
            if(action==MotionEvent.ACTION_DOWN)penDownAt=e.getEventTime();
            // If the pen joined without a recorded DOWN, the gesture's original down time is used
            // instead.
            if(penDownAt==0L)penDownAt=e.getDownTime();
            MotionEvent.PointerProperties properties=new MotionEvent.PointerProperties(); e.getPointerProperties(pen,properties);
            MotionEvent.PointerCoords coords=new MotionEvent.PointerCoords(); e.getPointerCoords(pen,coords);
            // Builds a one-pointer event from the pen's properties and coordinates. The finally
            // block recycles it and ends the pen gesture on UP or CANCEL.
            MotionEvent single=MotionEvent.obtain(penDownAt,e.getEventTime(),action,1,new MotionEvent.PointerProperties[]{properties},new MotionEvent.PointerCoords[]{coords},e.getMetaState(),e.getButtonState(),e.getXPrecision(),e.getYPrecision(),e.getDeviceId(),e.getEdgeFlags(),e.getSource(),e.getFlags());
            try{return super.dispatchTouchEvent(single);}
            finally{single.recycle();if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)penDownAt=0L;}
        }
        // Swallow finger touches shortly after pen input
        return (pencilOnly&&now-lastPen<850)||super.dispatchTouchEvent(e);
    }
    /**
     * Clears the pending value before sending, so each invitation is delivered once.
     */
    private void flushInvitation(){if(!uiReady||pendingInvitation.isEmpty())return;String value=pendingInvitation;pendingInvitation="";event("qr",value);}
    private void deliverInvitation(Intent data){if(data==null||data.getData()==null||!"pribenor".equals(data.getData().getScheme())||!"join".equals(data.getData().getHost()))return;pendingInvitation=data.getData().toString();data.setData(null);flushInvitation();}
    /**
     * setIntent makes onPageFinished see the newest link after a reload.
     */
    @Override protected void onNewIntent(Intent data){super.onNewIntent(data);setIntent(data);deliverInvitation(data);}
    /**
     * While pinned, Back only shows the unpin instructions. Otherwise leaving needs confirmation,
     * then the socket is closed and the activity finishes.
     */
    @Override public void onBackPressed(){if(locked()){pinning.show();return;}new AlertDialog.Builder(this).setTitle("Leave this session?").setMessage("Remote control ends immediately.").setNegativeButton("Stay",null).setPositiveButton("Leave",(d,w)->{new Bridge().close();finish();}).show();}
    /**
     * Stops pin polling and dismisses the dialog, closes the socket, then detaches the bridge and
     * destroys the WebView. Setting web to null makes later event() calls do nothing, and the
     * worker is stopped last.
     */
    @Override protected void onDestroy(){if(pinning!=null)pinning.destroy();new Bridge().close();if(web!=null){web.removeJavascriptInterface("PribenorNative");web.destroy();web=null;}worker.shutdownNow();super.onDestroy();}
}
