/*
 * Contract for one analytics back end: set it up with the activity, then log events.
 */
package com.calneren.looncangems2.play.analytic.impl;

import android.app.Activity;

import java.util.Map;

public interface AnalyticHandler {

    void setup(Activity activity);
    void logEvent(String category, String event, Map<String, String> params);
}
