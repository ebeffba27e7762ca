/*
 * A service that does no work: each start returns START_NOT_STICKY, so the system won't recreate
 * it after killing its process, and onBind returns null, so no client can bind to it.
 */
package com.example.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ExampleService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
