/*
 * Sends analytics to three back ends. The lazily created singleton builds the Firebase, Facebook
 * and AppMetrica handlers in that order. setup and logEvent forward each call to every handler in
 * that same order. setup must run before logEvent, since the Firebase and Facebook handlers create
 * their clients only in setup.
 */
package com.calneren.looncangems2.play.analytic;

import android.app.Activity;

import com.calneren.looncangems2.play.analytic.impl.AnalyticHandler;
import com.calneren.looncangems2.play.analytic.impl.AppMetricaHandler;
import com.calneren.looncangems2.play.analytic.impl.FacebookHandler;
import com.calneren.looncangems2.play.analytic.impl.FirebaseHandler;

import java.util.ArrayList;
import java.util.Map;

public class AnalyticWrapper implements AnalyticHandler {

    private static AnalyticWrapper instance;

    private ArrayList<AnalyticHandler> handlers = new ArrayList<>();

    public static AnalyticWrapper getInstance() {
        if (instance == null) {
            instance = new AnalyticWrapper();
        }

        return instance;
    }

    private AnalyticWrapper() {
        handlers.add(new FirebaseHandler());
        handlers.add(new FacebookHandler());
        handlers.add(new AppMetricaHandler());
    }

    @Override
    public void setup(Activity activity) {
        for (AnalyticHandler handler : handlers) {
            handler.setup(activity);
        }
    }

    @Override
    public void logEvent(String category, String event, Map<String, String> params) {
        for (AnalyticHandler handler : handlers) {
            handler.logEvent(category, event, params);
        }
    }
}
