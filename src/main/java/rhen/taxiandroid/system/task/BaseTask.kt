/*
 * Base AsyncTask that keeps a status string and forwards progress and completion to one optional
 * TaskCallback. It remembers the result, so a listener attached late still learns that the task
 * ended.
 */
package rhen.taxiandroid.system.task

import android.os.AsyncTask
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * BaseTask itself is a demo task that publishes ten steps one second apart; subclasses override
 * doInBackground.
 */
open class BaseTask : AsyncTask<Void, String, Boolean> {

    protected val logger: Logger
    protected var statusText: String

    private var listener: TaskCallback? = null
    private var result: Boolean? = null

    constructor() {
        logger = LoggerFactory.getLogger(javaClass)
        statusText = "starting"
    }

    override fun doInBackground(vararg params: Void): Boolean {
        var n = 10
        // Counting down from 10 with a pre-decrement runs the body ten times, with a cancellation
        // check before each step.
        while (--n >= 0) {
            if (isCancelled)
                return false
            try {
                publishProgress("in progress")
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    override fun onPostExecute(result: Boolean?) {
        this.result = result
        // A task that finishes with no listener keeps its result, and attachListener reports it
        // later.
        if (listener != null) {
            listener!!.onTaskFinished()
        }
        listener = null
    }

    override fun onProgressUpdate(vararg values: String) {
        statusText = values[0]
        var progress = -1
        try {
            // Only publishProgressValue sends a second value; a single status string gives -1 here.
            progress = values[1].toInt()
        }
        catch (ignore: Exception) {
        }
        if (listener != null) {
            listener!!.onProgress(statusText, progress)
        }
    }

    fun publishProgressValue(value: Long) {
        publishProgress(statusText, value.toString())
    }

    fun attachListener(listener: TaskCallback?) {
        this.listener = listener
        if (listener != null) {
            // A newly attached listener gets the current status at once, with -1 for no numeric
            // progress.
            listener.onProgress(statusText, -1)
            if (result != null) {
                listener.onTaskFinished()
            }
        }
    }

    override fun onCancelled() {
        // Dropping the listener stops any later callback from reaching it.
        listener = null
    }
}
