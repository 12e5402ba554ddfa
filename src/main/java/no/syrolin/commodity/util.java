/*
 * Static helpers with no shared state: random integers, rounding, lenient number parsing, dp, px
 * and sp conversion, a network check, UTC parsing and clock-style formatting, short "time ago"
 * labels and slide-in animations. Only getTimeString uses other helpers, the between methods,
 * which turn the gap between two Dates into whole seconds, minutes or days.
 */
package no.syrolin.commodity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class util {
    /**
     * Returns a value from min up to max - 1, so min 3 and max 7 give 3 to 6. max must exceed min,
     * or nextInt throws IllegalArgumentException.
     */
    public static int rndInt(int min, int max)
    {
        Random r = new Random();
        return r.nextInt(max - min) + min;
    }

    // rounds half up to the given number of decimals; null stays null
    public static Double round(Double value, int places) {
        if (value == null) { return null; }
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 with 2 places
        // becomes 2.68.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Returns null for null or non-numeric text, and callers then supply their own default.
     */
    public static Double tryParseDouble(String val) {
        if(val == null) { return null; }
        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException nfe) {
            // null is okay.
        }
        return null;
    }

    /**
     * Has no null check, so a null string makes Float.parseFloat throw a NullPointerException that
     * is not caught here.
     */
    public static Float tryParseFloat(String val) {
        try {
            return Float.parseFloat(val);
        } catch (NumberFormatException nfe) {
            // null is okay.
        }
        return null;
    }

    public static float convertDpToPixel(Context context, float dp){
        // Scales by densityDpi / 160. Example: at 320 dpi the factor is 2, so 10 dp gives 20 px.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context){
        // Inverse of convertDpToPixel: at 320 dpi, 20 px gives 10 dp.
        return px / ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float pixelsToSp(Context context, float px) {
        // scaledDensity includes the user's font scale, so the same px gives fewer sp with larger
        // system text.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // False only when there is no active network or it is not connected.
            if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
            {
                return true;
            }

            return false;
        }
        catch(Exception e) {
            System.out.println("ex isNetworkAvailable()");
            // Any exception makes the check report true.
            return true;
        }
    }

    /**
     * Parses the text as UTC and returns that instant. A Date carries no zone, so the local time
     * appears only when it is formatted. Parse errors return null.
     */
    public static Date formatUTCDateStrToLocalDate(Context context, String dateStrUTC, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateUtc = sdf.parse(dateStrUTC);
            sdf.setTimeZone(TimeZone.getDefault());

            return dateUtc;
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Parses as UTC, then formats with fmt24 or fmt12 according to the device's 24-hour setting,
     * in the default zone. Example: "14:30" with HH:mm in a UTC+2 zone gives "16:30". Lowercase
     * a.m. and p.m. become AM and PM, and errors return null.
     */
    public static String formatUTCDateStrToHourStr(Context context, String dateStrUTC, String format, String fmt24, String fmt12) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dateUtc = sdf.parse(dateStrUTC);
            sdf.setTimeZone(TimeZone.getDefault());

            if(DateFormat.is24HourFormat(context)){
                SimpleDateFormat fmt = new SimpleDateFormat(fmt24);
                return fmt.format(dateUtc);
            }
            else {
                SimpleDateFormat fmt12H = new SimpleDateFormat(fmt12);
                String date12 = fmt12H.format(dateUtc);
                String fix1 = date12.replace("a.m.", "AM");
                String fix2 = fix1.replace("p.m.", "PM");
                return fix2;
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Same formatting as formatUTCDateStrToHourStr, but for a Date that has already been parsed.
     */
    public static String formatUTCDateToHourStr(Context context, Date dateUtc, String fmt24, String fmt12) {
        try {
            if(DateFormat.is24HourFormat(context)){
                SimpleDateFormat fmt = new SimpleDateFormat(fmt24);
                return fmt.format(dateUtc);
            }
            else {
                SimpleDateFormat fmt12H = new SimpleDateFormat(fmt12);
                String date12 = fmt12H.format(dateUtc);
                String fix1 = date12.replace("a.m.", "AM");
                String fix2 = fix1.replace("p.m.", "PM");
                return fix2;
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Labels the age of a date as seconds up to 60, minutes up to 60, hours beyond that, and whole
     * days once a full 24 hours have passed. A future date gives negative seconds, such as "-5s".
     */
    public static String getTimeString(Date date) {
        Date dateReduce = new Date(date.getTime());
        final StringBuffer stringBuffer = new StringBuffer();
        final Calendar dateToUse = Calendar.getInstance();
        dateToUse.setTime(dateReduce);
        Calendar now = Calendar.getInstance();
        // Counts whole 24-hour spans rather than calendar days, so 23 hours across midnight is
        // still 0.
        final int daysAgo = daysBetween(dateToUse.getTime(), now.getTime());

        int hourCutoff = 24;
        // Examples: 30 seconds gives "30s", 5 minutes "5m", 3 hours "3h". Exactly 60 minutes gives
        // "60m".
        int minutesAgo = minutesBetween(dateToUse.getTime(), now.getTime());
        // Integer division: 119 minutes give 1, so the label reads "1h".
        int hoursAgo = minutesAgo / 60;

        if (daysAgo == 0) {
            final int secondsAgo = secondsBetween(dateToUse.getTime(), now.getTime());

            if(minutesAgo > 60) {
                if(hoursAgo >= 1 && hoursAgo <= 24) {
                    stringBuffer.append(hoursAgo).append("h");
                }
            }
            else if (secondsAgo <= 10) {
                stringBuffer.append(secondsAgo).append("s");
            }
            else if (secondsAgo > 10 && secondsAgo <= 30) {
                stringBuffer.append(secondsAgo).append("s");
            }
            else if (secondsAgo > 30 && secondsAgo <= 60) {
                stringBuffer.append(secondsAgo).append("s");
            }
            else if (secondsAgo >= 60 && minutesAgo <= 60) {
                stringBuffer.append(minutesAgo).append("m");
            }
        }
        else  {
            // Both branches write the day count, so 26 hours gives "1d" and 10 days gives "10d".
            if(hoursAgo > hourCutoff && daysAgo <= 7) {
                stringBuffer.append(daysAgo).append("d");
            }
            else {
                stringBuffer.append(daysAgo).append("d");
            }
        }
        return stringBuffer.toString();
    }

    public static int secondsBetween(Date start, Date end) {
        // Division truncates toward zero, so 1999 ms count as 1 second.
        long difference = end.getTime() - start.getTime();
        return (int) (difference / 1000);
    }

    public static int minutesBetween(Date start, Date end) {
        long difference = end.getTime() - start.getTime();
        return (int) (difference / (60 * 1000));
    }

    public static int daysBetween(Date start, Date end) {
        long difference = end.getTime() - start.getTime();
        // 24*60*60*1000 is 86,400,000, which fits in an int before it widens to long.
        long daysBetween = difference / (24 * 60 * 60 * 1000);
        return (int) daysBetween;
    }

    public static Animation animateInFromRight(int duration) {
        // Slides horizontally from one parent width to the right into place, accelerating;
        // duration is in milliseconds.
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(duration);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    public static Animation animateInFromLeft(int duration) {
        // Slides horizontally in from one parent width to the left, with the same timing and
        // acceleration.
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(duration);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }
}
