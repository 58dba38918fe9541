package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Crashlytics Answers (analytics events, a service that can't be had here): the
 * events go to Logcat.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Answers sends these events to its analytics service; this stub only writes each event's
     * attributes to Logcat.
     */
    public void logStartCheckout(StartCheckoutEvent event) {
        Log.i("Answers", "start checkout " + event.attributes);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase " + event.attributes);
    }
}
