package com.ralrivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the device's launcher does, with Robolectric standing in for the device, and
 * prints what it shows. Not a test: run it with mvn -B -q test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity splash = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralrivo.app"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        MainActivity main = (MainActivity) start(shadowOf(splash).getNextStartedActivity());
        System.out.println("URL loaded: " + shadowOf(main.webView).getLastLoadedUrl());
        System.out.println("Visible: " + (main.webView.getVisibility() == View.VISIBLE ? "webView" : "semConexaoView"));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Activity: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
