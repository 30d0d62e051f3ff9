package com.pribenor.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import com.pribenor.host.Host;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Discovery, connecting, remote control, drops, leaving and saved sessions through MainActivity's Bridge, with the host stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Both are replaced before every test.
     */
    Host host; Page page;
    @Before public void start()throws Exception{host=new Host("123456","127.0.0.1",0);page=new Page();}
    /**
     * Closing the host also closes its UDP socket on 18489, which the next test's Host binds
     * again; without this, that bind would fail.
     */
    @After public void stop()throws Exception{page.controller.pause().stop().destroy();host.close();}
    /**
     * Waits up to 5 s for an "open" event whose value is true.
     */
    void connect()throws Exception{page.bridge.open("127.0.0.1",host.port());assertEquals("true",page.await("open",5000));}

    @Test public void findsTheHostByItsCode()throws Exception{
        page.bridge.discover("123456");
        // The host's JSON reply reaches the page as one JSON string, so its quotes are escaped
        // once in the event and once more in this Java literal.
        assertEquals("\"{\\\"id\\\":\\\"123456\\\",\\\"address\\\":\\\"127.0.0.1\\\",\\\"port\\\":"+host.port()+"}\"",page.await("discovered",3000));
        page.bridge.discover("654321");
        // The host ignores a probe with another code, so an error must come within 5 s, and no
        // script may carry that code.
        assertNotNull(page.await("error",5000)); assertTrue(page.scripts.stream().noneMatch(s->s.contains("654321")));
    }
    @Test public void connectsOnlyToLocalAddressesAndPorts()throws Exception{
        connect();
        Method local=MainActivity.class.getDeclaredMethod("local",String.class); local.setAccessible(true);
        // Accepted: 10.x, 192.168.x, both ends of 172.16–172.31, 169.254.x and loopback.
        for(String a:new String[]{"10.1.2.3","192.168.0.9","172.16.0.1","172.31.255.1","169.254.1.1","127.0.0.1"})assertTrue(a,(Boolean)local.invoke(null,a));
        // Refused: 172.32 (just past the 172.16–172.31 block), a public address, and a three-part
        // address.
        for(String a:new String[]{"172.32.0.1","8.8.8.8","10.1.2"}){page.bridge.open(a,4567);assertNotNull(a,page.await("error",100));}
        for(int port:new int[]{1023,65536}){page.bridge.open("127.0.0.1",port);assertNotNull(page.await("error",100));}
    }
    @Test public void remoteControlCarriesTextsBothWays()throws Exception{
        connect(); String stroke="{\"type\":\"pointer\",\"action\":\"down\",\"x\":0.5,\"y\":0.25}";
        page.bridge.send(stroke); assertEquals(stroke,host.received.poll(5,TimeUnit.SECONDS));
        host.socket.send("hello tablet"); assertEquals("\"hello tablet\"",page.await("message",5000));
        // A text of 1,400,001 characters makes the companion close the socket with code 1009 and
        // that reason.
        host.socket.send("x".repeat(1400001)); assertEquals("1009 Message too large",host.closes.poll(5,TimeUnit.SECONDS));
    }
    @Test public void hostCloseIsFinalButADropReconnects()throws Exception{
        connect(); host.socket.close(4000,"Session ended");
        // The host's own close arrives as an object holding its code and reason.
        JSONObject closed=new JSONObject(page.await("closed",5000)); assertEquals(4000,closed.getInt("code")); assertEquals("Session ended",closed.getString("reason"));
        connect(); host.close();
        // Shutting the host down without a close frame gives the reconnecting text instead.
        assertEquals("\"Connection interrupted. Reconnecting…\"",page.await("closed",5000));
    }
    @Test public void leavingClosesTheSocketWithoutAClosedEvent()throws Exception{
        connect(); page.activity.onBackPressed();
        AlertDialog dialog=(AlertDialog)ShadowAlertDialog.getLatestDialog(); assertEquals("Leave this session?",shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000 Leaving session",host.closes.poll(5,TimeUnit.SECONDS)); assertTrue(page.activity.isFinishing());
        // Leaving closes with 1000 and finishes the activity, but sends no "closed" event within
        // 500 ms.
        assertNull(page.await("closed",500));
    }
    @Test public void aSavedSessionResumesInANewActivity()throws Exception{
        // The 4000-character value does not replace the first one, which a new activity still
        // loads.
        page.bridge.saveSession("{\"address\":\"127.0.0.1\",\"port\":4567}"); page.bridge.saveSession("x".repeat(4000));
        assertEquals("{\"address\":\"127.0.0.1\",\"port\":4567}",new Page().bridge.loadSession());
        page.bridge.clearSession(); assertEquals("",new Page().bridge.loadSession());
    }
}
