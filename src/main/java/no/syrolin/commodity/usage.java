/*
 * Keeps usage counters and a rate-prompt flag in the private "usage" shared preferences, and opens
 * the app's store page. addUsage counts events under a key. showRateLogic reads the
 * USAGE_ActivityMain counter to decide on a prompt, and the rate flag is read and written
 * separately. Every method goes through the application context, so they all share one preferences
 * file.
 */
package no.syrolin.commodity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class usage {
    public static final String USAGE_ActivityMain = "USAGE_ActivityMain";


    private static final String RATE_Triggered = "RATE_Triggered";


    /**
     * Returns the new count, or -1 if anything throws. Example: a stored 5 is written back as 6,
     * and 6 is returned. apply writes in the background, but later reads in this process already
     * see the new value.
     */
    public static long addUsage(Context context, String key) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE);

            long cur = prefs.getLong(key, 0);
            cur++;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, cur);
            editor.apply();

            return cur;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Tries the market: scheme first. If no activity handles it, it opens the web store URL
     * instead; a second failure is only printed.
     */
    public static void rateApp(Context context)
    {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public static boolean getRateTriggered(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE);
        return prefs.getBoolean(RATE_Triggered, false);
    }

    public static void setRateTriggered(Context context, boolean b) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RATE_Triggered, b);
        editor.apply();
    }

    // return:
    // 0: no rate popup
    // 2: show rate
    public static int showRateLogic(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE);

        // The count must exceed 5, so the prompt starts after the sixth addUsage call on this key.
        // The rate flag is not consulted here.
        if(prefs.getLong(USAGE_ActivityMain, 0) > 5) {
            return 2;
        }

        return 0;
    }
}
