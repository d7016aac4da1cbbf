package rhen.taxiandroid.protocol

import java.math.BigDecimal
import java.util.Date

import rhen.taxiandroid.protocol.tariff.TaxometrTariff

/**
 * This record holds one order, and its fields are stored flat under per-index keys by write and
 * read. tariff, priority and fiscalUrl are mutable and all other fields are fixed at construction.
 * write does not store priority, so it reads back as 0.
 */
data class OrderRecord(val idx: Int, // Индекс
                       val phoneCat: String, // type client category
                       val from: String, // Адрес отправки
                       val to: String, // Адрес прибытия
                       val fio: String, // Имя клиента
                       val comment: String, // Комментарии
                       val endTime: Date, // Конец заказа
                       val waiting: Int, // Ожидание
                       val distance: Int, // Дистанция
                       val nameLogo: String, /// namelogo
                       val finishOrderTime: Date, // Время закрытия заказа
                       val statusComplete: String, // 0/1
                       val latitude: Double,  // latitude
                       val longitude: Double, // longitude
                       val takenreserve: Boolean, // прихнял бронь
                       val predvar: Boolean, // предварительный заказ
                       val targetTime: Date, // время поставки заказа
                       val color: Int,  // цвет карточки мс(klientInfo)
                       val waitingList: String, // list of allow waitIntervals
                       val rating: Int,
                       val ratingCnt: Int,
                       var tariff: TaxometrTariff?,
                       var priority: Int = 0,
                       val zagorodFrom: Boolean = false,
                       val zagorodTo: Boolean = false,
                       val maxcredit: BigDecimal, // Максимальная сумма заказа в кредит
                       val maxcredit_percent: BigDecimal, // Максимальный процент от заказаов которые можно взять в кредит (для рсатрофированных машин) %
                       val isbonustrip: Boolean, // собачит ли клиент по бонусам?
                       val paymenttype: Int,
                       val phone: String,
                       val addressList: MutableList<AddressRecord>,
                       val fineInfo: String,
                       val arrivingTimeMinutes: BigDecimal, // Примерное время прибытия
                       val idxDistrict: Int,
                       val orderCostRecord: OrderCostRecord,
                       val isCanClientLate: Boolean,
                       val isCanTaxWaitTime: Boolean,
                       val isCanCancelOrder: Boolean,
                       val paymentStatus: Int,
                       var fiscalUrl: String,
                       val timestampCancelOrderEnabled: Long,
                       val timestampShowcancelordertimeUntil: Long
) {
    companion object {
        //@formatter:off
        const val PAYMENTTYPE_CASH = 0          // оплата наличными
        const val PAYMENTTYPE_DOG = 1           // оплата по договору
        const val PAYMENTTYPE_CARD = 2          // оплата по картам

        /**
         * Payment status values start at 1. The default of 0 used by read means no status was
         * given.
         */
        const val PAYMENTSTATUS_AWAITINGPAYMENT = 0x01  // Формирование счёта
        const val PAYMENTSTATUS_PAYEDBYCARD = 0x02      // Оплачено картой
        const val PAYMENTSTATUS_PAYEDBYCARD_DIRECT = 0x03      // Оплачено картой (нужно сфискализировать)
        const val PAYMENTSTATUS_CASH = 0x04
        //@formatter:on
        
        val NullOrderRecord = OrderRecord(0, "", "", "", "", "", Date(), 0, 0, "", Date(), "", 0.0, 0.0, false, false, Date(), 0, "1", 0, 0,
                null, 0, false, false, BigDecimal.ZERO, BigDecimal.ZERO, false, 0, "", ArrayList(),
                "", BigDecimal.ZERO, -1, OrderCostRecord(BigDecimal.ZERO, OrderCostType.UNKNOWN), false,
                false, false, 0, "", 0L, 0L)
        
        /**
         * This coder passes strings through unchanged in both directions, so stored address text
         * is exactly what packToStr produces.
         */
        private val dumpCoder = DumpCoder()

        /**
         * Последние две цифры числа, дополненные нулями слева.
         */
        fun normalize(value: Int): String {
            // Two zeros are padded on the left and the last two characters are kept, so 7 gives
            // "07", 123 gives "23" and 0 gives "00". A negative value such as -5 gives "-5".
            return ("00" + value).takeLast(2)
        }

        /**
         * This is the counterpart of write and reads the keys written for the same idx. Missing
         * keys give defaults instead of failing. The index and district default to -1 and the
         * allowed wait intervals default to "1,3,5,7,9".
         */
        fun read(c: MapDataWrapper, idx: Int): OrderRecord {
            return OrderRecord(c.getInt("idx" + idx, -1), // Индекс
                    c.getString("phoneCat" + idx, ""), // type client category
                    c.getString("from" + idx, ""), // Адрес отправки
                    c.getString("to" + idx, ""), // Адрес прибытия
                    c.getString("fio" + idx, ""), // Имя клиента
                    c.getString("comment" + idx, ""), // Комментарии
                    c.getDateTime("endTime" + idx, Date()), // Конец заказа
                    c.getInt("waiting" + idx, 0), // Ожидание
                    c.getInt("distance" + idx, 0), // Дистанция
                    c.getString("namelogo" + idx, ""),
                    c.getDateTime("finishOrderTime" + idx, Date()),  // Время закрытия заказа
                    c.getString("statusComplete" + idx, ""), // 0/1
                    c.getDouble("latitude" + idx, 0.0), // latitude
                    c.getDouble("longitude" + idx, 0.0), // longitude
                    c.getBool("takenreserve" + idx, false),  // прихнял бронь
                    c.getBool("predvar" + idx, false),  // предварительный заказ
                    c.getDateTime("predvarEndTime" + idx, Date()),  // время поставки заказа
                    c.getInt("color" + idx, 0),   // цвет карточки мс(klientInfo)
                    c.getString("waitingList" + idx, "1,3,5,7,9"),  // list of allow waitIntervals
                    c.getInt("rating" + idx, 0),
                    c.getInt("ratingCnt" + idx, 0),
                    TaxometrTariff.readUniversalInternal(c, "" + idx + "1"),
                    zagorodFrom = c.getBool("zagorodfrom" + idx, false),
                    zagorodTo = c.getBool("zagorodto" + idx, false),
                    maxcredit = c.getBigDecimal("maxcredit" + idx, BigDecimal.ZERO), // Максимальная сумма заказа в кредит
                    maxcredit_percent = c.getBigDecimal("maxcredit_percent" + idx, BigDecimal.ZERO), // Максимальный процент от заказаов которые можно взять в кредит //(для рсатрофированных машин) %
                    isbonustrip = c.getBool("isbonustrip" + idx, false), // попытка брать клиент по бонусам
                    paymenttype = c.getInt("paymenttype" + idx, 0),
                    phone = c.getString("phone" + idx, ""),
                    addressList = AddressRecord.parseFromStr(c.getString("adrtolist" + idx, ""), dumpCoder),
                    fineInfo = c.getString("fineinfo" + idx, ""),
                    arrivingTimeMinutes = c.getBigDecimal("arrivingTimeMinutes" + idx, BigDecimal.ZERO), // Примерное время прибытия
                    idxDistrict = c.getInt("idxDistrict" + idx, -1),
                    orderCostRecord = OrderCostRecord.read(c, idx),
                    isCanClientLate = c.getBool("canClientLate" + idx, false),
                    isCanTaxWaitTime = c.getBool("canTaxWaitTime" + idx, false),
                    isCanCancelOrder = c.getBool("canCancelOrder" + idx, false),
                    paymentStatus = c.getInt("paymentStatus" + idx, 0),
                    fiscalUrl = c.getString("fiscalUrl" + idx, ""),
                    timestampCancelOrderEnabled = c.getLong("timestampCancel"+ idx, 0L),
                    timestampShowcancelordertimeUntil = c.getLong("timestampShowcancelordertimeUntil"+idx, 0L)
            )
        }
    }
    
    // Cancelling is possible only while isCanCancelOrder is set. A nonzero
    // timestampShowcancelordertimeUntil also limits it to strictly before that moment, so with a
    // value of 1000, now = 999 gives true and now = 1000 gives false. A value of 0 means no time
    // limit. nowTimestamp must use the same units as the stored timestamp.
    fun isCanCancelOrderWithTime(nowTimestamp: Long): Boolean {
        if (!isCanCancelOrder) return false
        if (timestampShowcancelordertimeUntil != 0L) {
            return timestampShowcancelordertimeUntil > nowTimestamp
        }
        // isCanCancelOrder is always true here, because the false case returned above.
        return isCanCancelOrder
    }
    
    // Every key is the field name plus idx, so several orders can share one MapDataWrapper. Each
    // key must match the one used in read, or the value falls back to its default when read back.
    // targetTime is stored under "predvarEndTime", not under its own name.
    fun write(c: MapDataWrapper, idx: Int) {
        c.putInt("idx" + idx, this.idx) // Индекс
        c.putString("from" + idx, this.from) // Адрес отправки
        c.putString("to" + idx, this.to) // Адрес прибытия
        c.putString("fio" + idx, this.fio) // Имя клиента
        c.putString("comment" + idx, this.comment) // Комментарии
        c.putString("phoneCat" + idx, this.phoneCat) // type client category
        c.putDateTime("endTime" + idx, this.endTime) // Конец заказа
        c.putInt("waiting" + idx, this.waiting) // Ожидание
        c.putInt("distance" + idx, this.distance) // Дистанция
        c.putString("namelogo" + idx, this.nameLogo)
        c.putDateTime("finishOrderTime" + idx, this.finishOrderTime) // Время закрытия заказа
        c.putString("statusComplete" + idx, this.statusComplete) // 0/1
        c.putDouble("latitude" + idx, this.latitude) // latitude
        c.putDouble("longitude" + idx, this.longitude) // longitude
        c.putBool("takenreserve" + idx, this.takenreserve)  // прихнял бронь
        c.putBool("predvar" + idx, this.predvar)  // предварительный заказ
        c.putDateTime("predvarEndTime" + idx, this.targetTime)  // время поставки заказа
        c.putInt("color" + idx, this.color)   // цвет карточки мс(klientInfo)
        c.putString("waitingList" + idx, this.waitingList)   // list of allow waitIntervals
        c.putInt("rating" + idx, this.rating)
        c.putInt("ratingCnt" + idx, this.ratingCnt)
        // The tariff key is idx followed by "1", so idx 2 gives "21". That makes idx 2 and idx 21
        // share the prefix "21", which a caller choosing indices should keep in mind. A null
        // tariff is passed through as it is.
        TaxometrTariff.writeUniversalInternal(c, "$idx" + "1", this.tariff)
        c.putBool("zagorodfrom" + idx, this.zagorodFrom)
        c.putBool("zagorodto" + idx, this.zagorodTo)
        c.putBigDecimal("maxcredit" + idx, this.maxcredit) // Максимальная сумма заказа в кредит
        c.putBigDecimal("maxcredit_percent" + idx, this.maxcredit_percent) // Максимальный процент от заказаов которые можно взять в кредит //(для рсатрофированных машин) %
        c.putBool("isbonustrip" + idx, this.isbonustrip) // попытка брать клиент по бонусам
        c.putInt("paymenttype" + idx, this.paymenttype) // наличные (0), договор (1), карта (2)
        c.putString("phone" + idx, this.phone)
        // The address list is flattened into one string through dumpCoder, which leaves the text
        // unchanged. This must stay symmetric with parseFromStr in read.
        c.putString("adrtolist" + idx, AddressRecord.packToStr(addressList, dumpCoder))
        c.putString("fineinfo" + idx, fineInfo)
        c.putBigDecimal("arrivingTimeMinutes" + idx, arrivingTimeMinutes) // Примерное время прибытия
        c.putInt("idxDistrict" + idx, idxDistrict)
        OrderCostRecord.write(c, idx, orderCostRecord)
        c.putBool("canClientLate" + idx, isCanClientLate)
        c.putBool("canTaxWaitTime" + idx, isCanTaxWaitTime)
        c.putBool("canCancelOrder" + idx, isCanCancelOrder)
        c.putInt("paymentStatus" + idx, paymentStatus)
        c.putString("fiscalUrl" + idx, fiscalUrl)
        c.putLong("timestampCancel" + idx, timestampCancelOrderEnabled)
        c.putLong("timestampShowcancelordertimeUntil"+idx, timestampShowcancelordertimeUntil)
    }
    
    // This coder uses the identity mapping, so encode followed by decode returns the original
    // string.
    private class DumpCoder: AddressRecord.ICoder {
        override fun encode(`in`: String): String {
            return `in`
        }

        override fun decode(`in`: String): String {
            return `in`
        }
    }
}
