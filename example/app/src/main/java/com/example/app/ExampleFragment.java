/*
 * A fragment that adds nothing to the platform's behavior: its only override, onResume, just calls
 * the super method.
 */
package com.example.app;

import android.app.Fragment;

public class ExampleFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
    }
}
