// Stand-in for Firebase's RemoteMessage (not served here): a push message read from the extras of
// the intent that delivers it ("from", "gcm.notification.body", the rest is the data payload).
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        String body = extras.getString("gcm.notification.body");
        notification = body == null ? null : new Notification(body);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // collapse_key and google.* keys stay in the data here; Firebase leaves them out.
            if (value instanceof String && !key.equals("from") && !key.startsWith("gcm.")) data.put(key, (String) value);
        }
    }

    public String getFrom() { return from; }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static final class Notification {
        private final String body;

        Notification(String body) { this.body = body; }

        public String getBody() { return body; }
    }
}
