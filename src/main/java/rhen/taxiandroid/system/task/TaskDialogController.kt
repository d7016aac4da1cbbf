/*
 * Ties one BaseTask to a ProgressDialog. Progress shows and updates the dialog, finishing
 * dismisses it, and cancelling the dialog cancels the task. Every way a task ends hands it to the
 * TaskCompleteListener and clears it. detach and attach let a task outlive one controller and
 * reconnect to another.
 */
package rhen.taxiandroid.system.task

import android.app.ProgressDialog
import android.content.DialogInterface

class TaskDialogController : TaskCallback, DialogInterface.OnCancelListener {
    private var dialog: ProgressDialog?
    var task: BaseTask? = null
        private set
    private val listener: TaskCompleteListener

    constructor(listener: TaskCompleteListener, dialog: ProgressDialog?) {
        this.listener = listener
        this.dialog = dialog
        // The dialog must not be null here, despite its nullable type.
        dialog!!.setOnCancelListener(this)
    }

    override fun onProgress(message: String, done: Int) {
        if (task != null) {
            // The task's status is the dialog's text.
            dialog?.setMessage(message)
            if (dialog != null && !dialog!!.isShowing)
                dialog!!.show()
            // A value of 0 or -1 leaves the progress bar unchanged.
            if (done != -1 && done != 0 ) {
                if (dialog != null && dialog!!.isShowing)
                    dialog!!.setProgress(done)
            }
        }
    }

    override fun onTaskFinished() {
        try {
            dialog!!.dismiss()
        } catch (ignore: Exception) {
        }
        // This needs task to be set, which attach or startTask do before any callback arrives.
        listener.onTaskComplete(task!!)
        task = null
    }

    /**
     * Anything other than a BaseTask is ignored, and task stays as it was.
     */
    fun attach(retainedTask: Any) {
        if (retainedTask is BaseTask) {
            task = retainedTask
            retainedTask.attachListener(this)
        }
    }

    fun detach(): BaseTask? {
        // The task stops reporting until attach connects it again, and it is returned so the
        // caller can keep it.
        task?.attachListener(null)
        return task
    }

    fun startTask(asyncTask: BaseTask, pd: ProgressDialog) {
        // A running task is cancelled and reported as complete, and its dialog dismissed, before the
        // new one starts, so the listener never sees two live tasks.
        val old = task
        if (old != null) {
            old.cancel(true)
            dialog?.dismiss()
            listener.onTaskComplete(old)
            task = null
        }
        dialog = pd
        pd.setOnCancelListener(this)
        task = asyncTask
        asyncTask.attachListener(this)
        asyncTask.execute()
    }

    override fun onCancel(dialogInterface: DialogInterface) {
        val current = task
        if (current != null) {
            current.cancel(true)
            listener.onTaskComplete(current)
        }
        task = null
    }

}
