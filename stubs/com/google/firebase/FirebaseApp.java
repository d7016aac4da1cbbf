// Stand-in for Firebase's FirebaseApp (not served here): a named app holding its options and the
// context it runs in; no Google service is reached.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {
    private final String name;
    private final FirebaseOptions options;
    private final Context context;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context; this.name = name; this.options = options;
    }

    /**
     * A name used again is accepted here; Firebase throws.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Log.i("FirebaseApp", "initializeApp " + name + " " + options);
        return new FirebaseApp(context.getApplicationContext(), name, options);
    }

    public Context getApplicationContext() {
        return context;
    }

    @Override
    public String toString() {
        return "FirebaseApp{" + name + ", " + options + "}";
    }
}
