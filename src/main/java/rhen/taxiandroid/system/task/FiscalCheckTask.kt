/*
 * Polls the session's fiscal check every 500 ms until it reports status 2 or 3. It returns true
 * only for 2 and keeps the last response for the caller.
 */
package rhen.taxiandroid.system.task

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse

class FiscalCheckTask : BaseTask {
    private var forcedRecreate: Boolean = false

    var response: PacketFiscalCheckResponse? = null
        private set


    constructor(forcedRecreate: Boolean) {
        this.forcedRecreate = forcedRecreate
        statusText = "Создание чека"
    }

    override fun doInBackground(vararg params: Void): Boolean {
        while (!isCancelled) {
            try {
                // A null session or response, any other status, or an exception leads to another
                // try after the sleep. Only cancellation ends the loop, and then the result is
                // false.
                response = Session.getInstance()?.fiscalCheck(forcedRecreate)
                if (response != null && (response!!.status == 2 || response!!.status == 3)) {
                    return response!!.status == 2
                }
            } catch (e: Exception) {
                logger.info("Ошибка при запросе состояния фискального чека ", e)
            }

            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
        return false
    }

}
