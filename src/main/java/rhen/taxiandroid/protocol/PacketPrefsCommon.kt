/*
 * Carries a block of common settings as one packet: the values are written out as key/value
 * entries through a MapDataWrapper and rebuilt from a DataInputStream. writeUniversalInternal puts
 * each field under a string key. Tariffs and districts are flattened into a count plus entries
 * keyed by 1-based index, which TaxometrTariff and District write themselves. The companion's of
 * reads the same keys back and falls back to a default for each missing key, so the two methods
 * must agree on key names and index numbering. The companion also holds string helpers for
 * splitting text and for a fixed day.month.year hour-minute-second date layout.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Vector
import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * Each constructor parameter is stored under its own key. The two list fields and the message
 * templates are stored as a counter key followed by one entry per element.
 */
data class PacketPrefsCommon(
        val messageTempls: Array<String>,
        val intervalSendGPS: Int,
        val defaultLogo: String,
        val tariffList: List<TaxometrTariff>,
        val dateTimeServer: Date,
        val limDistEnableTax: Int,
        val askRating: Boolean,
        val incompatiblePrgs: String,
        val maxFinishRayonCnt: Int,
        val showFreeOrder_strict: Boolean,
        val isPayByCardEnabled: Boolean,
        val limetaxiPath: String,
        val freeOrderListShowDistance: Boolean,
        val showCostInOrderList: Boolean,
        val callClientDirect: Boolean,
        val currency: String,
        val isMeetOrder: Boolean,
        val isMeetOrderForAuto: Boolean,
        val isShowDynKoef: Boolean,
        val isShowDynKoefDetail: Boolean,
        val isPredvarOrderForAuto: Boolean,
        val isShowFeatures: Boolean,
        val isNotRestartTaxometer: Boolean,
        val isShowNearestButton: Boolean,
        val logLevel: Int,
        val isDistanceCalcViaRoute: Boolean,
        val fcmSernderId: String,
        val availableDistrictsList: List<District>,
        val startTaxWaitType: Int,
        val fiscalModeCash: Int,
        val fiscalModeCard: Int,
        val fiscalModeCardDirect: Int,
        val isShowClientLate: Boolean,
        val taxometerRemoveAfterNSec: Int,
        val breakingnewsid: Int,
        val timeZoneOffset: Int
) : AbstractPacketUniversal() {

    /**
     * Writes the count keys before their elements so that of can read the count first and then
     * loop over the indexed entries. Two tariffs, for example, give TARIFFCOUNT=2, then entries
     * with prefix "1" for tariffList[0] and prefix "2" for tariffList[1].
     */
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt(PREF_INTERVAL_SEND_GPS, intervalSendGPS)
        // Written as the fixed value 14 rather than from a field, and of does not read this key
        // back.
        out_.putInt(PREF_MAXWAITTIME, 14)
        out_.putString(PREF_DEFAULTLOGO, defaultLogo)
        out_.putInt(PREF_TARIFFLISTCNT, tariffList.size)
        // For an empty list the range 1..0 is empty, so only the zero count is written.
        for (i in 1..tariffList.size) {
            TaxometrTariff.writeUniversalInternal(out_, i.toString(), tariffList.get(i - 1))
        }
        out_.putInt(PREF_TAXOMETERAFTERNSEC, taxometerRemoveAfterNSec)
        out_.putDateTime(PREF_DATETIMESERVER, dateTimeServer)
        out_.putInt(PREF_LIMDIST_ENABLE_TAX, limDistEnableTax)
        val msgCnt = messageTempls.size
        // Message templates use the short keys "mc" for the count and "m0", "m1", … for the
        // elements, numbered from 0, unlike the 1-based tariff and district prefixes. Three
        // templates give mc=3 plus m0, m1 and m2.
        out_.putInt("mc", msgCnt)
        for (i in 0 until msgCnt) out_.putString("m$i", messageTempls[i])
        out_.putBool(PREF_ASKRATING, askRating)
        out_.putString(PREF_INCOMPATIBLEPRGS, incompatiblePrgs)
        out_.putInt(PREF_MAXFINISHRAYONCNT, maxFinishRayonCnt)
        out_.putInt(PREF_TIMEZONEOFFSET, timeZoneOffset)
        out_.putBool(PREF_SHOWFREEORDER_STRICT, showFreeOrder_strict)
        out_.putInt(PREF_BREAKINGNEWSID, breakingnewsid)
        out_.putString(PREF_LIMETAXIPATH, limetaxiPath)
        out_.putBool(PREF_FREEORDERLIST_SHOWDISTANCE, freeOrderListShowDistance)
        out_.putBool(PREF_PAYBYCARDENABLED, isPayByCardEnabled)
        out_.putBool(PREF_FREEORDERLIST_SHOWCOST, showCostInOrderList)
        out_.putBool(PREF_CALLCLIENT_DIRECT, callClientDirect)
        out_.putString(PREF_CURRENCY, currency)
        out_.putBool(PREF_MEETORDER, isMeetOrder)
        out_.putBool(PREF_MEETORDERFORAUTO, isMeetOrderForAuto)
        out_.putBool(PREF_SHOWDYNKOEF, isShowDynKoef)
        out_.putBool(PREF_SHOWDYNKOEFDETAIL, isShowDynKoefDetail)
        out_.putBool(PREF_PREDVARORDERFORAUTO, isPredvarOrderForAuto)
        out_.putBool(PREF_SHOWFEATURES, isShowFeatures)
        out_.putBool(PREF_NOTRESTARTTAXOMETER, isNotRestartTaxometer)
        out_.putBool(PREF_SHOWNEARESTBUTTON, isShowNearestButton)
        out_.putInt(PREF_LOG_LEVEL, logLevel)
        out_.putBool(PREF_DISTANCECALC_VIAROUTE, isDistanceCalcViaRoute)
        out_.putString(PREF_FCM_SENDER_ID, fcmSernderId)
        out_.putInt(PREF_AVAILABLE_DISTRICTS_CNT, availableDistrictsList.size)
        // Uses the same 1-based prefix scheme as the tariff loop, so of must read districts with
        // prefixes starting at "1".
        for (i in 1..availableDistrictsList.size) {
            District.writeUniversalInternal(out_, i.toString(), availableDistrictsList.get(i - 1))
        }
        out_.putInt(PREF_START_TAX_WAIT_TYPE, startTaxWaitType)
        out_.putInt(PREF_FISCAL_CASH, fiscalModeCash)
        out_.putInt(PREF_FISCAL_CARD, fiscalModeCard)
        out_.putInt(PREF_FISCAL_CARDDIRECT, fiscalModeCardDirect)
        out_.putBool(PREF_SHOWCLIENTLATE, isShowClientLate)
    }

    companion object {
        /**
         * These strings are the key names of the serialized form. Renaming one changes what the
         * writer emits and what of looks up, so both sides must change together.
         */
        private val PREF_INTERVAL_SEND_GPS = "INTERVAL_SEND_GPS"
        private val PREF_MAXWAITTIME = "MAXWAITTIME"
        private val PREF_DEFAULTLOGO = "DEFAULTLOGO"
        private val PREF_TARIFFLISTCNT = "TARIFFCOUNT"
        private val PREF_TAXOMETERAFTERNSEC = "TAXOMETERAFTERNSEC"
        private val PREF_DATETIMESERVER = "DATETIMESERVER"
        private val PREF_LIMDIST_ENABLE_TAX = "LIMDIST_ENABLE_TAX"
        private val PREF_ASKRATING = "ASKRATING"
        private val PREF_INCOMPATIBLEPRGS = "INCOMPATIBLEPRGS"
        private val PREF_MAXFINISHRAYONCNT = "MAXFINISHRAYONCNT"
        private val PREF_TIMEZONEOFFSET = "TIMEZONEOFFSET"
        private val PREF_SHOWFREEORDER_STRICT = "SHOWFREEORDER_STRICT"
        private val PREF_BREAKINGNEWSID = "BREAKINGNEWSID"
        private val PREF_LIMETAXIPATH = "LIMETAXIPATH"
        private val PREF_FREEORDERLIST_SHOWDISTANCE = "FREESHOWDIST"
        private val PREF_PAYBYCARDENABLED = "PAYBYCARDENABLED"
        private val PREF_FREEORDERLIST_SHOWCOST = "FREESHOWCOST"
        private val PREF_CALLCLIENT_DIRECT = "CALLCLIENT_DIRECT"
        private val PREF_CURRENCY = "CURRENCY"
        private val PREF_MEETORDER = "MEETORDER"
        private val PREF_MEETORDERFORAUTO = "MEETORDERFORAUTO"
        private val PREF_SHOWDYNKOEF = "SHOWDYNKOEF"
        private val PREF_SHOWDYNKOEFDETAIL = "SHOWDYNKOEFDETAIL"
        private val PREF_PREDVARORDERFORAUTO = "PREDVARORDERFORAUTO"
        private val PREF_SHOWFEATURES = "SHOWFEATURES"
        private val PREF_NOTRESTARTTAXOMETER = "NOTRESTARTTAXOMETER"
        private val PREF_SHOWNEARESTBUTTON = "SHOWNEARESTBUTTON"
        private val PREF_LOG_LEVEL = "LOG_LEVEL"
        private val PREF_DISTANCECALC_VIAROUTE = "VIAROUTE"
        private val PREF_FCM_SENDER_ID = "FCM_SENDER_ID"
        private val PREF_AVAILABLE_DISTRICTS_CNT = "PREF_AVAILABLE_DISTRICTS_CNT"
        private val PREF_START_TAX_WAIT_TYPE = "PREF_START_TAX_WAIT_TYPE"
        private val PREF_FISCAL_CASH = "PREF_FISCAL_CASH"
        private val PREF_FISCAL_CARD = "PREF_FISCAL_CARD"
        private val PREF_FISCAL_CARDDIRECT = "PREF_FISCAL_CARDDIRECT"
        private val PREF_SHOWCLIENTLATE = "PREF_SHOWCLIENTLATE"

        /**
         * Splits on each occurrence of the literal separator (no regex) and keeps empty pieces.
         * For example, split("a;;b", ";") gives ["a", "", "b"], a trailing separator yields a
         * trailing empty string, and text without the separator comes back as a one-element array.
         */
        fun split(original: String, separator: String): Array<String> {
            var original = original
            val nodes = Vector<String>()
            var index = original.indexOf(separator)
            // Each pass stores the text before the first match, then cuts the string just after
            // that match so the next indexOf searches only the rest.
            while (index >= 0) {
                nodes.addElement(original.substring(0, index))
                original = original.substring(index + separator.length)
                index = original.indexOf(separator)
            }
            // The remainder after the last separator is added unconditionally, so the result
            // always has one more element than there were matches.
            nodes.addElement(original)
            val result = ArrayList<String>()
            // nodes holds at least one element at this point, so the copy loop runs at least once.
            if (nodes.size > 0) {
                for (loop in 0..nodes.size - 1)
                    result.add(nodes.elementAt(loop))
            }
            return result.toTypedArray()
        }

        /**
         * Pads to two digits for use in date strings: 7 becomes "07", while 12 stays "12".
         */
        fun normalize(i: Int): String {
            val s = Integer.toString(i)
            return if (i < 10) "0" + s else s
        }

        /**
         * Builds the layout "dd.MM.yyyy HH-mm-ss" in the default time zone used by
         * Calendar.getInstance(). Calendar months are zero-based, hence the +1: day 5 with month
         * index 2 gives "05.03." at the start.
         */
        fun dateToString(d: Date): String {
            val cal = Calendar.getInstance()
            cal.time = d
            return "${normalize(cal.get(Calendar.DATE))}." +
                    "${normalize(cal.get(Calendar.MONTH) + 1)}." +
                    "${cal.get(Calendar.YEAR)} " +
                    "${normalize(cal.get(Calendar.HOUR_OF_DAY))}-" +
                    "${normalize(cal.get(Calendar.MINUTE))}-" +
                    "${normalize(cal.get(Calendar.SECOND))}"
        }

        /**
         * Parses the layout produced by dateToString by fixed positions: day 0–2, month 3–5, year
         * 6–10, hour 11–13, minute 14–16, and seconds from 17 to the end. The separator characters
         * are skipped and not checked. A shorter string throws StringIndexOutOfBoundsException,
         * and non-digits throw NumberFormatException.
         */
        fun stringToDate(s: String): Date {
            // getInstance starts from the current time, and MILLISECOND is never set below, so the
            // result keeps the current millisecond value.
            val c = Calendar.getInstance()
            c.set(Calendar.DATE, Integer.parseInt(s.substring(0, 2)))
            // Subtracts 1 to convert the 1-based month in the text to Calendar's zero-based month.
            c.set(Calendar.MONTH, Integer.parseInt(s.substring(3, 5)) - 1)
            c.set(Calendar.YEAR, Integer.parseInt(s.substring(6, 10)))
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt
            (s.substring(11, 13)))
            c.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)))
            c.set(Calendar.SECOND, Integer.parseInt(s.substring(17)))
            return c.time
        }

        /**
         * Values stored in fiscalModeCash, fiscalModeCard and fiscalModeCardDirect. FISCALMODE_NO
         * is the value of uses when a key is absent.
         */
        val FISCALMODE_NO = 0
        val FISCALMODE_ASK = 1
        val FISCALMODE_REQ = 2

        /**
         * Reads the whole key/value map from the stream first, then looks up each field with a
         * default. Because lookups are by key, the read order here does not have to match the
         * write order.
         */
        @Throws(IOException::class)
        fun of(in_: DataInputStream): PacketPrefsCommon {
            val mapDataWrapper = getMapDataWrapper(in_)
            val intervalSendGPS = mapDataWrapper.getInt(PREF_INTERVAL_SEND_GPS, 0)
            val defaultLogo = mapDataWrapper.getString(PREF_DEFAULTLOGO, "")
            val tariffCount = mapDataWrapper.getInt(PREF_TARIFFLISTCNT, 0)
            val tariffList = ArrayList<TaxometrTariff>()
            for (i in 1..tariffCount) {
                val next = TaxometrTariff.readUniversalInternal(mapDataWrapper, i.toString())
                // Entries for which readUniversalInternal returns null are dropped, so tariffList
                // can be shorter than tariffCount. The same applies to districts below.
                if (next != null) tariffList.add(next)
            }
            val taxometerRemoveAfterNSec = mapDataWrapper.getInt(PREF_TAXOMETERAFTERNSEC, 0)
            // A missing server time falls back to the current local time.
            val dateTimeServer = mapDataWrapper.getDateTime(PREF_DATETIMESERVER, Date())
            val limDistEnableTax = mapDataWrapper.getInt(PREF_LIMDIST_ENABLE_TAX, 0)
            val msgCnt = mapDataWrapper.getInt("mc", 0)
            val messageTempls = ArrayList<String>()
            // A missing template is stored as "err" rather than skipped, which keeps the array
            // length equal to mc.
            for (i in 0 until msgCnt) messageTempls.add(mapDataWrapper.getString("m$i", "err"))
            val askRating = mapDataWrapper.getBool(PREF_ASKRATING, false)
            val incompatiblePrgs = mapDataWrapper.getString(PREF_INCOMPATIBLEPRGS, "")
            val maxFinishRayonCnt = mapDataWrapper.getInt(PREF_MAXFINISHRAYONCNT, 0)
            // Defaults to the device's raw UTC offset in whole hours (3600000 ms per hour), which
            // excludes daylight saving. An offset of 10800000 ms gives 3, and the integer division
            // truncates a 5:30 offset (19800000 ms) to 5.
            val timeZoneOffset = mapDataWrapper.getInt(PREF_TIMEZONEOFFSET,
                    TimeZone.getDefault().getRawOffset() / 3600000)
            val showFreeOrder_strict = mapDataWrapper.getBool(PREF_SHOWFREEORDER_STRICT, false)
            // Defaults to -1 when the key is absent, unlike the other integers here, which default
            // to 0 or 1.
            val breakingnewsid = mapDataWrapper.getInt(PREF_BREAKINGNEWSID, -1)
            val limetaxiPath = mapDataWrapper.getString(PREF_LIMETAXIPATH, "")
            // This flag and showCostInOrderList default to true; every other boolean read here
            // defaults to false.
            val freeOrderListShowDistance = mapDataWrapper.getBool(PREF_FREEORDERLIST_SHOWDISTANCE, true)
            val isPayByCardEnabled = mapDataWrapper.getBool(PREF_PAYBYCARDENABLED, false)
            val showCostInOrderList = mapDataWrapper.getBool(PREF_FREEORDERLIST_SHOWCOST, true)
            val callClientDirect = mapDataWrapper.getBool(PREF_CALLCLIENT_DIRECT, false)
            val isMeetOrder = mapDataWrapper.getBool(PREF_MEETORDER, false)
            val isMeetOrderForAuto = mapDataWrapper.getBool(PREF_MEETORDERFORAUTO, false)
            val isShowDynKoef = mapDataWrapper.getBool(PREF_SHOWDYNKOEF, false)
            val isShowDynKoefDetail = mapDataWrapper.getBool(PREF_SHOWDYNKOEFDETAIL, false)
            val isPredvarOrderForAuto = mapDataWrapper.getBool(PREF_PREDVARORDERFORAUTO, false)
            val isShowFeatures = mapDataWrapper.getBool(PREF_SHOWFEATURES, false)
            val isNotRestartTaxometer = mapDataWrapper.getBool(PREF_NOTRESTARTTAXOMETER, false)
            val isShowNearestButton = mapDataWrapper.getBool(PREF_SHOWNEARESTBUTTON, false)
            // Defaults to 1 when the key is absent.
            val logLevel = mapDataWrapper.getInt(PREF_LOG_LEVEL, 1)
            val currency = mapDataWrapper.getString(PREF_CURRENCY, "")
            val isDistanceCalcViaRoute = mapDataWrapper.getBool(PREF_DISTANCECALC_VIAROUTE, false)
            val fcmSernderId = mapDataWrapper.getString(PREF_FCM_SENDER_ID, "")
            val districtsList = ArrayList<District>()
            val availableDistrictsCnt = mapDataWrapper.getInt(PREF_AVAILABLE_DISTRICTS_CNT, 0)
            for (i in 1..availableDistrictsCnt) {
                val nextElement = District.readUniversalInternal(mapDataWrapper, i.toString())
                if (nextElement != null) districtsList.add(nextElement)
            }
            val startTaxWaitType = mapDataWrapper.getInt(PREF_START_TAX_WAIT_TYPE, 0)
            // All three fiscal modes default to FISCALMODE_NO when absent.
            val fiscalModeCash = mapDataWrapper.getInt(PREF_FISCAL_CASH, PacketPrefsCommon.FISCALMODE_NO)
            val fiscalModeCard = mapDataWrapper.getInt(PREF_FISCAL_CARD, PacketPrefsCommon.FISCALMODE_NO)
            val fiscalModeCardDirect = mapDataWrapper.getInt(PREF_FISCAL_CARDDIRECT, PacketPrefsCommon.FISCALMODE_NO)
            val isShowClientLate = mapDataWrapper.getBool(PREF_SHOWCLIENTLATE, false)
            // Arguments are positional, so they must follow the constructor's parameter order,
            // which differs from the order in which the values were read above.
            return PacketPrefsCommon(
                    messageTempls.toTypedArray(),
                    intervalSendGPS,
                    defaultLogo,
                    tariffList,
                    dateTimeServer,
                    limDistEnableTax,
                    askRating,
                    incompatiblePrgs,
                    maxFinishRayonCnt,
                    showFreeOrder_strict,
                    isPayByCardEnabled,
                    limetaxiPath,
                    freeOrderListShowDistance,
                    showCostInOrderList,
                    callClientDirect,
                    currency,
                    isMeetOrder,
                    isMeetOrderForAuto,
                    isShowDynKoef,
                    isShowDynKoefDetail,
                    isPredvarOrderForAuto,
                    isShowFeatures,
                    isNotRestartTaxometer,
                    isShowNearestButton,
                    logLevel,
                    isDistanceCalcViaRoute,
                    fcmSernderId,
                    districtsList,
                    startTaxWaitType,
                    fiscalModeCash,
                    fiscalModeCard,
                    fiscalModeCardDirect,
                    isShowClientLate,
                    taxometerRemoveAfterNSec,
                    breakingnewsid,
                    timeZoneOffset
            )
        }
    }
}
