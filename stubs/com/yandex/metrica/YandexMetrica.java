// Stand-in for the Yandex Metrica analytics library (not served here): nothing is sent anywhere;
// each activation, profile id and event is written to the log under the tag "YandexMetrica".
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import java.util.Map;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.apiKey + " locationTracking=" + config.locationTracking);
    }

    public static void activateReporter(Context context, ReporterConfig config) {
        Log.i(TAG, "activateReporter " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking");
    }

    public static void setUserProfileID(String id) {
        Log.i(TAG, "userProfileID " + id);
    }

    public static void reportEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void reportEvent(String event, Map<String, Object> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /**
     * The reporter only writes its calls to the log, prefixed by the key; the library's reporter
     * sends them to the analytics service.
     */
    public static IReporter getReporter(Context context, final String apiKey) {
        return new IReporter() {
            public void setUserProfileID(String id) { Log.i(TAG, apiKey + " userProfileID " + id); }

            public void reportEvent(String event) { Log.i(TAG, apiKey + " event " + event); }

            public void reportEvent(String event, Map<String, Object> params) { Log.i(TAG, apiKey + " event " + event + " " + params); }
        };
    }
}
