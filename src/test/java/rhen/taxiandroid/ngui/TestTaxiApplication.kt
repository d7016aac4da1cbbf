package rhen.taxiandroid.ngui

import android.provider.Settings

/**
 * The app under Robolectric (robolectric.properties): a device has an ANDROID_ID before the app
 * starts, Robolectric has none, so it is given here first.
 */
class TestTaxiApplication : TaxiApplication() {
    override fun onCreate() {
        // Set before super.onCreate, since the app reads ANDROID_ID while it starts.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric0001")
        super.onCreate()
    }
}
