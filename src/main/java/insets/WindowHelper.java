/*
 * Static pass-through to androidx.core's WindowCompat that sets whether the window's decor view
 * fits inside system windows.
 */
package insets;

import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Window insets settings, handed on to androidx.core.
 */
public final class WindowHelper {

    private WindowHelper() {}

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
