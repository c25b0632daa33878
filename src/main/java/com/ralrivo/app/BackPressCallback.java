package com.ralrivo.app;

import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

/**
 * Back in MainActivity: goes back in the WebView's history; with none, a second press within
 * 2 seconds of the first closes the app.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    private static final long EXIT_WINDOW = 2000;

    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - activity.lastBackPressTime < EXIT_WINDOW) {
            activity.finish();
        } else {
            activity.lastBackPressTime = now;
            Toast.makeText(activity, "Pressione voltar novamente para sair.", Toast.LENGTH_SHORT).show();
        }
    }
}
