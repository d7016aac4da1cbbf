/*
 * Sets up the notification channels on Android 8.0 and later. It first deletes channels under
 * outdated ids. It then registers an indicator channel with low importance and no badge, and a
 * default channel with default importance. Ids, names and descriptions come from string resources,
 * so they follow the device locale.
 */
package rhen.taxiandroid.system

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import lime.taxi.driver.id191.R

object NotificationChannels {

    /**
     * Channels with these ids are deleted on every createChannels call, so these ids must not be
     * reused for live channels.
     */
    private val OLD_CHANNEL_IDS : Array<String> = arrayOf("limetaxi_drver_notification_channel_id191", "limetaxi_driver_notification_wo_show_badge_channel_id191")

    private fun createDefaultChannel(context : Context) {
        val channel = NotificationChannel(context.getString(R.string.notification_channel_default_id),
                context.getString(R.string.channel_default_name), NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = context.getString(R.string.channel_default_description)
        val notificationManager = context.getSystemService<NotificationManager>(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }

    private fun createIndicatorChannel(context : Context) {
        val channel = NotificationChannel(context.getString(R.string.notification_channel_indicator_id),
                context.getString(R.string.channel_indicator_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = context.getString(R.string.channel_indicator_description)
        // Low importance shows the notification without sound; the badge is also turned off for
        // this channel.
        channel.setShowBadge(false)
        val notificationManager = context.getSystemService<NotificationManager>(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }

    private fun deleteOldChannels(context: Context){
        val notificationManager  = context.getSystemService<NotificationManager>(NotificationManager::class.java)!!
        for (channelId in OLD_CHANNEL_IDS) {
            val channel = notificationManager.getNotificationChannel(channelId)
            // Deletion is attempted only for channels that currently exist.
            if (channel != null) {
                notificationManager.deleteNotificationChannel(channelId)
            }
        }
    }

    fun createChannels(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteOldChannels(context)
            createIndicatorChannel(context)
            createDefaultChannel(context)
        }
    }
}
