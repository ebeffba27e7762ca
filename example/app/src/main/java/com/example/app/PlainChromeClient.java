package com.example.app;

import android.webkit.WebChromeClient;

// Has no onProgressChanged of its own.
public class PlainChromeClient extends WebChromeClient {
}
