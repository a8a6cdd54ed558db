/*
 * Stand-in for the Flurry analytics SDK, which is not to be had here: a plain analytics service
 * stand-in with the two calls the app makes. It sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /**
     * This body is empty, while the Flurry SDK starts an analytics session for the given key here.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
