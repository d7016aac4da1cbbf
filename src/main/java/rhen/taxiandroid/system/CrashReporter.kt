/*
 * Logs each uncaught exception, closes the log appender, then passes the exception on to the
 * handler that was the default when this reporter was constructed.
 */
package rhen.taxiandroid.system

import org.slf4j.LoggerFactory
import rhen.taxiandroid.system.logdb.LogConfigurator

class CrashReporter : Thread.UncaughtExceptionHandler {
    private val defaultHandler: Thread.UncaughtExceptionHandler
    private val logger = LoggerFactory.getLogger(CrashReporter::class.java)

    // Получаем и сохраняем обработчик по умолчанию
    init {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    // Вызывается при неустановленном Exception
    override fun uncaughtException(t: Thread, e: Throwable) {

        logger.error("UncaughtException ", e)

        // The appender is asserted non-null; it is closed before delegating because the default
        // handler usually ends the process.
        LogConfigurator.getInstance().appender!!.close()
        defaultHandler.uncaughtException(t, e)

    }

    companion object {

        var instance: CrashReporter? = null
            private set

        fun install() {
            instance = CrashReporter()
        }
    }
}
