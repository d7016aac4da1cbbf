// Stand-in for Yandex Metrica's ReporterConfig (not served here): a second reporter's API key.
package com.yandex.metrica;

public final class ReporterConfig {
    final String apiKey;

    private ReporterConfig(String apiKey) { this.apiKey = apiKey; }

    public static Builder newConfigBuilder(String apiKey) { return new Builder(apiKey); }

    public static final class Builder {
        private final String apiKey;

        Builder(String apiKey) { this.apiKey = apiKey; }

        public ReporterConfig build() { return new ReporterConfig(apiKey); }
    }
}
