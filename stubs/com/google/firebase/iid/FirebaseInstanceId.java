// Stand-in for Firebase's instance id (not served here): the push token under which the messaging
// host reaches this installation for a sender. The installation gets a random id on its first
// token, kept in the app's preferences; the token joins it with the sender and the scope.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(SharedPreferences store) {
        this.store = store;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app.getApplicationContext().getSharedPreferences("firebase-iid", Context.MODE_PRIVATE));
    }

    /** Called off the main thread; declares the IOException of an unreachable host, which this stand-in never is. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("id", id).apply();
        }
        // The token is built here; Firebase gets it from its servers.
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
