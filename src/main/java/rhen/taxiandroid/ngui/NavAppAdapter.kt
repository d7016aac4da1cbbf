/*
 * Builds a list of installed map and navigation apps that can show an order's location, and
 * launches the chosen one. createAdapter asks the package manager for geo-URI handlers (type 1),
 * one of two explicitly looked-up packages (type 2) and handlers of a route-building action (type
 * 3), and gives that list to a NavAppAdapter that shows an icon and title per row. showChooser
 * either launches a remembered or sole app directly or shows a dialog over the adapter. A tap in
 * that dialog stores or clears the remembered package and calls launch, which builds a
 * type-specific intent from the coordinates.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import lime.taxi.driver.id191.R

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.system.AppNotificationInfo
import rhen.taxiandroid.system.AppSettings

class NavAppAdapter(private val activity: Activity) : BaseAdapter() {
    /**
     * Linear scan that returns the first item whose package name equals packName, or null when
     * none does.
     */
    fun findItemByPackage(packName: String): AppNotificationInfo? {
        for (item in items) {
            if (item.packageName == packName) {
                return item
            }
        }
        return null
    }

    @Suppress("MemberVisibilityCanBePrivate")
    var items: List<AppNotificationInfo> = ArrayList()
        private set
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused and only its icon and title are rewritten; a new row is
        // inflated with no parent.
        var view = convertView ?: activity.layoutInflater.inflate(R.layout.geoappitem, null)
        val item = getItem(position)
        val iv: ImageView = view.findViewById(R.id.img)
        iv.setImageDrawable(item.icon)
        val tv: TextView = view.findViewById(R.id.textView)
        tv.text = item.title
        return view
    }

    override fun getItem(position: Int): AppNotificationInfo {
        return items[position]
    }

    /**
     * Every row reports id 0, so clicks are resolved by position alone.
     */
    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getCount(): Int {
        return items.size
    }

    @SuppressLint("InflateParams")
    companion object NavLauncher {
        /**
         * A checked checkbox remembers the tapped app's package for later showChooser calls and an
         * unchecked one clears it. The dialog is then closed before launch runs.
         */
        private fun onItemClicked(adapter: NavAppAdapter, dialog: Dialog, prefs: AppSettings, act: Activity, label: String, lat: Double, lon: Double, finishAfter: Boolean, buildRoute: Boolean, adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val item = adapter.getItem(position)
            val checkBox = dialog.findViewById<CheckBox>(R.id.checkBox)
            if (checkBox.isChecked) {
                prefs.setMapAppPackage(item.packageName)
            } else {
                prefs.setMapAppPackage(null)
            }
            dialog.dismiss()
            launch(act, item, label, lat, lon, finishAfter, buildRoute)
        }

        fun createAdapter(act: Activity, session: Session?): NavAppAdapter {
            val intent = Intent(Intent.ACTION_VIEW)
            val label: String = if (session == null) "" else session.getClientState().getOrderRecord().from
            // Without a session the coordinates are 0 and the label is empty, so the probe URI
            // starts with "geo:0,0". It is used only to find which apps handle geo URIs.
            val lat: Number = if (session == null) 0 else session.getClientState().getOrderRecord().latitude
            val lon: Number = if (session == null) 0 else session.getClientState().getOrderRecord().longitude
            // Example: lat 55.75, lon 37.62 and label "A" give "geo:55.75,37.62?q=" followed by
            // the encoded form of "55.75,37.62(A)".
            val geostr: String = "geo:$lat,$lon"
            val urlStr: String = "$geostr?q=" + Uri.encode("$lat,$lon($label)")
            intent.data = Uri.parse(urlStr)
            val pm = act.packageManager
            val activities: List<ResolveInfo>? = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val items = ArrayList<AppNotificationInfo>()
            if (activities != null && activities.isNotEmpty()) {
                for (res in activities) {
                    // These four packages are kept out of the generic type 1 list. Two of them may
                    // be added below as type 2 or type 3 entries with their own launch logic, and
                    // the fourth is not listed at all.
                    if ("com.navitel" != res.activityInfo.packageName && "com.navitelnavigator" != res.activityInfo.packageName && "ru.yandex.yandexnavi" != res.activityInfo.packageName && "com.ubercab" != res.activityInfo.packageName) {
                        val packageName = res.activityInfo.packageName
                        val title = res.loadLabel(pm).toString()
                        val icon = res.loadIcon(pm)
                        items.add(AppNotificationInfo(packageName, title, icon, 1))
                    }
                }
            }
            // Only the first of the two packages that is found gets added, so there is at most one
            // type 2 entry.
            var info = findPackageInfo("com.navitel", act)
            if (info != null) {
                val packageName = info.packageName
                val title = info.applicationInfo.loadLabel(pm).toString()
                val icon = info.applicationInfo.loadIcon(pm)
                items.add(AppNotificationInfo(packageName, title, icon, 2))
            } else {
                info = findPackageInfo("com.navitelnavigator", act)
                if (info != null) {
                    val packageName = info.packageName
                    val title = info.applicationInfo.loadLabel(pm).toString()
                    val icon = info.applicationInfo.loadIcon(pm)
                    items.add(AppNotificationInfo(packageName, title, icon, 2))
                }
            }
            // Each activity in the named package that handles the route-building action becomes a
            // type 3 entry.
            val yandexIntent = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
            yandexIntent.setPackage("ru.yandex.yandexnavi")
            val intents = pm.queryIntentActivities(yandexIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (null != intents && intents.isNotEmpty()) for (res in intents) {
                val packageName = res.activityInfo.packageName
                val title = res.loadLabel(pm).toString()
                val icon = res.loadIcon(pm)
                items.add(AppNotificationInfo(packageName, title, icon, 3))
            }
            val adapter = NavAppAdapter(act)
            adapter.items = items
            return adapter
        }

        fun findPackageInfo(packagename: String, context: Context): PackageInfo? {
            val pm = context.packageManager
            return try {
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        /**
         * Builds and starts an intent according to app.type; any other type starts nothing but
         * still honours finishAfter. A latitude or longitude of exactly 0.0 counts as no location.
         */
        fun launch(act: Activity, app: AppNotificationInfo, label: String, lat: Double, lon: Double, finishAfter: Boolean, buildRoute: Boolean) {
            if (app.type == 1) {
                val intent: Intent?
                if (lat != 0.0 && lon != 0.0) {
                    val uri: String
                    // When a route is requested, packages whose name contains "google" get a
                    // navigation URI; every other type 1 app gets the geo URI.
                    if (buildRoute && app.packageName.contains("google")) {
                        uri = "google.navigation:q=$lat,$lon"
                    } else {
                        val geostr = "geo:$lat,$lon"
                        uri = "$geostr?q=" + Uri.encode("$lat,$lon($label)")
                    }
                    intent = Intent(Intent.ACTION_VIEW).setPackage(app.packageName)
                    intent.data = Uri.parse(uri)
                } else {
                    // A geo handler without a launcher activity is opened on its map instead.
                    intent = act.packageManager.getLaunchIntentForPackage(app.packageName)
                        ?: Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")).setPackage(app.packageName)
                }
                act.startActivity(intent)
            } else if (app.type == 2) {
                if (lat != 0.0 && lon != 0.0) {
                    try {
                        // A failure to start is swallowed here, so nothing is shown to the user.
                        val uri = Uri.parse("google.navigation:ll=" + lat + "," + lon)
                        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.navitel")
                        act.startActivity(intent)
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        // Without a location, the two explicit components are tried in order, and
                        // the toast appears only when both fail to start.
                        val intent = Intent()
                        intent.component = ComponentName("com.navitel", "com.navitel.Navitel")
                        act.startActivity(intent)
                    } catch (e: Exception) {
                        try {
                            val intent = Intent()
                            intent.component = ComponentName("com.navitelnavigator", "com.navitelnavigator.Navitel")
                            act.startActivity(intent)
                        } catch (e1: Exception) {
                            Toast.makeText(act, "Навител не установлен...", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } else if (app.type == 3) { //yandex
                val intent: Intent?
                if (lat != 0.0 && lon != 0.0) {
                    // The route action takes destination extras lat_to and lon_to; otherwise a
                    // single point is shown at zoom 13.
                    if (buildRoute) {
                        intent = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage(app.packageName).putExtra("lat_to", lat).putExtra("lon_to", lon)
                    } else {
                        intent = Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP").setPackage(app.packageName)
                                .putExtra("lat", lat).putExtra("lon", lon).putExtra("zoom", 13)
                    }
                } else {
                    intent = act.packageManager.getLaunchIntentForPackage(app.packageName)
                }
                act.startActivity(intent)
            }
            // Also reached after type 2 starts whose failure was swallowed.
            if (finishAfter) act.finish()
        }

        /**
         * A remembered package or a single listed app is launched directly; otherwise a dialog
         * lists the adapter's items.
         */
        fun showChooser(act: Activity, adapter: NavAppAdapter?, prefs: AppSettings, label: String, lat: Double, lon: Double, finishAfter: Boolean, buildRoute: Boolean) {
            // An empty list ends here with a toast, before any remembered package is looked at.
            if (adapter != null && adapter.items.size == 0) {
                Toast.makeText(act, "Не установлено ни одной программы карт или навигации", Toast.LENGTH_SHORT).show()
                return
            }
            var app: AppNotificationInfo? = null
            // Example: with three items and a remembered package that matches none of them, the
            // loop finds nothing, the remembered package is cleared and the dialog opens. With one
            // item, that item is used even if another package is remembered.
            if ("" != prefs.getMapAppPackage() || adapter!!.items.size == 1) {
                // the last matching entry wins
                for (item in adapter!!.items) {
                    if (item.packageName == prefs.getMapAppPackage() || adapter.items.size == 1) {
                        app = item
                    }
                }
                if (app == null)
                    prefs.setMapAppPackage(null)
            }

            if (app == null) {
                val dialog = Dialog(act)
                dialog.setContentView(R.layout.dialogchooser)
                dialog.setTitle("Выберите программу")

                val listView = dialog.findViewById<ListView>(R.id.listView)
                listView.adapter = adapter
                // The listener captures every launch argument, so a tap passes them unchanged
                // through onItemClicked to launch.
                listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id -> onItemClicked(adapter, dialog, prefs, act, label, lat, lon, finishAfter, buildRoute, adapterView, view, position, id) }
                dialog.show()
            } else {
                launch(act, app, label, lat, lon, finishAfter, buildRoute)
            }
        }
    }
}
