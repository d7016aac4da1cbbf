/*
 * Stores formatted log4j events in a local database and uploads them over HTTP in batches. append
 * formats each event and puts it on a bounded queue. One thread drains the queue into LogDbHelper,
 * and another wakes every three minutes, prunes outdated rows, and posts up to 5000 messages at a
 * time until the store is empty or a send fails. close queues a stop marker and waits for the
 * writer to reach it, after which append drops events.
 */
package rhen.taxiandroid.system.logdb

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.apache.log4j.AppenderSkeleton
import org.apache.log4j.Layout
import org.apache.log4j.spi.LoggingEvent
import rhen.taxiandroid.ngui.TaxiApplication

class RemoteLogAppender : AppenderSkeleton() {

    //<editor-fold desc="Param">
    private val tag = "LogAppender"
    private var sendUrl: String? = null
    private val sendIntervalMs = 180000L // 3 minutes
    /**
     * The queue holds at most 100 items, and put blocks the logging thread while it is full, so
     * slow database writes slow the callers rather than drop events.
     */
    private val queue = LinkedBlockingQueue<LogItem>(100)
    private val maxBulkSize = 5000
    /**
     * Volatile because the writer thread sets Stopped while append and close read it on other
     * threads.
     */
    @Volatile private var state = LogState.Run
    private val logStore: LogDbHelper

    init {
        Log.d(tag, "startInit")
        logStore = LogDbHelper(TaxiApplication.getApplication())
        thread(start = true) {
            this.sendToServer()
        }
        thread(start = true) {
            this.writeDbRun()
        }
        Log.d(tag, "finishInit")
    }
    //</editor-fold>

    //<editor-fold desc="Send data to server">
    private fun sendData(logItems: List<LogEntry>) : Boolean {
        var startTime = System.currentTimeMillis()
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(sendUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doOutput = true
            urlConnection.useCaches = false

            // Messages are joined with no separator, since each one already ends with the line
            // separator from the %n in the pattern.
            var body = ByteArrayOutputStream()
            for (logItem in logItems) {
                body.write(logItem.message.toByteArray(charset = Charsets.UTF_8))
            }

            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "text/plain")
            urlConnection.setRequestProperty("Content-Length", "${body.size()}")
            urlConnection.setRequestProperty("L-Id", TaxiApplication.getApplication().prefs.androidId)
            urlConnection.setRequestProperty("L-Pozyvnoi", "${TaxiApplication.getApplication().prefs.callSignCopy}")
            // logItems is never empty here, because sendToServer stops on an empty select, so
            // first() does not throw.
            urlConnection.setRequestProperty("L-FMDate", "${logItems.first().time}")

            val os = urlConnection.outputStream
            os.write(body.toByteArray())
            os.flush()
            os.close()

            val responseCode = urlConnection.responseCode
            // Only 200 and 201 count as success. Any other code or an exception returns false, and
            // the rows stay stored for the next cycle.
            if(responseCode == 200 || responseCode == 201){
                Log.e(tag, "senddata = ${System.currentTimeMillis() - startTime}")
                return true
            } else {
                Log.e(tag, "senddata old code = ${System.currentTimeMillis() - startTime}")
                Log.e(tag, "error code $responseCode")
                return false
            }
        }
        catch (e : Exception) {
            Log.e(tag, "senddata error = ${System.currentTimeMillis() - startTime}")
            Log.e(tag, "sendData", e)
            return false
        }
        finally {
            urlConnection?.disconnect()
        }
    }
    //</editor-fold>

    //<editor-fold desc="Write from queue to db">
    private fun writeDbRun() {
        while (true) {
            try {
                val logItem = queue.take()
                // This is the stop marker from close: the writer marks the appender Stopped and
                // exits, and items queued later are never written.
                if (logItem is EmptyLogItem) {
                    state = LogState.Stopped
                    break
                }
                if (logItem is MessageLogItem) {
                    logStore.add(logItem.message, logItem.timeStamp)
                    continue
                }
            } catch (e: Exception) {
                Log.e(tag, "writeDbRun", e)
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Main send function">
    private fun sendToServer() {
        // The try wraps the whole loop, so an exception from the store or an interrupted sleep
        // ends this thread and no more cycles run.
        try {
            while (true) {
                Thread.sleep(sendIntervalMs)
                // Pruning runs every cycle, even when no URL is set.
                logStore.deleteOutdated()
                if (sendUrl != null) {
                    while (true) {
                        val logItems = logStore.selectMessages(maxBulkSize)
                        if (logItems.size == 0) {
                            break
                        }
                        val isSuccess = this.sendData(logItems)
                        if (!isSuccess)
                            break
                        // Rows are removed only after a successful send, by passing the time of
                        // the last sent item to deleteBefore.
                        logStore.deleteBefore(logItems.last().time)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "sendToServer", e)
        }
    }
    //</editor-fold>

    //<editor-fold desc="Append">
    override fun append(event: LoggingEvent) {
        try {
            if(state == LogState.Run) {
                val sb = StringBuffer()
                sb.append(this.layout.format(event))
                // When the layout leaves out the throwable, its stack trace is added here, one
                // line per element.
                if (this.layout.ignoresThrowable()) {
                    val throwableLines = event.throwableStrRep
                    if (throwableLines != null) {
                        for (strValue in throwableLines) {
                            sb.append(strValue)
                            sb.append(Layout.LINE_SEP)
                        }
                    }
                }
                queue.put(MessageLogItem(sb.toString(), System.currentTimeMillis()))
            }
            // This sleep runs on every call, even after stop, so each log call takes at least
            // about a millisecond.
            Thread.sleep(1)
        } catch (e: Exception){
            Log.e(tag, "append", e)
        }
    }
    //</editor-fold>

    //<editor-fold desc="CloseAppender">
    override fun close() {
        // put, not add: with the queue full it waits for the writer to make room, so the stop
        // marker always goes in behind the pending items.
        queue.put(EmptyLogItem())
        while (state != LogState.Stopped) {
            try {
                Thread.sleep(50)
            } catch (e: Exception) {
                Log.e(tag, "close", e)
            }
        }
    }
    //</editor-fold>

    override fun requiresLayout(): Boolean {
        return true
    }

    /**
     * Set from LogConfigurator. A null URL pauses uploads, while database writes continue.
     */
    fun setSendUrl(url: String?) {
        this.sendUrl = url
    }

    private enum class LogState { Run, Stopped }
}
