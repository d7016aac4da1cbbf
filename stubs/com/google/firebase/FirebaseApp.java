// Stand-in for Firebase's FirebaseApp (not served here): a named app holding its options; no
// Google service is reached.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name; this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Log.i("FirebaseApp", "initializeApp " + name + " " + options);
        return new FirebaseApp(name, options);
    }

    @Override
    public String toString() {
        return "FirebaseApp{" + name + ", " + options + "}";
    }
}
