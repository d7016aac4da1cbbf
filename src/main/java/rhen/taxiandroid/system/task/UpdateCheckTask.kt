/*
 * Runs UpdateChecker in the background, setting fileStore status to 1 while running and to 3 when
 * done. An exception gives false.
 */
package rhen.taxiandroid.system.task

import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.UpdateChecker

class UpdateCheckTask : BaseTask {
    private var prefs: AppSettings

    constructor(prefs: AppSettings) {
        this.prefs = prefs
        statusText = "Проверка обновления"
    }

    override fun doInBackground(vararg params: Void): Boolean {
        prefs.fileStore.status = 1
        var hasUpdate = false
        try {
            hasUpdate = UpdateChecker(prefs).isUpdateAvailable()
        } catch (e: Exception) {
            logger.info("Ошибка при обновлении ", e)
        }

        prefs.fileStore.status = 3
        return hasUpdate
    }
}
