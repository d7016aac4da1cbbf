/*
 * Fetches taxiandroid.ver from the update base URL and loads its text into the settings' file
 * store, the same store FileDownloader later walks. It then decides from that store whether an
 * update is available.
 */
package rhen.taxiandroid.system

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateChecker(private val prefs: AppSettings) {
    private val log: Logger = LoggerFactory.getLogger(UpdateChecker::class.java)

    /**
     * Returns false on any exception, or when the store version does not have exactly three or
     * four parts, whatever the entries. Otherwise it returns true when there are entries or the
     * version is not a prefix of the app version plus ".0".
     */
    fun isUpdateAvailable(): Boolean {
        val updInfo = prefs.fileStore
        var res = true

        val content: ByteArrayOutputStream
        try {
            val url = URL(prefs.buildBaseUrl() + "taxiandroid.ver")
            val connection = url.openConnection()
            log.debug("UpdateChecker" + prefs.buildBaseUrl() + "taxiandroid.ver")
            log.debug("0 ")
            connection.connect()

            val input = BufferedInputStream(connection.getInputStream())
            content = ByteArrayOutputStream()

            try {
                var nextByte = input.read()
                while (nextByte != -1) {
                    content.write(nextByte)
                    nextByte = input.read()
                }
            } finally {
                input.close()
            }

            val strFromFile = content.toString("utf-8")
            log.debug("UpdateChecker: strFromFile=$strFromFile")

            updInfo.loadData(strFromFile, null)
            log.debug("UpdateChecker: updInfo.entries=" + updInfo.entries)
            res = updInfo.entries.size > 0

            val updVer = updInfo.nameVersion
            val updVerA: Array<String> = updVer.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (updVerA.size == 4 || updVerA.size == 3) {
                val curVer = prefs.version + ".0"
                if (!curVer.startsWith(updVer)) {
                    res = true
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            log.error("UpdateChecker error", e)
            res = false

            log.debug("exception: " + e.message)
        }
        log.debug("UpdateChecker: res=$res")
        return res
    }
}
