// Stand-in for Yandex Metrica's YandexMetricaConfig (not served here): the app's API key.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    final String apiKey;
    final boolean locationTracking;

    private YandexMetricaConfig(String apiKey, boolean locationTracking) {
        this.apiKey = apiKey; this.locationTracking = locationTracking;
    }

    public static Builder newConfigBuilder(String apiKey) { return new Builder(apiKey); }

    public static final class Builder {
        private final String apiKey;
        private boolean locationTracking;

        Builder(String apiKey) { this.apiKey = apiKey; }

        public Builder withLocationTracking(boolean on) { locationTracking = on; return this; }

        public YandexMetricaConfig build() { return new YandexMetricaConfig(apiKey, locationTracking); }
    }
}
