package com.ralrivo.app;

import android.view.ViewTreeObserver;

public final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final MainActivity activity;

    public ScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    // Só permite o pull-to-refresh quando a página está no topo
    @Override
    public final void onScrollChanged() {
        if (activity.webView != null) {
            // Otherwise a downward swipe inside a scrolled page would trigger a refresh instead of
            // scrolling.
            activity.swipeRefresh.setEnabled(activity.webView.getScrollY() == 0);
        }
    }
}
