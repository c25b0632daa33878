/*
 * Hosts the app's single WebView screen. It configures the WebView, wires up the page client, the
 * chrome client, the download listener, the scroll listener and the back-press callback, and loads
 * the portal home page when a network is connected. Its public fields are shared state: the helper
 * classes read the views here, and AppChromeClient parks pending file and geolocation callbacks
 * that onActivityResult and onRequestPermissionsResult later resolve and clear.
 * checkConnectionAndLoad is the single entry point for loading, used at start-up, by the retry
 * button and by pull-to-refresh.
 */
package com.ralrivo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;

import insets.WindowHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import permission.PermissionHelper;

public class MainActivity extends BaseActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    public View offlineView;

    /**
     * Pending WebView file-chooser callback; AppChromeClient sets it and onActivityResult answers
     * and clears it.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * The file URI the camera was told to write to; it becomes the selected file when the chooser
     * result carries no data URI.
     */
    public Uri cameraUri;
    /**
     * Geolocation callback and origin waiting on the permission dialog; both are cleared once the
     * dialog is answered.
     */
    public GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;
    public long lastBackPressTime;

    /**
     * Request codes route each result back to the matching handler, so they must differ from one
     * another.
     */
    static final int FILE_CHOOSER_REQUEST = 5173;
    static final int GEO_PERMISSION_REQUEST = 5174;
    static final int NOTIFICATION_PERMISSION_REQUEST = 5176;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.setDecorFitsSystemWindows(this.getWindow(), false);

        setContentView(R.layout.activity_main);

        // These fields must be set before checkConnectionAndLoad runs at the end of onCreate,
        // because it uses offlineView, webView, progressBar and swipeRefresh.
        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressBar);
        offlineView = findViewById(R.id.semConexaoView);

        findViewById(R.id.btnTentarNovamente).setOnClickListener(v -> checkConnectionAndLoad());

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Appends a marker to the default user agent, so every request from this WebView carries
        // it.
        String ua = settings.getUserAgentString();
        settings.setUserAgentString(ua + " RalriVoAndroid/1.1");

        // Exposes WebAppInterface to page scripts as the global object Android, for example
        // Android.mostrarToast("Olá").
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are switched on per WebView, which is why this call takes the view
        // as its argument.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.preto_fundo);
        swipeRefresh.setColorSchemeResources(
                R.color.dourado,
                R.color.verde_neon
        );
        swipeRefresh.setOnRefreshListener(() -> checkConnectionAndLoad());

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));

        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so the request is skipped on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST
                );
            }
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // On every scroll change, ScrollListener keeps pull-to-refresh enabled only while the page
        // is at its top.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(this));

        checkConnectionAndLoad();
    }

    /**
     * Checks the active network. When connected, it hides the offline view and loads the home
     * page. Otherwise the offline view replaces the WebView and both progress indicators are
     * stopped, because no page load will end them.
     */
    public final void checkConnectionAndLoad() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                offlineView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl("https://portal.example/");
                return;
            }
        }
        webView.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * For the file chooser, the WebView receives null on cancel, the camera URI when an OK result
     * has no data, or the single picked URI. The callback is then cleared so the next chooser
     * starts fresh. Other request codes go to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (fileCallback == null) return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data == null || data.getData() == null) {
                    if (cameraUri != null) {
                        results = new Uri[]{cameraUri};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Creates an empty JPEG file in the app's external Pictures folder. Its name is JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile appends a unique suffix and
     * .jpg, so two calls in the same second still get different files.
     */
    public static File createImageFile(MainActivity activity) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the geolocation request is handled here; the notification request needs no further
        // action.
        if (requestCode == GEO_PERMISSION_REQUEST) {
            if (geoCallback != null) {
                // An empty grantResults means the request was interrupted and counts as denied.
                // Fine or coarse location (the user may grant only approximate) lets the page locate.
                boolean granted = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED);
                geoCallback.invoke(geoOrigin, granted, false);
                geoCallback = null;
                geoOrigin = null;
            }
        }
    }

    public class WebAppInterface {
        Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void mostrarToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void compartilhar(String sLink, String sMsg) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The link and the message are joined with one space, so ("L", "M") shares the text "L
            // M".
            sendIntent.putExtra(Intent.EXTRA_TEXT, sLink + " " + sMsg);
            sendIntent.setType("text/plain");
            // createChooser shows the app picker every time instead of using a remembered default.
            Intent shareIntent = Intent.createChooser(sendIntent, "Compartilhar via");
            mContext.startActivity(shareIntent);
        }
    }

}
