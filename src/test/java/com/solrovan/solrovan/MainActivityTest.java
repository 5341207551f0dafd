package com.solrovan.solrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests compare loaded URLs against this base, and they build page links by appending paths to
     * it.
     */
    static final String APP_URL = "https://chatmockup.example/app/a1_6/";
    /**
     * The same toast is expected both when a rationale is due and when the permission is denied.
     */
    private static final String MUST_ALLOW =
            "You must allow STORAGE permission for the App in SETTINGS in order to Download.";

    static MainActivity start() {
        // setup() runs create, start and resume, so the WebView is configured and its first page
        // requested; each call makes a new activity and counts one launch.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static WebViewClient client(MainActivity activity) {
        // Calling the installed client directly simulates WebView callbacks without loading any
        // real page.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** Hands the link to the WebView's client as a tapped link is, and returns what it answered. */
    static boolean tap(MainActivity activity, String link) {
        // True means the app handled the link itself; false leaves loading to the WebView.
        boolean handled = client(activity).shouldOverrideUrlLoading(webView(activity), link);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    static String loaded(MainActivity activity) {
        // This is the last URL given to loadUrl, so an unchanged value shows that a tap loaded
        // nothing.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static Intent nextStarted() {
        // Pops the next intent started through the application, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startSetsUpTheWebViewCountsTheLaunchAndLoadsTheAppUrl() {
        MainActivity activity = start();
        WebView webView = webView(activity);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals(Color.parseColor("#dddddd"), shadowOf(webView).getBackgroundColor());
        // A single start counts exactly one launch.
        assertEquals(1, activity.getSharedPreferences("AppRater", 0).getLong("launch_count", 0));
        assertEquals(APP_URL, loaded(activity));
    }

    @Test
    public void restartRelaunchesTheLaunchIntent() {
        MainActivity activity = start();

        assertTrue(tap(activity, "app://restart"));

        Intent restart = nextStarted();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void downloadWithPermissionEnqueuesIntoTheSolrovanFolder() {
        MainActivity activity = start();
        // Granting the permission up front makes the permission check pass, so the link goes
        // straight to DownloadManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        assertTrue(tap(activity, "app://download?imageURL=https://img.example/a.png&fileName=chat"));

        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://img.example/a.png", request.getUri().toString());
        // The file name "chat" gains ".png" and lands in a "solrovan" folder.
        assertTrue(request.getDestination().getPath().endsWith("/solrovan/chat.png"));
        assertEquals("Download Started! Image sent to your device's photo gallery.",
                ShadowToast.getTextOfLatestToast());

        // A fileName containing "../" is refused: both the request count and the toast count stay
        // at 1 from the first download.
        tap(activity, "app://download?imageURL=https://img.example/a.png&fileName=../chat");
        assertEquals(1, downloads.getRequestCount());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadWithoutPermissionAsksOrToastsWhereARationaleIsDue() {
        MainActivity activity = start();

        tap(activity, "app://download?imageURL=https://img.example/a.png&fileName=chat");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same request code is what the permission-answer test passes back to
        // onRequestPermissionsResult.
        assertEquals(20, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Without permission, the first attempt only asks for it and shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // Once a rationale is due, the app shows the settings toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        tap(activity, "app://download?imageURL=https://img.example/a.png&fileName=chat");
        assertEquals(MUST_ALLOW, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionAnswerToastsWhatToDoNext() {
        MainActivity activity = start();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The callback is invoked directly, as the system would after the permission dialog;
        // granted yields a tap-again hint and denied yields the settings hint.
        activity.onRequestPermissionsResult(20, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Tap the Download button to start the Download.", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(20, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(MUST_ALLOW, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserForAPlainTextMessage() {
        MainActivity activity = start();

        assertTrue(tap(activity, "app://share?imageURL=https://img.example/a.png&who=Ann"));

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Fake Text Message!", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Text Message from Ann", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject and the text are built from the "who" and "imageURL" query values.
        assertEquals("Text Message from Ann: https://img.example/a.png",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveAppendsTheIdAndLoadsTheLink() {
        MainActivity activity = start();

        // A chat link carrying newImage is both saved and loaded by the app itself, so the tap
        // reports handled.
        assertTrue(tap(activity, APP_URL + "chat/?newImage=a1"));
        assertEquals(APP_URL + "chat/?newImage=a1", loaded(activity));
        tap(activity, APP_URL + "chat/?newImage=b2");

        // Ids are kept as one comma-terminated string in tap order, so a1 then b2 gives "a1,b2,".
        assertEquals("a1,b2,", activity.getImages());
    }

    @Test
    public void savedPageCarriesTheSavedList() {
        MainActivity activity = start();
        tap(activity, APP_URL + "chat/?newImage=a1");

        assertTrue(tap(activity, APP_URL + "saved/"));

        assertEquals(APP_URL + "saved/?permalinks=a1,", loaded(activity));
    }

    @Test
    public void deleteRemovesEveryCopyAndReloadsTheSavedPage() {
        MainActivity activity = start();
        tap(activity, APP_URL + "chat/?newImage=a1");
        tap(activity, APP_URL + "chat/?newImage=b2");
        // "ba1" ends in "a1" and checks that deletion matches whole entries, while the second "a1"
        // checks that every copy goes.
        tap(activity, APP_URL + "chat/?newImage=ba1");
        tap(activity, APP_URL + "chat/?newImage=a1");

        assertTrue(tap(activity, "app://delete?permalink=a1"));

        assertEquals("b2,ba1,", activity.getImages());
        assertEquals(APP_URL + "saved/?permalinks=b2,ba1,", loaded(activity));
    }

    @Test
    public void otherLinksOpenInAnotherAppOrAreLeftToTheWebView() {
        MainActivity activity = start();

        // A foreign link is sent out as ACTION_VIEW and reported as handled.
        assertTrue(tap(activity, "https://elsewhere.example/page"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/page"), view.getData());

        // Once no activity can take the intent, the client returns false, and loaded() stays at
        // APP_URL because the app made no loadUrl call.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(tap(activity, "https://elsewhere.example/page"));
        assertEquals(APP_URL, loaded(activity));
    }

    @Test
    public void loadingOverlayFadesOutOnFinishAndInOnStart() {
        MainActivity activity = start();
        android.view.View overlay = activity.findViewById(R.id.loadingLayout);

        client(activity).onPageFinished(webView(activity), APP_URL);
        // Idling 800 ms lets the fade-out finish, leaving the overlay fully transparent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(0f, overlay.getAlpha(), 0f);

        client(activity).onPageStarted(webView(activity), APP_URL, null);
        // The overlay is expected to be fully opaque again within 100 ms of a page start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // In this dynamic proxy, isForMainFrame answers mainFrame and every other method, getUrl
        // included, answers the parsed Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? (Object) mainFrame : Uri.parse(url));
    }

    @Test
    public void loadErrorShowsTheErrorPageOnlyForThePage() {
        MainActivity activity = start();

        // A failed sub-resource (not the main frame) leaves the current page as it is; the error
        // argument can be null here.
        client(activity).onReceivedError(webView(activity), request(APP_URL + "x.png", false), null);
        assertEquals(APP_URL, loaded(activity));

        client(activity).onReceivedError(webView(activity), request(APP_URL, true), null);

        // A main-frame failure darkens the background and loads the bundled error page.
        assertEquals(Color.parseColor("#222222"), shadowOf(webView(activity)).getBackgroundColor());
        assertEquals("file:///android_asset/error_page.html", loaded(activity));
    }

    @Test
    public void httpErrorShowsTheErrorPageOnlyForTheAppsOwnPages() {
        MainActivity activity = start();
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);

        // A main-frame error from another host and a sub-resource error under APP_URL are both
        // ignored; only main-frame errors under APP_URL switch to the error page.
        client(activity).onReceivedHttpError(webView(activity), request("https://cdn.example/x.js", true), notFound);
        client(activity).onReceivedHttpError(webView(activity), request(APP_URL + "x.png", false), notFound);
        assertEquals(APP_URL, loaded(activity));

        client(activity).onReceivedHttpError(webView(activity), request(APP_URL + "saved/", true), notFound);
        assertEquals("file:///android_asset/error_page.html", loaded(activity));
    }

    @Test
    public void backGoesBackOnlyWhereThereIsHistory() {
        MainActivity activity = start();

        // With no history, back neither calls goBack nor finishes the activity.
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // setCanGoBack(true) makes the WebView report history, so back calls goBack exactly once.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void connectionCheckAnswersWhetherTheActiveNetworkIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);

        // A connected network gives true, a disconnected one gives false, and a null active
        // network also gives false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(MainActivity.checkInternetConnection(context));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        assertFalse(MainActivity.checkInternetConnection(context));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(MainActivity.checkInternetConnection(context));
    }
}
