/*
 * Handles the page's geolocation prompts, load progress and file-chooser requests on behalf of
 * MainActivity. It writes pending callbacks and the camera output URI into that activity's public
 * fields. Geolocation and file selection are asynchronous: this class parks the WebView callback
 * on the activity and starts a permission request or a chooser. MainActivity's
 * onRequestPermissionsResult or onActivityResult later answers and clears that callback.
 */
package com.ralrivo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import permission.PermissionHelper;

public final class AppChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // If either location permission is already held, the origin is answered at once with
        // access granted and not remembered (third argument false), so no dialog is shown.
        if (PermissionHelper.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionHelper.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            // The callback and origin are parked on the activity so the permission result handler
            // can answer them; a second prompt that arrives before that result overwrites the
            // first.
            this.activity.geoCallback = callback;
            this.activity.geoOrigin = origin;
            // Both fine and coarse are requested; the result handler accepts either.
            PermissionHelper.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.GEO_PERMISSION_REQUEST);
        }
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // At 100 the bar is hidden; any lower value shows it and moves it, so 40 shows the bar at
        // 40.
        if (newProgress >= 100) {
            this.activity.progressBar.setVisibility(View.GONE);
        } else {
            this.activity.progressBar.setVisibility(View.VISIBLE);
            this.activity.progressBar.setProgress(newProgress);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier callback that is still pending is answered with null, so the page waiting on
        // it is released before the new callback takes its place.
        if (this.activity.fileCallback != null) {
            this.activity.fileCallback.onReceiveValue(null);
        }

        this.activity.fileCallback = filePathCallback;
        File photoFile = null;
        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera is offered only when some app handles image capture and a temporary file
        // could be made; if file creation fails, the capture intent is dropped and only the
        // gallery picker remains.
        if (captureIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            try {
                photoFile = MainActivity.createImageFile(this.activity);
            } catch (IOException e) {
            }

            if (photoFile != null) {
                // The photo file is exposed through a FileProvider URI named with the package name
                // plus ".fileprovider". The camera writes into it, and onActivityResult falls back
                // to this cameraUri when the result carries no data.
                this.activity.cameraUri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", photoFile);
                captureIntent.putExtra("output", this.activity.cameraUri);
            } else {
                captureIntent = null;
            }
        }

        Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
        contentIntent.addCategory("android.intent.category.OPENABLE");
        contentIntent.setType("image/*");
        // The chooser shows the GET_CONTENT image picker as its main choice and adds the camera
        // intent as an extra option only when one is present.
        Intent[] initialIntents = captureIntent != null ? new Intent[]{captureIntent} : new Intent[0];
        Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
        chooserIntent.putExtra("android.intent.extra.INTENT", contentIntent);
        chooserIntent.putExtra("android.intent.extra.TITLE", "Escolha uma opção");
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents);
        this.activity.startActivityForResult(chooserIntent, MainActivity.FILE_CHOOSER_REQUEST);
        // Returning true tells the WebView that this client has taken the request and will invoke
        // the callback.
        return true;
    }
}
