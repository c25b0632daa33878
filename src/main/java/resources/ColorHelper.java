/*
 * Static pass-through to androidx.core's ContextCompat that reads a colour resource as a packed
 * ARGB int.
 */
package resources;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour resources, handed on to androidx.core.
 */
public final class ColorHelper {

    private ColorHelper() {}

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
