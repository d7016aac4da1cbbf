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
    val entries : Vector<ApkEntry> = Vector()
    private fun staysInDataPath(name: String): Boolean {
        // Any ".." segment, split on both slash kinds, rejects the name so files outside dataPath
        // are never hashed or listed.
        return name.split('/', '\\').none { it == ".." }
    }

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
            get()
            {
                return field
            }
        private var isSkipped: Boolean = false

        fun setSkipped(s: Boolean) {
            this.isSkipped = s
        }
    }

    var nameVersion: String = ""
        get()
        {
            val sb = field
            val s = sb.toString()
            var start = 0
            var end = s.length - 1
            var spaceDetected = false
            while (start <= end) {
                // Trims characters up to and including space from both ends, like String.trim.
                val spaceOread = s[if (spaceDetected) end else start] <= ' '
                if (spaceDetected) {
                    if (!spaceOread) {
                        break
                    }
                    end--
                } else if (spaceOread) {
                    start++
                } else {
                    spaceDetected = true
                }
            }
            val s2 = s.subSequence(start, end + 1).toString()

            return s2.replace("\r", "").replace("\n", "")
        }
        set(nameVersion_in)
        {
            val sb = nameVersion_in
            val s = sb.toString()
            var start = 0
            var end = s.length - 1
            var spaceDetected = false
            while (start <= end) {
                val spaceOread = s[if (spaceDetected) end else start] <= ' '
                if (spaceDetected) {
                    if (!spaceOread) {
                        break
                    }
                    end--
                } else if (spaceOread) {
                    start++
                } else {
                    spaceDetected = true
                }
            }
            val s2 = s.subSequence(start, end + 1).toString().replace("\r", "").replace("\n", "")

            // Spaces inside the value are removed too, so "1 2" becomes "12".
            field = s2.replace(" ", "")
        }
    var totalSize: Int = 0
        private set

    var status: Int = -1

    fun loadData(strFromFile: String, versionApk: String?) {
        try {
            val strFromFileInner: String = strFromFile.replace("\r", "")
            entries.clear()
            var strArr: Array<String> = strFromFileInner.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
            // Always false: .apk lines are not filtered out here
            if ("0" == "1") {
                strArr = withoutApkFiles(strArr)
            }
            // The first line is the version unless versionApk is given; an empty input gives an
            // empty version, and with it no entries and a total size of 0.
            nameVersion = versionApk ?: strArr.getOrElse(0) { "" }
            totalSize = 0
            var i: Int = 1
            val length: Int = strArr.size
            while (i < length) {
                val apkEntryStr = strArr[i]
                val strArr2: Array<String> = apkEntryStr.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                var apkEntry: ApkEntry? = null
                // Only lines of exactly three space-separated fields count; when versionApk is
                // given, .apk entries are skipped.
                if (strArr2.size == 3 && (versionApk == null || !strArr2[0].uppercase().endsWith(".APK"))) {
                    apkEntry = ApkEntry()
                    apkEntry.name = strArr2[0].replace("\r", "").replace(" ", "")
                    if (!staysInDataPath(apkEntry.name!!)) {
                        i++
                        continue
                    }
                    apkEntry.hash = strArr2[1].replace("\r", "").replace(" ", "")
                    apkEntry.setSkipped(false)
                    try {
                        val str3: String = strArr2[2].replace("\r", "").replace(" ", "")
                        apkEntry.size =  Integer.parseInt(str3)
                    } catch (th: Exception) {
                        // An unparsable size counts as 0 and adds nothing to totalSize.
                        apkEntry.size = 0
                    }
                    var str2: String
                    try {
                        str2 = Md5Hasher.md5Hex(dataPath + apkEntry.name!!)
                    } catch (th2: Exception) {
                        // If hashing fails the empty hash never matches a listed one, so the file
                        // is kept for download.
                        str2 = ""
                    }
                    // Only files whose hash differs from the listed one are kept
                    if (str2.uppercase() != apkEntry.hash!!.uppercase()) {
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

            val ad = MessageDigest.getInstance("MD5");
            val fff = File(fileName)
            // The whole file is read into memory; sizes over Int range are truncated by toInt.
            val bLength = fff.length().toInt()
            val bytes = ByteArray((bLength))

            try {
                val dis = FileInputStream(fff)
                DataInputStream(dis).readFully(bytes)
                dis.close()
            } catch (e: FileNotFoundException) {

            }

            ad.update(bytes);
            val hash = ad.digest();
            return toHex(hash);
        }

        private fun toHex(digest: ByteArray): String {
            val formatter = Formatter()
            digest.forEach {
                // Each byte is written as two lowercase hex digits; comparison in loadData ignores
                // case.
                formatter.format("%02x", it)
            }
            val r = formatter.toString()
            return r
        }
    }
}
