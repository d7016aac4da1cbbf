/*
 * Plain holder grouping a package name, title, drawable icon and integer type.
 */
package rhen.taxiandroid.system

import android.graphics.drawable.Drawable

class AppNotificationInfo(val packageName: String, val title: String, val icon: Drawable, val type: Int)
