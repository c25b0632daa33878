/*
 * Robolectric tests that drive MainActivity on the JVM. Each test starts from a freshly set-up
 * activity and reads back what the activity registered on its WebView through the shadow: the
 * WebViewClient, the WebChromeClient, the download listener and the "Android" JavaScript bridge.
 * The tests call these callbacks directly, as the WebView would, then check view visibility, the
 * last loaded URL, the intents started, the toasts and the permission requests. Reflection and a
 * dynamic proxy stand in for a gesture, a frame dispatch and a request object, none of which has a
 * public way to trigger it. The tests read package-visible MainActivity fields, such as webView,
 * fileCallback and geoCallback, directly.
 */
package com.ralrivo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PORTAL = "https://portal.example/";

    /**
     * Replaced before every test, so no state carries from one test to the next, such as
     * lastBackPressTime, a pending file callback or a pending geolocation callback.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup() runs create, start, resume and visible. The first page load and the notification
        // permission request have therefore already happened when each test body starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A dynamic proxy answers getUrl with the parsed url and every other method with the boolean
     * mainFrame. Only getUrl and boolean methods such as isForMainFrame give usable answers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private WebViewClient webViewClient() {
        // Robolectric's shadow keeps the client the activity set, so tests can call its callbacks
        // directly.
        return shadowOf(activity.webView).getWebViewClient();
    }

    private WebChromeClient chromeClient() {
        return shadowOf(activity.webView).getWebChromeClient();
    }

    /** Scrolls the page and tells the view tree, as the next frame's draw does on a device. */
    private void scrollTo(int y) throws Exception {
        // Moving the scroll position alone does not notify scroll listeners. They fire only when
        // the tree observer dispatches, and the dispatch method is hidden, so reflection calls it.
        activity.webView.scrollTo(0, y);
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(activity.webView.getViewTreeObserver());
    }

    @Test
    public void opensPortalOnlineAndOfflineViewWithRetry() {
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" RalriVoAndroid/1.1"));
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the activity's connectivity check sees the device as offline. The
        // saved network is put back further down.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Loading about:blank first lets the next assertions show that a retry while offline loads
        // nothing new.
        activity.webView.loadUrl("about:blank");
        // Retry with no network: the page is hidden, the offline view is shown and the last URL is
        // still about:blank.
        activity.findViewById(R.id.btnTentarNovamente).performClick();
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the same button reloads PORTAL and swaps the two views back.
        activity.findViewById(R.id.btnTentarNovamente).performClick();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsStartUrlOnlyAtTop() throws Exception {
        // Navigating away first shows that a refresh loads the start URL rather than reloading the
        // current page.
        activity.webView.loadUrl(PORTAL + "pagina");
        // SwipeRefreshLayout keeps its OnRefreshListener in a private field with no getter.
        // Reading it lets the test fire onRefresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();
        assertEquals(PORTAL, shadowOf(activity.webView).getLastLoadedUrl());

        // Scrolled 300 px down, pull-to-refresh must be off so a swipe scrolls the page. Back at y
        // = 0 it must be on again.
        scrollTo(300);
        assertFalse(activity.swipeRefresh.isEnabled());
        scrollTo(0);
        assertTrue(activity.swipeRefresh.isEnabled());
    }

    @Test
    public void progressAndLoadErrors() {
        // Progress 40 shows the bar at 40. Progress 100 hides it.
        chromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        chromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // A finished page load must stop the refresh spinner.
        activity.swipeRefresh.setRefreshing(true);
        webViewClient().onPageFinished(activity.webView, PORTAL);
        assertFalse(activity.swipeRefresh.isRefreshing());

        // A DNS failure, the kind of error a device with no working network gives.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // An error on a sub-resource (mainFrame false, a logo image here) must leave the page on
        // screen. Only a main-frame error, on the next call, swaps in the offline view.
        webViewClient().onReceivedError(activity.webView, request(PORTAL + "logo.png", false), error);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        webViewClient().onReceivedError(activity.webView, request(PORTAL, true), error);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
    }

    @Test
    public void routesLinks() {
        ShadowActivity shadow = shadowOf(activity);
        // Drops intents recorded earlier, so each getNextStartedActivity below reads only what the
        // link under test started.
        shadow.clearNextStartedActivities();
        // A same-host link returns false, which lets the WebView load it itself, and starts no
        // activity.
        assertFalse(webViewClient().shouldOverrideUrlLoading(activity.webView, request(PORTAL + "noticias", true)));
        assertNull(shadow.getNextStartedActivity());

        // A tel: link is taken over and handed to the system as an ACTION_VIEW intent carrying the
        // same URI.
        assertTrue(webViewClient().shouldOverrideUrlLoading(activity.webView, request("tel:11999990000", true)));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:11999990000"), dial.getData());

        // A link to another host opens in a Custom Tab: a session extra is present and the toolbar
        // colour is the preto_fundo resource.
        assertTrue(webViewClient().shouldOverrideUrlLoading(activity.webView, request("https://outro.example/a", true)));
        Intent tab = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("https://outro.example/a"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(activity.getColor(R.color.preto_fundo), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        // From here on, startActivity throws ActivityNotFoundException when no activity resolves
        // the intent. The activity must catch it, report it with a toast and still return true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(webViewClient().shouldOverrideUrlLoading(activity.webView, request("https://outro.example/b", true)));
        assertEquals("App não encontrado.", ShadowToast.getTextOfLatestToast());
        // Clearing the toast keeps the next assertion from passing on the previous toast.
        ShadowToast.reset();
        // A custom-scheme link with no handler installed gets the same toast.
        assertTrue(webViewClient().shouldOverrideUrlLoading(activity.webView, request("whatsapp://send?text=oi", true)));
        assertEquals("App não encontrado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnswersPickedCameraCancelAndPending() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "Camera";
        // Registering a camera for IMAGE_CAPTURE lets the chooser offer a capture intent next to
        // the gallery picker.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        List<Uri[]> answers = new ArrayList<>();

        // Every answer the page's callback receives is appended to answers, so list positions show
        // the order of the answers, including nulls.
        assertTrue(chromeClient().onShowFileChooser(activity.webView, answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILE_CHOOSER_REQUEST, chooser.requestCode);
        assertEquals("image/*", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The first initial intent is the capture intent. Its output URI must come from the app's
        // FileProvider authority, so the camera can write through a content URI.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri cameraUri = capture.getParcelableExtra("output");
        assertEquals("content", cameraUri.getScheme());
        assertEquals("com.ralrivo.app.fileprovider", cameraUri.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // RESULT_OK with no data means the camera took the photo, so the answer is the cameraUri
        // the activity prepared.
        chromeClient().onShowFileChooser(activity.webView, answers::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{activity.cameraUri}, answers.get(1));

        // Two opens in a row: the second must answer the still-pending first one with null, so the
        // list grows from 2 to 3 with a null at index 2. The cancel then adds a null at index 3
        // and clears fileCallback.
        chromeClient().onShowFileChooser(activity.webView, answers::add, null);
        chromeClient().onShowFileChooser(activity.webView, answers::add, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
        assertNull(activity.fileCallback);
    }

    /** Answers the pending permission request the way the system's permission dialog does. */
    private void answerPermissions(int... results) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void locationAnsweredAtOnceOrFromPermissionResult() {
        // Answers the notification request that is still pending from start, so the next
        // started-for-result intent is the location request.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        // With no location permission held the prompt cannot be answered yet: the activity asks
        // for fine and coarse location under GEO_PERMISSION_REQUEST and keeps the callback.
        chromeClient().onGeolocationPermissionsShowPrompt(PORTAL, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.GEO_PERMISSION_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        assertTrue(answers.isEmpty());
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        chromeClient().onGeolocationPermissionsShowPrompt(PORTAL, callback);
        // Coarse granted alone is enough, so the answer is true. An empty result on the next call,
        // as when the dialog is dismissed, gives false.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        chromeClient().onGeolocationPermissionsShowPrompt(PORTAL, callback);
        answerPermissions();

        // With either permission already held, the prompt is answered at once with no request. The
        // expected list traces as: both granted true, coarse only true, empty false, coarse held
        // true, fine held true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chromeClient().onGeolocationPermissionsShowPrompt(PORTAL, callback);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chromeClient().onGeolocationPermissionsShowPrompt(PORTAL, callback);
        assertEquals(List.of(true, true, false, true, true), answers);
        assertNull(activity.geoCallback);
    }

    @Test
    public void notificationPermissionRequestedAtStartUnlessGranted() {
        // On a fresh install nothing is granted, so the setup in start() already asked for
        // POST_NOTIFICATIONS.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.NOTIFICATION_PERMISSION_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A second activity created after the grant must not ask again.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void downloadsNamedAfterLastPathSegment() {
        // Arguments: URL, user agent, an empty content disposition, MIME type and a length of 10.
        // The request's destination must be named after the URL's last segment, tabela.pdf.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                PORTAL + "files/tabela.pdf", "UA", "", "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("tabela.pdf", shadowOf(shadowOf(manager).getRequest(0)).getDestination().getLastPathSegment());
        assertEquals("Baixando arquivo...", ShadowToast.getTextOfLatestToast());

        // A blob: URL is not enqueued, so the count stays at 1 and a failure toast is shown
        // instead.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                "blob:" + PORTAL + "abc", "UA", "", "application/pdf", 10);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("Não foi possível baixar o arquivo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageBridgeToastsAndShares() {
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Bridge methods are called as page JavaScript would call them. compartilhar joins its two
        // arguments with one space in the shared text, inside a chooser.
        bridge.mostrarToast("Olá");
        assertEquals("Olá", ShadowToast.getTextOfLatestToast());

        bridge.compartilhar("link", "msg");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("link msg", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesBackThenAsksTwiceWithinTwoSeconds() {
        // With history, Back goes back exactly once and the activity stays open.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        // The first Back press with no history only warns.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Moving the recorded press 2001 ms into the past puts the next press outside the 2000 ms
        // window. It warns again instead of closing, and records a new time.
        activity.lastBackPressTime -= 2001;
        ShadowToast.reset();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // This press comes right after the previous one, inside the window, so the activity
        // finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
