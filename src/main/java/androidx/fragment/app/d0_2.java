package androidx.fragment.app;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context from which a ResultContract's activity is launched.
 */
public class d0_2 extends ContextWrapper {

    public d0_2(Context base) {
        super(base);
    }
}
