/*
 * Receives a task's status text, its progress value (-1 when there is none), and its completion.
 */
package rhen.taxiandroid.system.task

interface TaskCallback {
    fun onTaskFinished()
    fun onProgress(message: String, done: Int)
}
