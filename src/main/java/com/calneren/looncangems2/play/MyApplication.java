/*
 * Activates AppMetrica when the process starts, using the key from string resources, and turns on
 * automatic activity tracking before any activity is created.
 */
package com.calneren.looncangems2.play;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder(getString(R.string.app_metrica_key));
        YandexMetrica.activate(getApplicationContext(), builder.build());
        YandexMetrica.enableActivityAutoTracking(this);
    }
}
