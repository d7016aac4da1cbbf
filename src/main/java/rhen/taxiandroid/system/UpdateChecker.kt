package rhen.taxiandroid.system

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateChecker(private val prefs: AppSettings) {
    private val log: Logger = LoggerFactory.getLogger(UpdateChecker::class.java)

    fun isUpdateAvailable(): Boolean {
        val updInfo = prefs.fileStore
        var res = true

        val abc: ByteArrayOutputStream
        try {
            val u = URL(prefs.buildBaseUrl() + "taxiandroid.ver")
            val c = u.openConnection()
            log.debug("UpdateChecker" + prefs.buildBaseUrl() + "taxiandroid.ver")
            log.debug("0 ")
            c.connect()

            val t = BufferedInputStream(c.getInputStream())
            abc = ByteArrayOutputStream()

            try {
                var c1 = t.read()
                while (c1 != -1) {
                    abc.write(c1)
                    c1 = t.read()
                }
            } finally {
                t.close()
            }

            val strFromFile = abc.toString("utf-8")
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
