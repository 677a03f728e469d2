/*
 * Logs events to Firebase Analytics through the instance obtained in setup. Each event is named
 * category_event, for example "shop_open", and its string parameters are copied into a Bundle.
 */
package com.calneren.looncangems2.play.analytic.impl;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class FirebaseHandler implements AnalyticHandler {

    private FirebaseAnalytics analytics;

    @Override
    public void setup(Activity activity) {
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void logEvent(String category, String event, Map<String, String> params) {

        // An empty parameter map sends a null Bundle, so the event carries no parameters.
        Bundle b = null;
        if (params.size() > 0) {
            b = new Bundle();
            for (String key : params.keySet()) {
                b.putString(key, params.get(key));
            }
        }

        analytics.logEvent(category + "_" + event, b);
    }
}
