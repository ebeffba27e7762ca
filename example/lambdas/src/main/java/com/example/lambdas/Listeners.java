package com.example.lambdas;

import android.util.Log;
import android.view.View;

public class Listeners {
    // Declared before bind(), which makes it a listener.
    private void onTap(View view) {
        Log.i("Listeners", "tap " + view);
    }

    public void bind(View first, View second, View third) {
        first.setOnClickListener(v -> Log.i("Listeners", "lambda " + v));
        second.setOnClickListener(this::onTap);
        third.setOnClickListener(Taps::log);
    }
}
