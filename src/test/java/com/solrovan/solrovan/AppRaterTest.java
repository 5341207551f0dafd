/*
 * Tests the rating prompt that MainActivity shows when its saved page is opened. Each test seeds
 * the "AppRater" shared preferences with a launch count or a first-launch time, starts the
 * activity, taps the saved-page link and inspects the latest AlertDialog. The start and tap
 * helpers come from MainActivityTest, and click presses a dialog button. Robolectric keeps the
 * latest dialog for the rest of a test, so assertSame with an earlier dialog proves that no new
 * prompt appeared.
 */
package com.solrovan.solrovan;

import static com.solrovan.solrovan.MainActivityTest.APP_URL;
import static com.solrovan.solrovan.MainActivityTest.start;
import static com.solrovan.solrovan.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /** Opens the saved page, where the prompt is checked, and returns the dialog shown by then. */
    private static AlertDialog promptOnSavedPage(MainActivity activity) {
        tap(activity, APP_URL + "saved/");
        // This can be a dialog shown earlier in the same test, not only one from this tap, which
        // is why callers compare it with assertSame.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets the button handler's posted work, such as starting an
        // activity or showing a toast, run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the file name must match the one the app reads, or seeding
        // has no effect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppRater", 0);
    }

    private static void setLaunchCount(long count) {
        // commit() writes synchronously, so the next start() already reads the seeded count.
        prefs().edit().putLong("launch_count", count).commit();
    }

    private static void setFirstLaunchAgo(Duration ago) {
        // Stores a millisecond timestamp that lies `ago` before now; for example, three days back
        // is now minus 259,200,000 ms.
        prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - ago.toMillis()).commit();
    }

    @Test
    public void promptWaitsForTheSeventhLaunch() {
        // Each start() counts one launch, so 5 becomes 6 on the first start with no prompt, and 7
        // on the second start with a prompt.
        setLaunchCount(5);
        assertNull(promptOnSavedPage(start()));

        AlertDialog dialog = promptOnSavedPage(start());

        assertNotNull(dialog);
        assertEquals("Rate iFake Text Message", shadowOf(dialog).getTitle());
        assertEquals("Rate Now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Never", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void promptShowsThreeDaysAfterTheFirstLaunch() {
        // Only about two launches are counted here, so elapsed days alone decide: one minute short
        // of three days gives no prompt, and three days gives one.
        setFirstLaunchAgo(Duration.ofDays(3).minusMinutes(1));
        assertNull(promptOnSavedPage(start()));

        setFirstLaunchAgo(Duration.ofDays(3));
        assertNotNull(promptOnSavedPage(start()));
    }

    @Test
    public void neverStopsThePrompt() {
        // The seeded 6 plus this start's own launch makes 7, so the first saved-page visit
        // prompts.
        setLaunchCount(6);
        MainActivity activity = start();
        AlertDialog dialog = promptOnSavedPage(activity);

        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // A fresh start that reaches 8 launches still leaves the latest dialog unchanged, so
        // "Never" holds across launches.
        assertSame(dialog, promptOnSavedPage(start()));
    }

    @Test
    public void rateNowOpensTheMarketAndStopsThePrompt() {
        setLaunchCount(6);
        MainActivity activity = start();
        AlertDialog dialog = promptOnSavedPage(activity);

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.solrovan.solrovan"), market.getData());
        assertSame(dialog, promptOnSavedPage(start()));
    }

    @Test
    public void rateNowWithoutAMarketAppToasts() {
        setLaunchCount(6);
        MainActivity activity = start();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the intent, which drives the app into its toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        AlertDialog dialog = promptOnSavedPage(activity);

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Market App Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterCountsLaunchesAndDaysAfresh() {
        setLaunchCount(6);
        MainActivity activity = start();
        AlertDialog dialog = promptOnSavedPage(activity);

        // Backdating the first launch by four days before pressing Later shows that Later replaces
        // the stored time rather than keeping it.
        setFirstLaunchAgo(Duration.ofDays(4));
        long clicked = System.currentTimeMillis();

        click(dialog, AlertDialog.BUTTON_NEUTRAL);

        // The same activity is used again, and because Later reset the launch count to 0, no new
        // prompt appears.
        assertSame(dialog, promptOnSavedPage(activity));
        assertEquals(0, prefs().getLong("launch_count", -1));
        // The stored time is taken at or after the click, hence >= rather than equality.
        assertTrue(prefs().getLong("date_firstlaunch", 0) >= clicked);
    }
}
