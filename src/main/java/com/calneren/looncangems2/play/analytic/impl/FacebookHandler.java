/*
 * Logs events to Facebook App Events through a logger created in setup. Each event is named
 * category_event, and its string parameters are copied into a Bundle.
 */
package com.calneren.looncangems2.play.analytic.impl;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class FacebookHandler implements AnalyticHandler {

    private AppEventsLogger logger;

    @Override
    public void setup(Activity activity) {
        logger = AppEventsLogger.newLogger(activity);
    }

    @Override
    public void logEvent(String category, String event, Map<String, String> params) {

        // An empty parameter map yields a null Bundle rather than an empty one.
        Bundle b = null;
        if (params.size() > 0) {
            b = new Bundle();
            for (String key : params.keySet()) {
                b.putString(key, params.get(key));
            }
        }

        logger.logEvent(category + "_" + event, b);
    }
}
