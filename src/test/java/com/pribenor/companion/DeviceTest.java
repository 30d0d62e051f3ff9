/*
 * These tests drive MainActivity through the Page helper: each one builds a Page, calls Bridge
 * methods, delivers intents or dispatches touches, then reads the events the activity sent to the
 * page with page.await(type, ms), which gives null when no event of that type arrives in time.
 * Scanner results, settings screens, keyguard state and dialogs come from Robolectric shadows
 * instead of real apps. The last test calls PinningPolicy.setup directly, with no activity.
 */
package com.pribenor.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** QR scan, join link, lock and pencil only through MainActivity, with the device's part fed through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    static final String LINK="pribenor://join?address=192.168.1.20&port=4567";
    /**
     * Gives "title|message" of the latest AlertDialog, or null if none was shown; callers match
     * with startsWith or contains, so the rest of the message may vary.
     */
    static String dialog(){AlertDialog d=(AlertDialog)ShadowAlertDialog.getLatestDialog();return d==null?null:shadowOf(d).getTitle()+"|"+shadowOf(d).getMessage();}

    /**
     * The result fed back through receiveResult must reach the page under "qr" as a JSON-quoted
     * string.
     */
    @Test public void scannedQrReachesThePage()throws Exception{
        Page page=new Page(); page.bridge.scan();
        Intent scan=shadowOf(page.activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN",scan.getAction()); assertEquals("QR_CODE",scan.getStringExtra("SCAN_FORMATS"));
        shadowOf(page.activity).receiveResult(scan,Activity.RESULT_OK,new Intent().putExtra("SCAN_RESULT",LINK));
        assertEquals(JSONObject.quote(LINK),page.await("qr",100));
    }
    @Test public void joinLinkReachesThePageOnceAfterReady()throws Exception{
        Page page=new Page(new Intent(Intent.ACTION_VIEW,Uri.parse(LINK)));
        assertNull(page.await("qr",100)); page.bridge.ready(); assertEquals(JSONObject.quote(LINK),page.await("qr",100));
        page.bridge.ready(); assertNull(page.await("qr",100));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(LINK+"1"))); assertEquals(JSONObject.quote(LINK+"1"),page.await("qr",100));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse("https://join?address=192.168.1.20&port=4567")));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse("pribenor://open?address=192.168.1.20&port=4567"))); assertNull(page.await("qr",100));
    }
    /**
     * The first "lock" event is false. On an unsecured device, lockSettings shows a setup dialog,
     * and its positive button opens the security settings. Once the device is made secure,
     * lockSettings pins. While pinned, back asks for unlock and scan is refused without starting
     * any activity.
     */
    @Test public void lockSetsUpThenPinsAndStaysPinned()throws Exception{
        Page page=new Page(); assertEquals("false",page.await("lock",100)); page.bridge.lockSettings();
        assertTrue(dialog().startsWith("Set up app pinning|Set a screen-lock PIN"));
        ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS,shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        // These three conditions match the READY case checked below with setup(true,1,1).
        shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true); Settings.System.putInt(page.activity.getContentResolver(),"lock_to_app_enabled",1); Settings.Secure.putInt(page.activity.getContentResolver(),"lock_to_app_exit_locked",1); page.bridge.lockSettings();
        JSONObject status=new JSONObject(page.bridge.lockStatus()); assertTrue(status.getBoolean("locked")); assertEquals("READY",status.getString("setup"));
        assertEquals("true",page.await("lock",100));
        page.activity.onBackPressed(); assertTrue(dialog().startsWith("Unlock this tablet|"));
        page.bridge.scan(); assertTrue(dialog().contains("Unpin Pribenor before scanning")); assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }
    /**
     * Trace with FINGER=1, STYLUS=2, DOWN=0, UP=1: the stylus down and up pass ("1:2:0", "1:2:1"),
     * and the finger down that follows is swallowed, so there are two events. With pencil-only
     * off, the finger passes ("1:1:0", "1:1:1"). With it on again, a mixed event reaches the
     * WebView as a lone stylus down ("1:2:0").
     */
    @Test public void pencilOnlySwallowsPalmsAndSplitsMixedTouches(){
        // The 300x400 bounds put every touch built by touch(), at x 20 or 30 and y 20, inside the
        // WebView.
        Page page=new Page(); List<String> seen=new ArrayList<>(); page.web.setRight(300); page.web.setBottom(400); // Robolectric's WebView keeps no frame of its own
        page.web.setOnTouchListener((v,e)->seen.add(e.getPointerCount()+":"+e.getToolType(0)+":"+e.getActionMasked()));
        page.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN,MotionEvent.TOOL_TYPE_STYLUS));
        page.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP,MotionEvent.TOOL_TYPE_STYLUS));
        // The finger goes down 500 ms of main-looper time after the stylus lifted, and it is still
        // swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        page.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN,MotionEvent.TOOL_TYPE_FINGER));
        assertEquals(2,seen.size());
        page.bridge.setPencilOnly(false); page.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN,MotionEvent.TOOL_TYPE_FINGER)); page.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP,MotionEvent.TOOL_TYPE_FINGER));
        // This is the second pointer, the stylus, going down while the finger at index 0 is held.
        page.bridge.setPencilOnly(true); page.activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN|1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT,MotionEvent.TOOL_TYPE_FINGER,MotionEvent.TOOL_TYPE_STYLUS));
        assertEquals(List.of("1:2:0","1:2:1","1:1:0","1:1:1","1:2:0"),seen);
    }
    /**
     * Builds one pointer per tool type given: ids 0, 1, …, x at 20, 30, …, y at 20, and down time
     * equal to event time.
     */
    static MotionEvent touch(int action,int... tools){
        MotionEvent.PointerProperties[] properties=new MotionEvent.PointerProperties[tools.length]; MotionEvent.PointerCoords[] coords=new MotionEvent.PointerCoords[tools.length];
        for(int i=0;i<tools.length;i++){properties[i]=new MotionEvent.PointerProperties();properties[i].id=i;properties[i].toolType=tools[i];coords[i]=new MotionEvent.PointerCoords();coords[i].x=20+10*i;coords[i].y=20;}
        long now=SystemClock.uptimeMillis(); return MotionEvent.obtain(now,now,action,tools.length,properties,coords,0,0,1,1,0,0,0,0);
    }
    /**
     * Each case settles on the first step that is not met: an unsecured device gives SCREEN_LOCK
     * whatever the other values are. Only 1 in the second argument counts, since -1 and 2 both
     * give APP_PINNING. A 0 in the third argument gives REQUIRE_CREDENTIAL.
     */
    @Test public void pinningPolicyTakesTheFirstMissingStep(){
        assertEquals(PinningPolicy.Setup.SCREEN_LOCK,PinningPolicy.setup(false,0,0));
        assertEquals(PinningPolicy.Setup.APP_PINNING,PinningPolicy.setup(true,-1,1));
        assertEquals(PinningPolicy.Setup.APP_PINNING,PinningPolicy.setup(true,2,1));
        assertEquals(PinningPolicy.Setup.REQUIRE_CREDENTIAL,PinningPolicy.setup(true,1,0));
        assertEquals(PinningPolicy.Setup.READY,PinningPolicy.setup(true,1,1));
    }
}
