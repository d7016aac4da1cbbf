// Stand-in for Firebase's FirebaseOptions (not served here): the ids an app is registered with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, gcmSenderId, apiKey, projectId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId; gcmSenderId = b.gcmSenderId; apiKey = b.apiKey; projectId = b.projectId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{app=" + applicationId + ", sender=" + gcmSenderId + ", project=" + projectId + "}";
    }

    public static final class Builder {
        private String applicationId, gcmSenderId, apiKey, projectId;

        public Builder setApplicationId(String id) { applicationId = id; return this; }
        public Builder setGcmSenderId(String id) { gcmSenderId = id; return this; }
        public Builder setApiKey(String key) { apiKey = key; return this; }
        public Builder setProjectId(String id) { projectId = id; return this; }
        /**
         * This build accepts an unset application id, whereas Firebase's own FirebaseOptions
         * throws when the application id is empty.
         */
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
