/*
 * A WebChromeClient that logs every page-load progress value, from 0 to 100, that the WebView
 * reports to it.
 */
package com.example.app;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.i("ProgressChromeClient", "progress " + newProgress);
    }
}
