/*
 * For each link, takes a snapshot of the shadows (last loaded URL, toast count, download count,
 * latest dialog, last permission request) before the tap and prints only what changed afterwards.
 * The lines under a link are therefore that link's own effects. A permission request is granted in
 * the shadow and then reported to onRequestPermissionsResult, so later links in the same run find
 * it allowed. describe renders an intent on one line, recursing into intents held in extras such
 * as a chooser's target.
 */
package com.solrovan.solrovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: hosts the app in Robolectric. It launches MainActivity as the launcher
 * does, then hands each link of -Dlinks (split at white space) to the WebView's client as the
 * WebView does when a page's link is tapped, and prints what the app did. A permission the app
 * asks for is answered "Allow", as a person would. Run: mvn -B test -Dtest=Start -Dlinks="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The intent matches the launcher's, so getIntent() in the activity carries ACTION_MAIN
        // and CATEGORY_LAUNCHER.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowApplication application = shadowOf(activity.getApplication());
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        System.out.println("loads " + webView.getLastLoadedUrl());

        // A missing or blank property splits into a single empty string, which the next check
        // skips, so nothing runs beyond the initial load.
        for (String link : System.getProperty("links", "").trim().split("\\s+")) {
            if (link.isEmpty()) {
                continue;
            }
            // This snapshot is taken before the tap, so each check below reports only changes this
            // link caused.
            String loaded = webView.getLastLoadedUrl();
            int toasts = ShadowToast.shownToastCount();
            int requests = downloads.getRequestCount();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowActivity.PermissionsRequest asked = shadowActivity.getLastRequestedPermission();

            // This is the same call MainActivityTest.tap makes, followed by idling so posted work
            // finishes.
            boolean handled = webView.getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.webView), link);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("link " + link + (handled ? "" : " (left to the WebView)"));

            if (!webView.getLastLoadedUrl().equals(loaded)) {
                System.out.println("  loads " + webView.getLastLoadedUrl());
            }
            // Drains every intent started by this link, so none carries over into the next link's
            // output.
            for (Intent started; (started = application.getNextStartedActivity()) != null; ) {
                System.out.println("  starts " + describe(started));
            }
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            // The identity comparison catches a new request even when it asks for the same
            // permission as the last one.
            if (request != null && request != asked) {
                System.out.println("  asks for " + String.join(", ", request.requestedPermissions)
                        + " (request " + request.requestCode + "), answered Allow");
                // Granting before the callback means any later permission check sees the
                // permission as granted, as after a real Allow.
                application.grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
                shadowOf(Looper.getMainLooper()).idle();
            }
            // If several toasts appeared, only the latest one is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // The identity comparison against the snapshot catches a newly shown dialog, even when
            // it has the same title.
            if (shown != null && shown != dialog) {
                System.out.println("  dialog: " + shadowOf(shown).getTitle() + " ["
                        + shown.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                        + shown.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "] ["
                        + shown.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            }
            // New downloads occupy the indexes from the earlier count up to the current count; for
            // example, 1 before and 2 after prints index 1 only.
            for (long id = requests; id < downloads.getRequestCount(); id++) {
                ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(id));
                System.out.println("  download " + download.getUri() + " to " + download.getDestination()
                        + " (" + download.getTitle() + ")");
            }
        }
    }

    private static String describe(Intent intent) {
        // String.valueOf prints "null" for an intent without an action instead of throwing.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(" ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getData() != null) {
            text.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type ").append(intent.getType());
        }
        // Flags are printed in hex, so FLAG_ACTIVITY_CLEAR_TOP alone shows as 0x4000000.
        text.append(String.format(" flags 0x%x", intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // The untyped get reads extras of any type; nested intents recurse and object
                // arrays go through Arrays.toString.
                Object value = extras.get(key);
                text.append(" {").append(key).append(": ")
                        .append(value instanceof Intent ? describe((Intent) value)
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value)
                        .append("}");
            }
        }
        return text.toString();
    }
}
