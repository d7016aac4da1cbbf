/*
 * Parses a text list made of a version line followed by "name hash size" lines. It keeps only the
 * files whose MD5 under dataPath differs from the listed hash, so entries and totalSize describe
 * the files that do not match their local copy. loadData must be called first: it resets entries
 * and totalSize and sets nameVersion, whose accessors strip whitespace and line breaks. Md5Hasher
 * reads each local file whole and returns its digest as lowercase hex for the comparison.
 */
package rhen.taxiandroid.system

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Formatter
import java.util.Vector

class ApkListParser(private val dataPath: String) {
    /**
     * Filled only by loadData with the entries whose hash did not match; loadData clears it at the
     * start of each call.
     */
    val entries : Vector<ApkEntry> = Vector()
    /**
     * Rejects any name that has a ".." segment under either separator, so "a/../b" or "..\x" is
     * dropped before it is joined to dataPath. A name like "a..b" still passes, because only whole
     * segments are compared.
     */
    private fun staysInDataPath(name: String): Boolean {
        return name.split('/', '\\').none { it == ".." }
    }

    /**
     * Drops every line that contains ".apk" anywhere, not only at the end, and keeps the rest in
     * their order.
     */
    private fun withoutApkFiles(strArr: Array<String>): Array<String> {
        val vector: Vector<String> = Vector()
        for (str in strArr) {
            if (!str.contains(".apk")) {
                vector.add(str)
            }
        }
        return vector.toTypedArray()
    }

    inner class ApkEntry {
        var hash: String? = null
        var name: String? = null
        var size: Int = 0
        private var isSkipped: Boolean = false

        fun setSkipped(skipped: Boolean) {
            this.isSkipped = skipped
        }
    }

    /**
     * The setter trims characters up to ' ' from both ends, removes CR and LF, then removes every
     * space, so " 1.2 3\r\n" is stored as "1.23". The getter trims and strips line breaks once
     * more.
     */
    var nameVersion: String = ""
        get()
        {
            val s = field
            var start = 0
            var end = s.length - 1
            var startFound = false
            // Scans from the front to the first character above ' ', then from the back; an
            // all-blank string leaves start past end and yields an empty result.
            while (start <= end) {
                val isSpace = s[if (startFound) end else start] <= ' '
                if (startFound) {
                    if (!isSpace) {
                        break
                    }
                    end--
                } else if (isSpace) {
                    start++
                } else {
                    startFound = true
                }
            }
            val trimmed = s.subSequence(start, end + 1).toString()

            return trimmed.replace("\r", "").replace("\n", "")
        }
        set(value)
        {
            val s = value
            var start = 0
            var end = s.length - 1
            var startFound = false
            while (start <= end) {
                val isSpace = s[if (startFound) end else start] <= ' '
                if (startFound) {
                    if (!isSpace) {
                        break
                    }
                    end--
                } else if (isSpace) {
                    start++
                } else {
                    startFound = true
                }
            }
            val trimmed = s.subSequence(start, end + 1).toString().replace("\r", "").replace("\n", "")

            field = trimmed.replace(" ", "")
        }
    var totalSize: Int = 0
        private set

    var status: Int = -1

    /**
     * The outer catch swallows any exception, so a failure partway through leaves entries and
     * totalSize holding whatever was gathered so far.
     */
    fun loadData(strFromFile: String, versionApk: String?) {
        try {
            val text: String = strFromFile.replace("\r", "")
            entries.clear()
            // CR is removed first so that CRLF input splits the same way as LF; trailing empty
            // lines are dropped.
            var lines: Array<String> = text.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
            // Always false: .apk lines are not filtered out here
            if ("0" == "1") {
                lines = withoutApkFiles(lines)
            }
            // The first line is the version unless versionApk is given; an empty input gives an
            // empty version, and with it no entries and a total size of 0.
            nameVersion = versionApk ?: lines.getOrElse(0) { "" }
            totalSize = 0
            // The first line is skipped even when versionApk is supplied and that line is not used
            // as the version.
            var i: Int = 1
            val length: Int = lines.size
            while (i < length) {
                val apkEntryStr = lines[i]
                // The split is on each single space, so two spaces in a row produce an empty field
                // and change the count; only lines with exactly three parts are used.
                val fields: Array<String> = apkEntryStr.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                var apkEntry: ApkEntry? = null
                // When versionApk is given, names ending in .apk in any case, such as "App.APK",
                // are skipped.
                if (fields.size == 3 && (versionApk == null || !fields[0].uppercase().endsWith(".APK"))) {
                    apkEntry = ApkEntry()
                    apkEntry.name = fields[0].replace("\r", "").replace(" ", "")
                    if (!staysInDataPath(apkEntry.name!!)) {
                        i++
                        continue
                    }
                    apkEntry.hash = fields[1].replace("\r", "").replace(" ", "")
                    apkEntry.setSkipped(false)
                    try {
                        // A size that is not a number counts as 0, but the entry is still kept.
                        apkEntry.size =  Integer.parseInt(fields[2].replace("\r", "").replace(" ", ""))
                    } catch (e: Exception) {
                        apkEntry.size = 0
                    }
                    var localHash: String
                    try {
                        // If reading or hashing fails, the local hash is empty, so the entry is
                        // kept unless the listed hash is empty too.
                        localHash = Md5Hasher.md5Hex(dataPath + apkEntry.name!!)
                    } catch (e: Exception) {
                        localHash = ""
                    }
                    // Only files whose hash differs from the listed one are kept
                    if (localHash.uppercase() != apkEntry.hash!!.uppercase()) {
                        // Only kept entries add to totalSize: for lines sized 10 and 5 where only
                        // the first hash differs, the total is 10.
                        totalSize += apkEntry.size
                        entries.add(apkEntry)
                    }
                }
                i++
            }
        } catch (e: Exception) {
        }
    }

    object Md5Hasher
    {
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun md5Hex(fileName: String): String {

            val digest = MessageDigest.getInstance("MD5");
            val file = File(fileName)
            // The whole file is read into one array sized from its length. A missing file has
            // length 0 and its FileNotFoundException is swallowed, so the digest covers zero bytes
            // instead of failing.
            val bLength = file.length().toInt()
            val bytes = ByteArray((bLength))

            try {
                val stream = FileInputStream(file)
                // readFully fills the whole array and throws if the file ends early.
                DataInputStream(stream).readFully(bytes)
                stream.close()
            } catch (e: FileNotFoundException) {

            }

            digest.update(bytes);
            val hash = digest.digest();
            return toHex(hash);
        }

        private fun toHex(digest: ByteArray): String {
            val formatter = Formatter()
            digest.forEach {
                // %02x on a Byte prints its unsigned value, so -1 becomes "ff" and a 16-byte MD5
                // gives 32 lowercase characters.
                formatter.format("%02x", it)
            }
            return formatter.toString()
        }
    }
}
