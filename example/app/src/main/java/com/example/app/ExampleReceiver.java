/*
 * A broadcast receiver that only logs each intent it gets; after rewriting, the transform test
 * expects its onReceive to open with a VdsAgent.onBroadcastReceiver call.
 */
package com.example.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExampleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ExampleReceiver", "received " + intent);
    }
}
