/*
 * Wraps Android app pinning (lock task) for one activity: it reports whether pinning is active,
 * works out which device setup step is still missing, and either starts pinning or explains in a
 * dialog what to do. resumed() starts a one-second polling loop on a main-thread handler that
 * reports pin-state changes through the callback, and paused() stops it. status() builds a JSON
 * summary of the lock state. show() is the user-facing entry point: it explains how to unpin,
 * sends the user to Settings, or calls startLockTask.
 */
package com.pribenor.companion;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AppPinning {
    private final Activity activity;
    private final Consumer<Boolean> notifyStatus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private Boolean lastStatus;
    private boolean foreground;
    /**
     * Reschedules itself every second only while foreground is true. Clearing the flag and
     * removing the handler callbacks in paused() ends the loop.
     */
    private final Runnable statusCheck = new Runnable() { public void run() { if (!foreground) return; refresh(false); handler.postDelayed(this,1000L);} };

    AppPinning(Activity a, Consumer<Boolean> n){activity=a;notifyStatus=n;}

    boolean locked(){return activity.getSystemService(ActivityManager.class).getLockTaskModeState()!=ActivityManager.LOCK_TASK_MODE_NONE;}
    private boolean secure(){return activity.getSystemService(KeyguardManager.class).isDeviceSecure();}
    /**
     * Returns -1 when the setting is absent or reading it throws SecurityException. PinningPolicy
     * treats -1 as not enabled, the same as 0.
     */
    private int setting(boolean system,String name){try{return system?Settings.System.getInt(activity.getContentResolver(),name,-1):Settings.Secure.getInt(activity.getContentResolver(),name,-1);}catch(SecurityException error){return -1;}}
    private PinningPolicy.Setup setup(){return PinningPolicy.setup(secure(),setting(true,"lock_to_app_enabled"),setting(false,"lock_to_app_exit_locked"));}

    String status(){return new JSONObject(Map.of("locked",locked(),"secure",secure(),"setup",setup().name(),"method","app-pinning")).toString();}
    /**
     * Notifies only on a change unless forced. For example, if lastStatus is false and the device
     * is still unpinned, nothing happens; once pinned, true is stored and sent. The first call
     * always notifies because lastStatus starts as null.
     */
    void refresh(boolean force){boolean current=locked();if(!force&&lastStatus!=null&&lastStatus==current)return;lastStatus=current;notifyStatus.accept(current);}
    /**
     * Removes pending callbacks before posting, so repeated resume and focus calls never stack
     * more than one polling loop.
     */
    void resumed(){foreground=true;refresh(false);handler.removeCallbacksAndMessages(null);handler.postDelayed(statusCheck,1000L);}
    void paused(){foreground=false;handler.removeCallbacksAndMessages(null);}

    /**
     * Returns early while a dialog is still visible, so at most one of these dialogs shows at a
     * time.
     */
    private void showDialog(String title,String message,boolean settings){if(dialog!=null&&dialog.isShowing())return;AlertDialog.Builder builder=new AlertDialog.Builder(activity).setTitle(title).setMessage(message);if(settings)builder.setNegativeButton("Cancel",null).setPositiveButton("Open Settings",(x,y)->openSettings());else builder.setPositiveButton("Got it",null);dialog=builder.create();dialog.show();}
    /**
     * Falls back to the main Settings screen when nothing handles the security settings action.
     */
    private void openSettings(){try{activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));}catch(ActivityNotFoundException error){activity.startActivity(new Intent(Settings.ACTION_SETTINGS));}}
    /**
     * When already pinned, it only explains unpinning. Otherwise setup must be READY before
     * startLockTask, and resumed() then restarts polling so the new state is reported. If
     * startLockTask throws, a forced refresh reports the real state before the error dialog
     * appears.
     */
    void show(){if(locked()){showDialog("Unlock this tablet","Use Android's unpin gesture, then enter your tablet PIN.\n\nGesture navigation: swipe up from the bottom and hold.\n\nNavigation buttons: press and hold Back and Recent apps together.\n\nPribenor never asks for or stores your tablet PIN.",false);return;}PinningPolicy.Setup s=setup();if(s!=PinningPolicy.Setup.READY){showDialog("Set up app pinning",s==PinningPolicy.Setup.SCREEN_LOCK?"Set a screen-lock PIN in Android Settings first. Enter it only in Android, then return to Pribenor and tap Lock.":"In Android Settings, find App pinning and turn it on. Also turn on Require PIN before unpinning (sometimes called Lock device when unpinning).\n\nReturn here and tap Lock. Your accounts stay in place.",true);return;}try{activity.startLockTask();resumed();}catch(RuntimeException error){refresh(true);showDialog("App pinning unavailable","Android could not pin Pribenor. Check App pinning in Android Settings and try again.",true);}}
    void destroy(){paused();if(dialog!=null)dialog.dismiss();}
}
