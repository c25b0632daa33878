/*
 * Robolectric test of the launcher entry point. The package's launch intent must resolve to
 * SplashActivity. That activity must start MainActivity and finish exactly 2500 ms after setup,
 * and must start nothing if it is destroyed before then.
 */
package com.ralrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Builds from the real launch intent so the manifest's launcher entry is checked too, not only
     * the activity class.
     */
    private ActivityController<SplashActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralrivo.app");
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    @Test
    public void launcherStartsMainAfterDelayUnlessDestroyed() {
        // The manifest must name VarzeaApplication as the app class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof VarzeaApplication);
        // Animation frames would otherwise move the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = launch().get();
        // At 2499 ms nothing has started. One more millisecond brings the start and the finish,
        // which pins the delay at exactly 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<SplashActivity> early = launch();
        // Destroyed right after setup. Idling 3000 ms passes the 2500 ms mark, yet no MainActivity
        // start may be recorded.
        early.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(early.get()).getNextStartedActivity());
    }
}
