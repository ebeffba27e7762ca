/*
 * Gives three views click listeners of three kinds: a lambda that captures the second view, a
 * bound reference to the private onClick, and a static reference to Taps.log.
 */
package com.example.lambdas;

import android.util.Log;
import android.view.View;

public class Listeners {
    // Declared before bind(), which makes it a listener. It has the listener method's own name.
    private void onClick(View view) {
        Log.i("Listeners", "tap " + view);
    }

    public void bind(View first, View second, View third) {
        // The lambda body compiles to the synthetic method lambda$bind$0, which the transform test
        // expects to start with VdsAgent.lambdaOnClick after rewriting.
        first.setOnClickListener(v -> Log.i("Listeners", "lambda " + v + " before " + second));
        second.setOnClickListener(this::onClick);
        third.setOnClickListener(Taps::log);
    }
}
