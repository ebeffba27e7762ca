/*
 * A static click handler that logs the tapped view; Listeners uses it through a method reference.
 */
package com.example.lambdas;

import android.util.Log;
import android.view.View;

public class Taps {
    public static void log(View view) {
        Log.i("Taps", "tap " + view);
    }
}
