/*
 * Told when a task run by a TaskDialogController ends or is cancelled.
 */
package rhen.taxiandroid.system.task

public interface TaskCompleteListener {
    public fun onTaskComplete(task: BaseTask)
}
