/*
 * Runs FileDownloader's update check in the background. It sets the shared fileStore status to 2
 * while running and to 3 when it ends or is cancelled.
 */
package rhen.taxiandroid.system.task

import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.FileDownloader

class SyncTask : BaseTask {
    private var prefs: AppSettings

    constructor(prefs: AppSettings) {
        this.prefs = prefs
        statusText = "Проверка обновления"
    }

    override fun doInBackground(vararg params: Void): Boolean {
        prefs.fileStore.status = 2
        var hasUpdate = false
        try {
            // An exception is logged, and the task returns false.
            hasUpdate = FileDownloader(prefs, this).isUpdateRequired()
        } catch (e: Exception) {
            logger.info("Ошибка при обновлении ", e)
        }

        prefs.fileStore.status = 3
        return hasUpdate
    }

    override fun onCancelled() {
        super.onCancelled()
        prefs.fileStore.status = 3
    }
}
