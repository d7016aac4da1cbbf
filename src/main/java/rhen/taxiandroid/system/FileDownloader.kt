/*
 * Downloads every entry in the settings' file store into the base directory and reports whether
 * the store's version differs from the installed one. isUpdateRequired runs downloadFiles, which
 * calls downloadFile once per entry and passes in a running byte count, so the progress sent to
 * the task keeps rising across files. The cancelled flag and the task's own cancellation are
 * checked before writing and inside the copy loop.
 */
package rhen.taxiandroid.system

import android.os.Build
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.system.task.BaseTask
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

class FileDownloader(private val prefs: AppSettings, private val task: BaseTask) {
    private val logger: Logger = LoggerFactory.getLogger(FileDownloader::class.java)
    private var downloadedBytes:Long = 0
    private var cancelled = false
    private var needsUpdate = false

    /**
     * Both paths are resolved canonically, so ".." and symbolic links are followed, and then the
     * target's parents are walked. A name such as "../x.apk" resolves outside the base, so the
     * result is false.
     */
    private fun isInsideBaseDir(file: File): Boolean {
        val base = File(prefs.baseDir, ".").canonicalFile
        var current: File? = file.canonicalFile.parentFile
        while (current != null) {
            if (current == base) return true
            current = current.parentFile
        }
        return false
    }

    /**
     * Returns false on any failure, and those failures are logged. Returns true only when the
     * saved file's MD5 matches the entry's hash, ignoring case.
     */
    private fun downloadFile(fileItem: ApkListParser.ApkEntry, totalSize: Long, initialDownloaded: Long): Boolean {
        val outputStream: FileOutputStream
        val inputStream: InputStream
        val saveFile: File
        try {
            saveFile = File(prefs.baseDir, fileItem.name!!)
            if (!isInsideBaseDir(saveFile)) throw Exception("Недопустимое имя файла: " + fileItem.name)

            // The name goes through URI, so non-ASCII characters are percent-escaped. A name that
            // is not a valid URI throws, and the method returns false.
            val resultUrl: String = URI.create(prefs.buildBaseUrl() + fileItem.name!!).toASCIIString()
            val url = URL(resultUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()

            if (cancelled) throw Exception("Обновление было прервано")

            inputStream = connection.inputStream
            // the input stream is closed before any failure here is passed on
            val canWrite = try {
                saveFile.parentFile.mkdirs()
                !cancelled && !task.isCancelled
            } catch (openEx: Exception) {
                inputStream.close()
                throw openEx
            }

            // If cancellation is seen here, the input is closed and no output file is created.
            if (!canWrite) {
                inputStream.close()
                return false
            }

            outputStream = try {
                FileOutputStream(saveFile)
            } catch (openEx: Exception) {
                inputStream.close()
                throw openEx
            }
        } catch (e: Exception) {
            logger.error("", e)
            return false
        }

        var outerEx: Exception? = null
        try {
            val data = ByteArray(1024)
            var count: Int = inputStream.read(data)
            // Counting starts from the bytes of earlier files, so progress covers the whole batch
            // rather than this file alone.
            downloadedBytes = initialDownloaded

            while (count != -1 && !cancelled && !task.isCancelled) {
                outputStream.write(data, 0, count)
                downloadedBytes += count.toLong()

                if (!cancelled && !task.isCancelled) {
                    // Progress is published in whole KiB of the running total. For example, 5000
                    // bytes gives 4.
                    task.publishProgressValue(downloadedBytes / 1024)
                }
                count = inputStream.read(data)
            }
        } catch (readEx: Exception) {
            outerEx = readEx
        } finally {
            // a failure while closing the output replaces an earlier read error
            try {
                outputStream.close()
                // Below API level 24 the file is made readable by every user.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    saveFile.setReadable(true, false)
                }
            } catch (closeEx: Exception) {
                outerEx = closeEx
            }
            // If closing the input fails, the method returns false at once and that error is the
            // one logged.
            try {
                inputStream.close()
            } catch (inputCloseEx: Exception) {
                logger.error("", inputCloseEx)
                return false
            }

            if (outerEx != null) {
                logger.error("", outerEx)
                return false
            }
        }

        // The result comes only from hashing the file on disk. A null hash or a hashing error
        // gives false.
        return try {
            val remoteFileHash = ApkListParser.Md5Hasher.md5Hex(saveFile.path).uppercase(Locale.getDefault())

            remoteFileHash == fileItem.hash!!.uppercase(Locale.getDefault())
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Any exception, including the one raised on cancellation or when the status is not 2, is
     * printed and swallowed, and needsUpdate is left as it was.
     */
    fun downloadFiles() {
        try {
            if (cancelled)
                throw Exception("Обновление было прервано")

            var bytesProcessed = 0L
            val totalFiles = prefs.fileStore.entries.size
            for (i in 0 until totalFiles) {
                val fileItem = prefs.fileStore.entries.elementAt(i)

                // The status is checked again before each file, so a change during the run stops
                // the remaining downloads.
                if (cancelled || prefs.fileStore.status != 2) throw Exception("Обновление было прервано")
                fileItem.setSkipped(downloadFile(fileItem, prefs.fileStore.totalSize.toLong(), bytesProcessed))

                // The declared size is added, not the bytes actually received, so a failed file
                // still moves the next file's start forward.
                bytesProcessed += fileItem.size.toLong()
            }

            needsUpdate = false

            val versionCodeToCheck = prefs.version + ".0"
            if (!versionCodeToCheck.startsWith(prefs.fileStore.nameVersion)
                && !cancelled && prefs.fileStore.status == 2) {
                needsUpdate = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs the whole download on the calling thread.
     */
    fun isUpdateRequired(): Boolean {
        if (!cancelled) {
            downloadFiles()
            return (!cancelled && needsUpdate)
        }
        return false
    }
}
