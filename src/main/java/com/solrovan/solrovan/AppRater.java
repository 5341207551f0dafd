/*
 * Decides when to ask the user for a store rating. It keeps a launch counter, the first-launch
 * time and an opt-out flag in a private SharedPreferences store named "AppRater". appLaunched must
 * run first on each launch: it loads the preferences, bumps the counter and fills the static
 * prefs, editor and counter fields. checkForAppRaterShow and the dialog buttons then read those
 * fields. Once 7 launches or 3 days are reached, each check shows a dialog whose buttons either
 * store the opt-out flag or restart the count.
 */
package com.solrovan.solrovan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public class AppRater {
    private final static String APP_TITLE = "iFake Text Message";
    private final static String RATE_MESSAGE = "If you enjoy using iFake Text Message, please take a moment to give us a 5-star rating. Thanks for your support!";
    private final static String BUTTON_TEXT_RATE = "Rate Now";
    private final static String BUTTON_TEXT_LATER = "Later";
    private final static String BUTTON_TEXT_NO = "Never";
    private final static boolean isCancelable = true;
    private final static boolean displayNoButton = true;

    // set these values so that the AppRater activates
    private final static int LAUNCHES_UNTIL_PROMPT = 7;
    /**
     * Either threshold alone is enough, since checkForAppRaterShow joins them with OR.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;

    /**
     * Shared by every static method and null until appLaunched runs, so checkForAppRaterShow must
     * not be called before it.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    /**
     * In-memory copies of the stored values, refreshed by appLaunched and reset by the Later
     * button.
     */
    private static long launch_count;
    private static long date_firstLaunch;

    public static void appLaunched(Context mContext) {
        prefs = mContext.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Increment launch counter
        launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch was recorded yet, so the current time becomes the start
        // of the waiting period and later launches keep it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // commit writes the count and the date synchronously before the method returns.
        editor.commit();

    }

    public static void checkForAppRaterShow(Context mContext){
        // The opt-out flag wins over both thresholds. The day limit is 3*24*60*60*1000 =
        // 259,200,000 ms, which fits in an int. Once either limit is met, the dialog shows on
        // every later check until a button changes the stored state.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        } else if (launch_count >= LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() >= date_firstLaunch
                + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            showAppRater(mContext);
        }
    }

    /**
     * Backing out of the dialog (it is cancelable) changes no stored value, so the prompt returns
     * on the next check.
     */
    private static void showAppRater(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Rate " + APP_TITLE);
        builder.setMessage(RATE_MESSAGE);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(BUTTON_TEXT_RATE,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mContext.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, "Market App Not Found", Toast.LENGTH_LONG).show();
                        }
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(BUTTON_TEXT_LATER, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    // Later restarts both thresholds from now, so the prompt waits another 7
                    // launches or 3 days.
                    resetAppRaterData();
                }
                dialog.dismiss();
            }
        });
        if (displayNoButton) {
            builder.setNegativeButton(BUTTON_TEXT_NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (editor != null) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Resets memory and storage together; the stored count of 0 becomes 1 on the next appLaunched.
     */
    private static void resetAppRaterData(){
        date_firstLaunch = System.currentTimeMillis();
        launch_count = 0;
        editor.putLong("date_firstlaunch", date_firstLaunch);
        editor.putLong("launch_count", 0);
        editor.putBoolean("dontshowagain", false);
        editor.commit();
    }

    /**
     * Prints the values read fresh from prefs, not the in-memory copies, to standard output.
     */
    private static void outputStats(){
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz IN THE APP LAUNCHED FUNCTION zzzzzzzzzzzzzzzzzzzzzzzzzzz");
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz First Launch Date: " + prefs.getLong("date_firstlaunch", 0) + " zzzzzzzzzzzzzzzzzzzzzzzzzzz");
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz Launch Count: " + prefs.getLong("launch_count", 0) + " zzzzzzzzzzzzzzzzzzzzzzzzzzz");
        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzz dontshowagain: " + prefs.getBoolean("dontshowagain", false) + " zzzzzzzzzzzzzzzzzzzzzzzzzzz");
    }
}
