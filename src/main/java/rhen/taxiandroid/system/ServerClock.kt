/*
 * Estimates server time by adding the time elapsed since boot to a base captured at the last
 * setBaseTime call.
 */
package rhen.taxiandroid.system

import android.os.SystemClock

import java.util.Date

object ServerClock {
    private var elapsedRealtimeBase: Long = 0 //Время в миллисекундах, прошедшее с загрузки устройства
    private var serverTimeBase: Long = 0 // время сервера

    init {
        // Until setBaseTime runs, the base is the device wall clock, so getNow follows local time.
        elapsedRealtimeBase = SystemClock.elapsedRealtime()
        serverTimeBase = Date().time
    }

    fun getNow(): Date {
        // E.g. base 1000000 set at elapsed 500; at elapsed 2500 getNow returns 1002000.
        val current = SystemClock.elapsedRealtime() - elapsedRealtimeBase
        return Date(serverTimeBase + current)
    }

    fun syncServerTime(dateTimeServer: Date) {
        val lServ = dateTimeServer.time
        val lLoc = Date().time
    }

    fun setBaseTime(serverTime: Long) {
        this.serverTimeBase = serverTime
        this.elapsedRealtimeBase = SystemClock.elapsedRealtime()
    }
}
