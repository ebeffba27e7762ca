/*
 * Every hook here only writes its event name and some of its arguments to the Android log through
 * record. Only two methods do more: showDialog also shows the dialog, and isRightClass loads both
 * named classes through VdsAgent's own loader without initializing them.
 */
package com.growingio.android.sdk.autoburry;

import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the runtime collector library's VdsAgent, the class that the plugin's injected
 * calls go to: each method records the event it is told of in the Android log.
 */
public class VdsAgent {
    private static final String TAG = "VdsAgent";

    private static void record(String event, Object... values) {
        StringBuilder message = new StringBuilder(event);
        for (Object value : values) {
            message.append(' ').append(value);
        }
        Log.i(TAG, message.toString());
    }

    public static void clickOn(View view) {
        record("clickOn", view);
    }

    public static void lambdaOnClick(View view) {
        record("lambdaOnClick", view);
    }

    public static void onBroadcastReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
        record("onBroadcastReceiver", receiver, intent);
    }

    public static void onServiceStartCommand(Service service, Intent intent, int flags, int startId) {
        record("onServiceStartCommand", service, intent, startId);
    }

    public static void onProgressChangedStart(View webView, int progress) {
        record("onProgressChangedStart", webView, progress);
    }

    public static void onProgressChangedEnd(View webView, int progress) {
        record("onProgressChangedEnd", webView, progress);
    }

    public static void loadUrl(View webView, String url) {
        record("loadUrl", webView, url);
    }

    public static void onFragmentResume(Fragment fragment) {
        record("onFragmentResume", fragment);
    }

    public static void showDialog(Dialog dialog) {
        record("showDialog", dialog);
        try {
            // By reflection: a direct call of show() would itself be replaced with this method.
            Dialog.class.getMethod("show").invoke(dialog);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void onNotify(NotificationManager manager, int id, Notification notification) {
        record("onNotify", id, notification);
    }

    public static void onPendingIntentGetActivity(Context context, int requestCode, Intent intent, int flags,
                                                  PendingIntent pendingIntent) {
        record("onPendingIntentGetActivity", intent, pendingIntent);
    }

    /**
     * Whether the call's owner class is the configured class or derives from it; the plugin asks
     * this at run time when it could not load the classes at build time.
     */
    public static boolean isRightClass(String ownerClass, String methodName, String methodDesc, String mappedClass) {
        try {
            ClassLoader loader = VdsAgent.class.getClassLoader();
            Class<?> owner = Class.forName(ownerClass.replace('/', '.'), false, loader);
            return Class.forName(mappedClass.replace('/', '.'), false, loader).isAssignableFrom(owner);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
