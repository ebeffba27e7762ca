/*
 * Builds the whole screen in code in onCreate: three buttons and a WebView in one linear layout,
 * with the buttons' listeners set by Listeners.bind. It then loads a blank page under a chrome
 * client that logs progress, shows a dialog, posts a notification that reopens this activity, and
 * adds a fragment that has no view. Its WebView.loadUrl(String) call and its static
 * PendingIntent.getActivity call match rules that ClassRemapperConfigTest finds in the bundled
 * rule files.
 */
package com.example.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.lambdas.Listeners;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        Button first = new Button(this);
        Button second = new Button(this);
        Button third = new Button(this);
        WebView webView = new WebView(this);
        layout.addView(first);
        layout.addView(second);
        layout.addView(third);
        layout.addView(webView);
        setContentView(layout);
        // The order of the arguments decides the listener kind: the first button gets the lambda,
        // the second the reference to the private onClick, the third Taps.log.
        new Listeners().bind(first, second, third);

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.loadUrl("about:blank");

        AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Hello").create();
        dialog.show();

        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(intent)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is fixed at 1, so each later notify with id 1 replaces this notification instead
        // of adding another.
        notificationManager.notify(1, notification);

        getFragmentManager().beginTransaction().add(new ExampleFragment(), "example").commit();
    }
}
