/*
 * Creates one FirebaseAnalytics instance for the application on first request and logs item views
 * through it. The getter is synchronized, so concurrent first calls share that one instance.
 */
package no.syrolin.commodity;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsApplication extends Application {
    private FirebaseAnalytics mTracker;

    public synchronized FirebaseAnalytics getDefaultTracker() {
        if (this.mTracker == null) {
            this.mTracker = FirebaseAnalytics.getInstance(this);
        }
        return this.mTracker;
    }

    /**
     * Throws ClassCastException unless the app's Application object is an AnalyticsApplication.
     */
    public static FirebaseAnalytics getTracker(Application app) {
        return ((AnalyticsApplication) app).getDefaultTracker();
    }

    public void trackEvent(Bundle itemData) {
        getDefaultTracker().logEvent("view_item", itemData);
    }
}
