package rhen.taxiandroid.gps.data.triplog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Unknown JSON fields are skipped on read, so a payload with extra fields still maps onto this
 * class. Fields marked var are the ones changed after the object is built; cost is a BigDecimal so
 * money stays exact decimal, while distances stay Double. Serializable lets the whole record be
 * passed or stored as Java-serialized data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CalcTripMInfo(
        val orderId: Int, // id заказа
        val cost: BigDecimal, // Расчетная цена (стоиость) поездки
        val dist: Double,    // Рассчетное растояние пути поездки
        val distKoef: Double,  // Рассчетное растояние пути поездки для расчета коэфа
        val allDist: Double,   // Рассчетное растояние пути всей поездки (пробег, заказ пассадира)
        val allDistKoef: Double,   // Рассчетное растояние пути всей поездки (пробег, заказ пассадира) для расчета коэфа
        val idlePeriodMS: Long,  // Рассчетное время с момента включения таксометера (плюс простои) в поездке
        val timeTrip: Long,    // Рассчетное время пути поездки (заказ пассажира)
        val idxTarificator: Int,  // Рассчетный индекс тарификатора
        val startTime: Date,  // Рассчетное время началастарта поездки
        var endTime: Date,   // Рассчетное время окончания поездки
        var freeStand: Long, // Рассчетное время простоев перед поездкой (мс)
        val idTariffCond: Int,
        val groupcost: Int,
        var routenum: Int, // номер маршрута интервала
        var timemove: Long, //Время с момента поступления машины под погрузку
        var waitPeriodMS: Long // Рассчетное время периода нахождения в ожидании клиента (мс)
) : Serializable
