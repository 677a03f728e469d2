/*
 * Reports events to AppMetrica under the name category_event, so "shop" and "open" become
 * "shop_open". setup is empty because MyApplication activates AppMetrica.
 */
package com.calneren.looncangems2.play.analytic.impl;

import android.app.Activity;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class AppMetricaHandler implements AnalyticHandler {

    @Override
    public void setup(Activity activity) {

    }

    @Override
    public void logEvent(String category, String event, Map<String, String> params) {
        // Copies the parameters into the Object-valued map that reportEvent takes. An empty map
        // stays empty instead of becoming null.
        Map<String, Object> p = new HashMap<>(params.size());
        for (String key : params.keySet()) {
            p.put(key, params.get(key));
        }

        YandexMetrica.reportEvent(category + "_" + event, p);
    }
}
