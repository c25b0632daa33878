/*
 * Decides which links stay inside the WebView and shows the offline screen when the main page
 * fails to load. Links on the app's own host load in place, and tel, whatsapp, mailto and geo
 * links go to an external app. Every other link opens in a Custom Tab coloured with the app's dark
 * background. If that fails, a plain view intent is tried, and then a toast is shown.
 */
package com.ralrivo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import resources.ColorHelper;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Finishing a page stops both the pull-to-refresh spinner and the progress bar, whichever
        // of them started the load.
        this.activity.swipeRefresh.setRefreshing(false);
        this.activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures swap in the offline view; a failed image or script inside a
        // page leaves the page visible.
        if (request.isForMainFrame()) {
            activity.webView.setVisibility(View.GONE);
            activity.offlineView.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.GONE);
            activity.swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        String host = uri.getHost();
        // Returning false lets the WebView load the URL itself. The host is compared exactly, so a
        // subdomain such as www on that host counts as external.
        if (host != null && host.equals("portal.example")) {
            return false;
        }

        // Any scheme other than these four, usually http or https, goes to a Custom Tab.
        if (!url.startsWith("tel:") && !url.startsWith("whatsapp:") && !url.startsWith("mailto:") && !url.startsWith("geo:")) {
            try {
                CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder().setToolbarColor(ColorHelper.getColor(this.activity, R.color.preto_fundo)).build();
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setDefaultColorSchemeParams(colorParams).build();

                customTabsIntent.launchUrl(this.activity, uri);
            } catch (Exception e) {
                // If the Custom Tab cannot be launched, falls back to a plain VIEW intent, and to the
                // toast below when no app handles that either.
                try {
                    this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (ActivityNotFoundException notFound) {
                    Toast.makeText(this.activity, "App não encontrado.", Toast.LENGTH_SHORT).show();
                }
            }

            // Both branches return true, which cancels the WebView's own navigation because the
            // URL has been handed elsewhere.
            return true;
        } else {
            try {
                this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this.activity, "App não encontrado.", Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    }
}
