/*
 * Runs computeResult on a new thread and hands its value to onResult through a handler created
 * with the activity, so onResult runs on that handler's thread, optionally behind an
 * indeterminate, cancelable progress dialog. The destroyed flag is set by onDestroy and cleared by
 * each startBackgroundTask call. It is checked before posting and again inside the posted block,
 * so a result that finishes after destruction is dropped.
 */
package rhen.taxiandroid.ngui

import android.app.ProgressDialog
import android.os.Handler

import kotlin.concurrent.thread

abstract class BackgroundTaskActivity<T> : BaseActivity() {
    private var progressDialog: ProgressDialog? = null
    private var destroyed = false
    private val handler = Handler()

    private fun showProgress() {
        if(progressDialog == null)
            progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Загрузка данных...")
        progressDialog!!.isIndeterminate = true
        progressDialog!!.setCancelable(true)
        progressDialog!!.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        // Drops any result still queued so onResult never runs on a destroyed activity; the
        // dismiss queued with it is done here.
        handler.removeCallbacksAndMessages(null)
        progressDialog?.dismiss()
    }

    fun startBackgroundTask(showProgress: Boolean = true) {
        // Reset on every start, so only a later onDestroy can suppress this task's result.
        destroyed = false
        if(showProgress) showProgress()

        thread {
            val result = computeResult()
            if(!destroyed) {
                handler.post {
                    // Checked again because onDestroy can run between the post and the moment the
                    // block executes.
                    if(!destroyed) {
                        onResult(result)
                        if (progressDialog != null) {
                            try {
                                progressDialog?.dismiss()
                            } catch (e: Exception) {
                            }
                            progressDialog = null
                        }
                    }
                }
            }
        }
    }

    protected abstract fun onResult(result: T)
    protected abstract fun computeResult(): T
}
