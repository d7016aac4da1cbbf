// Stand-in for the taxi dispatch server (not available here): it speaks the app's binary protocol
// on 127.0.0.1 with the project's own packet classes (rhen.taxiandroid.protocol), holds a small data
// set built in code (accounts, drivers, vehicles, districts, stands with their crews, orders,
// pre-orders, one tariff) and computes each answer from the request and its state. The admin
// members at the bottom let a test or the start command push states, offers and messages, drop
// the links, and read what the app sent.
package standin

import rhen.taxiandroid.protocol.*
import rhen.taxiandroid.protocol.PacketClientEventRequest.Companion as Ev
import rhen.taxiandroid.protocol.tariff.TaxometrTariff
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.BufferedInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.*

class DispatchServer(port: Int = 2008, val webBase: String = "http://127.0.0.1:8080") : Closeable {

    class Account(val callSign: Int, val password: String, val vehicles: List<VehicleInfo>, val drivers: List<DriverInfo>,
                  val pins: Map<Int, String>) {
        var shiftOpen = true; var shiftStart = Date(); var blocked = false
        var state = 0; var subState = 0; var message = ""; var sessionKey = ""
        var vehicle: VehicleInfo? = null; var driver: DriverInfo? = null
        var order: Order? = null
        var photoHints = listOf<String>(); var photoDue = false; var delayNote = ""
        var photos = listOf<ByteArray>()
        internal var upload = listOf<ByteArrayOutputStream>(); internal var chunks = IntArray(0)
        internal var photoSizes = listOf<Int>(); internal var uploadError = ""
        var balance = BigDecimal.ZERO; var credit = BigDecimal.ZERO
        var meetForAuto = false; var predvarForAuto = false; var fcmToken = ""
        val finishStands = mutableSetOf<Int>()
        val points = mutableListOf<GPSPointRecord>()
        val history = mutableListOf<MessageRecord>()
        internal val queued = mutableListOf<PacketMessageToClient>()
    }

    class Stand(val idx: Int, val name: String, val district: Int, val color: Int, val lat: Double, val lon: Double) {
        val queue = mutableListOf<Int>()
    }

    class Order(var rec: OrderRecord, val stand: Int) {
        var status = FREE; var driver = 0; var offeredTo = 0
        val declined = mutableSetOf<Int>(); val events = mutableListOf<String>()
        internal var offerTask: ScheduledFuture<*>? = null
    }

    class Trip(val callSign: Int, val info: PacketTripFinishedInfoRequest) { var polls = 0 }

    class Received(val callSign: Int, val packet: Packet)

    companion object {
        const val FREE = 0; const val OFFERED = 1; const val ASSIGNED = 2; const val RESERVED = 3; const val DONE = 4
        private const val HOUR = 3_600_000L
    }

    // Settings sent in packet 98; a test may change them before the app logs in.
    var incompatiblePrograms = ""
    var fiscalModeCash = PacketPrefsCommon.FISCALMODE_ASK
    var fiscalModeCard = PacketPrefsCommon.FISCALMODE_REQ
    var breakingNewsId = -1
    var maxFinishStands = 2
    /** How far the server's clock (sent in 98) runs ahead of this machine's, in ms. */
    @Volatile var clockShift = 0L

    // Times come from Date, not System.currentTimeMillis, which Robolectric replaces with its own clock.
    private val lock = Any()
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }
    val port: Int get() = server.localPort
    private val clients = CopyOnWriteArrayList<Client>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "standin-timer").apply { isDaemon = true } }
    private val log = CopyOnWriteArrayList<Received>()
    val receivedPackets: List<Received> get() = log
    val trips = ConcurrentHashMap<String, Trip>()
    private var messageIdx = 1

    val districts = listOf(District(1, "Центр", true), District(2, "Северный", false))
    val stands = listOf(
        Stand(1, "Вокзал", 1, 0x3366CC, 56.8585, 60.6010), Stand(2, "Центр", 1, 0x33AA33, 56.8380, 60.6050),
        Stand(3, "Рынок", 1, 0, 56.8250, 60.5800), Stand(4, "Больница", 2, 0xCC6633, 56.8800, 60.5900),
        Stand(5, "Аэропорт", 2, 0, 56.7497, 60.8027))
    val tariff = TaxometrTariff(1, "Город", listOf(TariffCond(1, Tarificator(1, "Город", BigDecimal(25), BigDecimal(300),
        BigDecimal(100), BigDecimal(150), BigDecimal.ONE, BigDecimal(5), 120, "Посадка %pos%\n%dv%/км\n%wait%/мин простоя",
        BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 300, BigDecimal(240)), 1, 0.0, 0.0, null, null, 0, 0)),
        baseRound = BigDecimal.ONE, finishRound = BigDecimal.TEN, notCalcWithOutGps = false)
    // The free taximeter's second choice: each «Заезд» (a new route point) adds 50.
    val outOfTown = TaxometrTariff(2, "Загород", listOf(TariffCond(2, Tarificator(2, "Загород", BigDecimal(30), BigDecimal(300),
        BigDecimal(200), BigDecimal(300), BigDecimal.ONE, BigDecimal(5), 120, "", BigDecimal.ONE, BigDecimal(50), BigDecimal.ZERO,
        300, BigDecimal(240)), 1, 0.0, 0.0, null, null, 0, 0)), baseRound = BigDecimal.ONE, finishRound = BigDecimal.TEN, notCalcWithOutGps = false)
    private val templates = arrayOf("Да", "Нет", "Подъезжаю", "Задерживаюсь", "Уточните адрес", "Закройте смену", "Соедините меня с клиентом", "Другое")
    private val accounts = LinkedHashMap<Int, Account>()
    private val orders = LinkedHashMap<Int, Order>()

    init {
        fun one(callSign: Int, idx: Int, car: String, name: String, pin: String? = null) = Account(callSign, "12345",
            listOf(VehicleInfo(idx, car)), listOf(DriverInfo(idx, name, pin != null)), if (pin != null) mapOf(idx to pin) else mapOf())
        listOf(
            one(123, 1, "Лада Веста А123ВС", "Иванов Иван", "1111"),
            Account(124, "12345", listOf(VehicleInfo(2, "Киа Рио В456ОР"), VehicleInfo(3, "Хендай Солярис Е789КХ")),
                listOf(DriverInfo(2, "Петров Пётр", true), DriverInfo(3, "Сидоров Семён", false)), mapOf(2 to "2222")),
            one(125, 4, "Рено Логан К321МН", "Смирнов Сергей").apply { shiftOpen = false },
            one(126, 5, "Шкода Октавия М654ТТ", "Кузнецов Олег").apply {
                state = 2; photoDue = true; delayNote = "Отложить фотоосмотр"
                photoHints = listOf("Спереди", "Сзади", "Слева", "Справа", "Салон") },
            one(127, 6, "Фольксваген Поло Н987УУ", "Попов Андрей").apply {
                state = 5; balance = BigDecimal(-350); credit = BigDecimal(500) },
            one(128, 7, "Лада Гранта О111РР", "Васильев Игорь").apply { blocked = true }
        ).forEach { accounts[it.callSign] = it }
        stands[0].queue += listOf(201, 202); stands[1].queue += 203; stands[3].queue += listOf(204, 205, 206)

        val station = adr("Вокзальная пл., 1", 56.8585, 60.6010); val lenina = adr("ул. Ленина, 25", 56.8386, 60.6055)
        val mira = adr("пр. Мира, 40", 56.8440, 60.6530); val sad = adr("ул. Садовая, 7", 56.8300, 60.6200)
        val push = adr("ул. Пушкина, 10", 56.8370, 60.5990); val airport = adr("Аэропорт, терминал A", 56.7497, 60.8027)
        val market = adr("Рыночная ул., 5", 56.8250, 60.5800); val gag = adr("ул. Гагарина, 12", 56.8480, 60.6700)
        val hosp = adr("ул. Больничная, 2", 56.8800, 60.5900); val north = adr("ул. Северная, 15", 56.8900, 60.6100)
        val now = Date().time
        listOf(
            order(101, 1, 1, 350, true, "Анна", "+79001112233", "Большой багаж", listOf(station, lenina)),
            order(102, 1, 1, 420, false, "Борис", "+79002223344", "", listOf(station, mira, sad)),
            order(103, 2, 1, 900, true, "Виктор", "+79003334455", "Оплата картой", listOf(push, airport), pay = OrderRecord.PAYMENTTYPE_CARD, canCancel = false),
            order(104, 3, 1, 250, false, "Галина", "+79004445566", "Подъезд 2", listOf(market, gag)),
            order(105, 4, 2, 300, false, "Дмитрий", "+79005556677", "", listOf(hosp, station)),
            order(106, 5, 2, 1100, true, "Елена", "+79006667788", "Детское кресло", listOf(airport, lenina)),
            order(201, 2, 1, 1000, true, "Жанна", "+79007778899", "Рейс SU-100", listOf(lenina, airport), target = now + 3 * HOUR),
            order(202, 1, 1, 400, false, "Зиновий", "+79008889900", "", listOf(mira, station), target = now + 5 * HOUR),
            order(203, 4, 2, 350, false, "Ирина", "+79009990011", "", listOf(north, hosp), target = now + 24 * HOUR),
            order(301, 1, 1, 380, true, "Кирилл", "+79001230000", "", listOf(station, gag)),
            order(302, 3, 1, 270, false, "Лидия", "+79001230001", "", listOf(market, push)),
            order(303, 4, 2, 320, false, "Максим", "+79001230002", "", listOf(hosp, north))
        ).forEach { orders[it.rec.idx] = it }
        for ((idx, who, daysAgo) in listOf(Triple(301, 123, 1), Triple(302, 123, 2), Triple(303, 124, 1)))
            orders[idx]!!.apply {
                status = DONE; driver = who
                rec = rec.copy(finishOrderTime = Date(now - daysAgo * 24 * HOUR), statusComplete = "1")
            }
        accounts[123]!!.history += listOf(
            msg(Date(now - 26 * HOUR), "Диспетчер", "Добро пожаловать на смену", MessageRecord.TYPE_SENDER_DISPATHER),
            msg(Date(now - 25 * HOUR), "Водитель 123", "Подъезжаю", MessageRecord.TYPE_SENDER_DRIVER))
        Thread(::acceptLoop, "standin-dispatch").apply { isDaemon = true }.start()
    }

    private fun adr(name: String, lat: Double, lon: Double) = AddressRecord(name, lat, lon, 0)

    private fun order(idx: Int, stand: Int, district: Int, cost: Int, fixed: Boolean, fio: String, phone: String, comment: String,
                      points: List<AddressRecord>, pay: Int = OrderRecord.PAYMENTTYPE_CASH, canCancel: Boolean = true, target: Long = 0) =
        Order(OrderRecord(idx, "", points[0].name, points.drop(1).joinToString(" - ") { it.name }, fio, comment, Date(), 0, 0, "",
            if (target > 0) Date(target) else Date(), "0", points[0].latitude, points[0].longitude, false, target > 0, if (target > 0) Date(target) else Date(), 0,
            "3,5,7,10,15", 4 + idx % 2, 10 + idx % 7, tariff, maxcredit = BigDecimal.ZERO, maxcredit_percent = BigDecimal.ZERO,
            isbonustrip = false, paymenttype = pay, phone = phone, addressList = points.toMutableList(), fineInfo = "",
            arrivingTimeMinutes = BigDecimal.ZERO, idxDistrict = district,
            orderCostRecord = OrderCostRecord(BigDecimal(cost), if (fixed) OrderCostType.FIXED else OrderCostType.APPROXIMATE),
            isCanClientLate = true, isCanTaxWaitTime = true, isCanCancelOrder = canCancel, paymentStatus = 0, fiscalUrl = "",
            timestampCancelOrderEnabled = 0L, timestampShowcancelordertimeUntil = 0L), stand)

    private fun msg(date: Date, title: String, body: String, sender: Int) =
        MessageRecord(messageIdx++, SimpleDateFormat("dd.MM.yyyy HH:mm").format(date), title, body, date, sender)

    // ---- the link ----

    private inner class Client(val socket: Socket) : Thread("standin-client") {
        @Volatile var account: Account? = null
        private val out = DataOutputStream(socket.getOutputStream())

        fun send(p: Packet) = synchronized(out) {
            try { p.writeToStream(out); out.flush() } catch (e: Exception) { close() }
        }

        fun close() { clients.remove(this); runCatching { socket.close() } }

        override fun run() {
            try {
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                while (true) {
                    val p = PacketFabric.readPacket(input)
                    synchronized(lock) { handle(this, p) }
                }
            } catch (e: Exception) {
            } finally { close() }
        }
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (e: Exception) { return }
            if (down) { runCatching { s.close() }; continue }
            Client(s).also { clients += it; it.isDaemon = true; it.start() }
        }
    }

    private fun push(a: Account, p: Packet) = clients.filter { it.account === a }.forEach { it.send(p) }

    private fun online(a: Account) = clients.any { it.account === a }

    /** Sends every logged-in client its view of the stands (packet 61). */
    fun pushStands() = synchronized(lock) { clients.forEach { c -> c.account?.let { c.send(standsFor(it)) } } }

    // ---- answers ----

    private fun handle(c: Client, p: Packet) {
        val a = c.account
        log += Received(a?.callSign ?: 0, p)
        when (p) {
            is PacketEchoRequest -> c.send(PacketEchoResponse())
            is PacketVersionInfoRequest -> c.send(PacketVersionInfoResponse(true, ""))
            is PacketCreateSessionRequest -> c.send(createSession(p))
            is PacketLoginRequest -> login(c, p)
            is PacketClientStateChangedRequest -> c.send(PacketClientStateChangedResponse(true, ""))
            else -> if (a != null) handleDriver(c, a, p)
        }
    }

    private fun createSession(p: PacketCreateSessionRequest): PacketCreateSessionResponse {
        val a = accounts[p.pozyvnoi]?.takeIf { it.password == p.password }
            ?: return PacketCreateSessionResponse(PacketCreateSessionResponse.RETCODE_WRONG_POZ_PSW, "", trackedApps = mutableListOf())
        fun reply(code: Int) = PacketCreateSessionResponse(code, if (code == 1) a.sessionKey else "", a.vehicles.toMutableList(),
            a.drivers.toMutableList(), incompatiblePrograms.split(';').map { it.substringBefore('|') }.filter { it.isNotEmpty() }.toMutableList())
        if (a.blocked) return reply(PacketCreateSessionResponse.RETCODE_OTHER_ERR)
        // Id 0 names the only vehicle or driver when there is one; a driver with a PIN needs it typed.
        val v = a.vehicles.find { it.idx == p.vehicleid } ?: a.vehicles.singleOrNull()?.takeIf { p.vehicleid == 0 }
        val d = a.drivers.find { it.idx == p.driverid } ?: a.drivers.singleOrNull()?.takeIf { p.driverid == 0 }
        if (v == null || d == null || d.isNeedPassword && p.pincode.isEmpty()) return reply(PacketCreateSessionResponse.RETCODE_NEED_AUTH)
        if (d.isNeedPassword && a.pins[d.idx] != p.pincode) return reply(PacketCreateSessionResponse.RETCODE_WRONG_PINCODE)
        a.vehicle = v; a.driver = d; a.sessionKey = UUID.randomUUID().toString()
        return reply(PacketCreateSessionResponse.RETCODE_OK)
    }

    private fun login(c: Client, p: PacketLoginRequest) {
        val a = accounts[p.pozivnoy]?.takeIf { it.sessionKey.isNotEmpty() && it.sessionKey == p.sessionkey }
            ?: return c.send(PacketLoginResponse(false, false, "Сессия не найдена, войдите заново"))
        if (p.protocolVersion != PacketFabric.PROTOCOL_VERSION.toInt())
            return c.send(PacketLoginResponse(false, false, "Версия программы устарела. Обновите программу"))
        if (p.isNeedOpenSmena && !a.shiftOpen) { a.shiftOpen = true; a.shiftStart = Date() }
        c.account = a
        c.send(PacketLoginResponse(!a.shiftOpen, true, if (a.shiftOpen) "Смена открыта" else "Смена закрыта. Открыть смену?"))
        // A closed shift is answered with the question alone (frmOpenSmena); the state follows once it is open.
        c.send(prefsFor(a)); c.send(standsFor(a)); if (a.shiftOpen) c.send(stateOf(a))
        a.queued.forEach(c::send); a.queued.clear()
    }

    private fun prefsFor(a: Account) = PacketPrefsCommon(templates, intervalSendGPS = 30, defaultLogo = "", tariffList = listOf(tariff, outOfTown),
        dateTimeServer = Date(Date().time + clockShift), limDistEnableTax = 300, askRating = true, incompatiblePrgs = incompatiblePrograms,
        maxFinishRayonCnt = maxFinishStands, showFreeOrder_strict = false, isPayByCardEnabled = true, limetaxiPath = webBase,
        freeOrderListShowDistance = true, showCostInOrderList = true, callClientDirect = false, currency = "RUB",
        isMeetOrder = true, isMeetOrderForAuto = a.meetForAuto, isShowDynKoef = true, isShowDynKoefDetail = true,
        isPredvarOrderForAuto = a.predvarForAuto, isShowFeatures = false, isNotRestartTaxometer = false, isShowNearestButton = true,
        logLevel = 1, isDistanceCalcViaRoute = false, fcmSernderId = "standin-sender", availableDistrictsList = districts,
        startTaxWaitType = 1, fiscalModeCash = fiscalModeCash, fiscalModeCard = fiscalModeCard, fiscalModeCardDirect = 0,
        isShowClientLate = true, taxometerRemoveAfterNSec = 0, breakingnewsid = breakingNewsId, timeZoneOffset = 3)

    private fun free() = orders.values.filter { it.status == FREE && !it.rec.predvar }

    private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(h))
    }

    /** Metres from the driver's last GPS point to the pickup, or null without a point. */
    private fun distance(a: Account, o: Order) = a.points.lastOrNull()?.let { meters(it.latitude, it.longitude, o.rec.latitude, o.rec.longitude) }

    private fun Order.forDriver(a: Account) = rec.copy(distance = distance(a, this)?.roundToInt() ?: 0,
        takenreserve = status == RESERVED && driver == a.callSign)

    private fun standsFor(a: Account): PacketStoyanFullResponse {
        val free = free()
        val cells = districts.map { d -> StoyanRecord(-1, "Свободные", 0, free.count { it.rec.idxDistrict == d.idx }, 0, false, d.idx) } +
            stands.map { s -> StoyanRecord(s.idx, s.name, s.queue.size, free.count { it.stand == s.idx }, s.color, s.idx in a.finishStands, s.district) }
        val mine = stands.find { a.callSign in it.queue }
        return PacketStoyanFullResponse(cells.toMutableList(), mine != null, mine?.idx ?: -1, mine?.queue?.indexOf(a.callSign)?.plus(1) ?: -1,
            districts.map { d -> PredvarOrderCountRecord(d.idx, orders.values.count { it.rec.predvar && it.status == FREE && it.rec.idxDistrict == d.idx }) }.toMutableList(),
            districts.map { d -> FreeNearstOrderDistanceRecord(d.idx, free.filter { it.rec.idxDistrict == d.idx }.mapNotNull { distance(a, it) }.minOrNull()) }.toMutableList(), 0)
    }

    private fun stateMessage(a: Account, state: Int) = a.message.ifEmpty {
        when (state) {
            1 -> "Смена закрыта"; 2 -> "Необходимо пройти фотоосмотр"; 3 -> "Работа заблокирована диспетчером"
            4 -> "Фотографии на проверке"; 5 -> "Недостаточно средств. Баланс: ${a.balance} RUB"; 11 -> "Заказ снят"
            15, 151 -> "Бронь предварительного заказа снята"; 17 -> "Подтвердите номер телефона"; else -> ""
        }
    }

    private fun stateOf(a: Account, state: Int = if (a.shiftOpen) a.state else 1, order: OrderRecord? = a.order?.forDriver(a)) =
        PacketClientStateChangedRequest(state, if (a.photoDue) a.photoHints.size else 0, stateMessage(a, state),
            orders.values.any { it.status == RESERVED && it.driver == a.callSign }, 1.2, 1,
            if (a.photoDue) a.delayNote else "", order ?: OrderRecord.NullOrderRecord,
            if (a.shiftOpen) ShiftPeriod(a.shiftStart, Date(a.shiftStart.time + 12 * HOUR)) else null)

    private fun setState(a: Account, state: Int) { a.state = state; a.message = ""; push(a, stateOf(a)) }

    private fun leaveStands(a: Account) = stands.forEach { it.queue.remove(a.callSign) }

    private fun assign(a: Account, o: Order, wait: Int) {
        o.offerTask?.cancel(false)
        val now = Date().time
        o.status = ASSIGNED; o.driver = a.callSign; o.offeredTo = 0
        // finishOrderTime + waiting is when the car is due: the promised minutes from now, or a pre-order's time.
        o.rec = o.rec.copy(waiting = wait, finishOrderTime = if (o.rec.predvar) o.rec.finishOrderTime else Date(now),
            timestampCancelOrderEnabled = now, timestampShowcancelordertimeUntil = now + HOUR / 4)
        a.order = o; a.subState = 0; leaveStands(a)
        setState(a, PacketClientStateChangedRequest.CLIENT_STATE_ORDER)
        pushStands()
    }

    private fun release(o: Order) { o.offerTask?.cancel(false); o.status = FREE; o.declined += o.driver; o.driver = 0; o.offeredTo = 0 }

    /** The order goes back to the free ones; the driver sees state 11 with it and is free again. */
    private fun cancel(a: Account, o: Order) {
        release(o); a.order = null; a.state = 0
        push(a, stateOf(a, PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CANCEL, o.rec))
        pushStands()
    }

    private fun offer(o: Order, a: Account, timeOut: Int) {
        o.status = OFFERED; o.offeredTo = a.callSign
        push(a, PacketPredlagRequest(o.forDriver(a), o.rec.comment, timeOut,
            if (o.rec.predvar) PacketPredlagRequest.ACTION_PREDVARPREDLAG else PacketPredlagRequest.ACTION_PREDLAG))
        o.offerTask?.cancel(false)
        o.offerTask = timer.schedule(Runnable { synchronized(lock) { if (o.status == OFFERED && o.offeredTo == a.callSign) declined(o, a) } },
            timeOut + 5L, TimeUnit.SECONDS) // the app's own countdown answers first
    }

    /** A refused or timed-out offer goes to the next free crew on the order's stand, else back to the free orders. */
    private fun declined(o: Order, a: Account) {
        o.offerTask?.cancel(false); o.declined += a.callSign; o.status = FREE; o.offeredTo = 0
        stands.find { it.idx == o.stand }?.queue?.mapNotNull { accounts[it] }
            ?.firstOrNull { it.callSign !in o.declined && it.order == null && it.state == 0 && online(it) }?.let { offer(o, it, 30) }
        pushStands()
    }

    private fun startPredvar(a: Account, o: Order) {
        push(a, stateOf(a, PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_OK, o.forDriver(a)))
        assign(a, o, 0)
    }

    private fun clientEvent(a: Account, p: PacketClientEventRequest) {
        val o = orders[p.orderid]; val e = p.event
        o?.events?.add(e)
        when {
            e == Ev.DO_EXIT -> { leaveStands(a); pushStands() }
            e == Ev.DO_CHECKBLOCK || e == Ev.DO_ORDERRESTORE -> push(a, stateOf(a))
            e.startsWith("do_Predvar") -> if (o != null && o.status == RESERVED && o.driver == a.callSign) {
                if (!e.startsWith(Ev.DO_PREDVARCANCEL)) startPredvar(a, o) else {
                    release(o); a.state = 0
                    push(a, stateOf(a, if (e.endsWith("Tax")) 151 else 15, o.forDriver(a)))
                    pushStands()
                }
            }
            o == null || o !== a.order -> {}
            e == Ev.DO_ORDERCANCEL -> cancel(a, o)
            e == Ev.EVENT_ARRIVED -> {
                // The tariff's free waiting runs from the arrival; the order comes back with it.
                a.subState = 7
                o.rec = o.rec.copy(finishOrderTime = Date(), waiting = tariff.tariffcondList[0].tarificator.timeFreeWaiting / 60)
                push(a, stateOf(a))
            }
            else -> a.subState = when (e) {
                Ev.DO_ORDERCONFIRM -> 6; Ev.EVENT_TAXSTART, Ev.EVENT_TAXSTARTWAIT -> 8; Ev.EVENT_TAXSTOP -> 9
                else -> a.subState
            }
        }
    }

    private fun handleDriver(c: Client, a: Account, p: Packet) {
        when (p) {
            is PacketEkipCheckOnStoyanRequest -> {
                val s = stands.find { it.idx == p.stoyanId }
                c.send(when {
                    s == null -> PacketEkipCheckOnStoyanResponse(false, "Стоянка не найдена")
                    !p.isCheck && a.callSign !in s.queue -> PacketEkipCheckOnStoyanResponse(false, "Вы не стоите на стоянке ${s.name}")
                    !p.isCheck -> { s.queue.remove(a.callSign); PacketEkipCheckOnStoyanResponse(true, "Вы снялись со стоянки ${s.name}") }
                    a.order != null || a.state != 0 || !a.shiftOpen -> PacketEkipCheckOnStoyanResponse(false, "Сейчас встать на стоянку нельзя")
                    else -> {
                        if (a.callSign !in s.queue) { leaveStands(a); s.queue += a.callSign }
                        PacketEkipCheckOnStoyanResponse(true, "Вы на стоянке ${s.name}, очередь ${s.queue.indexOf(a.callSign) + 1}")
                    }
                })
                pushStands()
            }
            is PacketEkipCheckOnStoyanFinishRequest -> {
                c.send(when {
                    stands.none { it.idx == p.stoyanId } -> PacketEkipCheckOnStoyanResponse(false, "Стоянка не найдена")
                    !p.isCheck -> { a.finishStands -= p.stoyanId; PacketEkipCheckOnStoyanResponse(true, "Район окончания снят") }
                    a.finishStands.size >= maxFinishStands && p.stoyanId !in a.finishStands ->
                        PacketEkipCheckOnStoyanResponse(false, "Не более $maxFinishStands районов окончания")
                    else -> { a.finishStands += p.stoyanId; PacketEkipCheckOnStoyanResponse(true, "Район окончания задан") }
                })
                pushStands()
            }
            is PacketEkipListOnStoyanRequest ->
                c.send(PacketEkipListOnStoyanResponse(stands.find { it.idx == p.stoyanId }?.queue?.toMutableList() ?: mutableListOf()))
            is PacketListFreeOrdersRequest ->
                c.send(PacketListFreeOrdersResponse(free().filter { p.stoyanId == -1 || it.stand == p.stoyanId }.map { it.forDriver(a) }))
            is PacketListFreeNearestOrdersRequest -> {
                val s = stands.find { it.idx == p.stoyanId }
                c.send(PacketListFreeOrdersResponse(free().map { it.forDriver(a) }
                    .sortedBy { if (s != null) meters(s.lat, s.lon, it.latitude, it.longitude) else it.distance.toDouble() }))
            }
            is PacketTakeFreeOrderRequest -> {
                val o = orders[p.orderIdx]
                when {
                    o == null || o.status != FREE || o.rec.predvar -> c.send(PacketTakeFreeOrderResponse(false, "Заказ уже взят"))
                    a.order != null || a.state != 0 -> c.send(PacketTakeFreeOrderResponse(false, "Сначала завершите текущий заказ"))
                    else -> { c.send(PacketTakeFreeOrderResponse(true, "")); assign(a, o, p.waitTime.toInt()) }
                }
            }
            is PacketPredlagResponse -> {
                val o = orders[p.orderIdx]
                if (o == null || o.status != OFFERED || o.offeredTo != a.callSign)
                    return c.send(PacketPredlagResponseAcc(false, "Предложение уже неактуально"))
                c.send(PacketPredlagResponseAcc(true, ""))
                when {
                    !p.isAccepted -> declined(o, a)
                    o.rec.predvar -> { o.offerTask?.cancel(false); o.status = RESERVED; o.driver = a.callSign; pushStands() }
                    else -> assign(a, o, p.waitTime.toInt())
                }
            }
            is PacketListReservationOrderRequest -> c.send(PacketListReservationOrderResponse(orders.values
                .filter { it.rec.predvar && (it.status == FREE || it.status == RESERVED && it.driver == a.callSign) }.map { it.forDriver(a) }))
            is PacketTakeReservOrderRequest -> {
                val o = orders[p.orderIdx]
                if (o == null || !o.rec.predvar || o.status != FREE) c.send(PacketTakeReservOrderResponse(false, "Заказ уже забронирован"))
                else { o.status = RESERVED; o.driver = a.callSign; c.send(PacketTakeReservOrderResponse(true, "Заказ забронирован")); pushStands() }
            }
            is PacketReservOrderCanselRequest -> {
                val o = orders[p.orderIdx]
                if (o == null || o.status != RESERVED || o.driver != a.callSign) c.send(PacketReservOrderCanselResponse(false, "Это не ваша бронь"))
                else { release(o); c.send(PacketReservOrderCanselResponse(true, "Бронь снята")); pushStands() }
            }
            is PacketConfirmReservOrderRequest -> {
                val o = orders[p.orderIdx]?.takeIf { it.status == RESERVED && it.driver == a.callSign }
                c.send(PacketConfirmReservOrderResponse(o != null, if (o != null) "" else "Бронь не найдена"))
                o?.let { startPredvar(a, it) }
            }
            is PacketClientEventRequest -> clientEvent(a, p)
            is PacketCancelOrderRequest -> {
                val o = a.order?.takeIf { it.rec.idx == p.orderId }
                when {
                    o == null -> c.send(PacketCancelOrderResponse(false, "Заказ не найден"))
                    !o.rec.isCanCancelOrderWithTime(Date().time) -> c.send(PacketCancelOrderResponse(false, "Снять этот заказ нельзя"))
                    else -> { c.send(PacketCancelOrderResponse(true, "Заказ снят")); cancel(a, o) }
                }
            }
            is PacketLateRequest -> {
                val o = a.order?.takeIf { it.rec.idx == p.orderId }
                c.send(if (o?.rec?.isCanClientLate == true) PacketLateResponse(true, "Клиенту напомнили, что машина ждёт")
                    else PacketLateResponse(false, "Для этого заказа недоступно"))
            }
            is PacketTripFinishedInfoRequest -> {
                if (p.uuid.isEmpty()) return c.send(PacketTripFinishedInfoResponse(false, "Нет идентификатора поездки"))
                val first = trips.putIfAbsent(p.uuid, Trip(a.callSign, p)) == null
                c.send(PacketTripFinishedInfoResponse(true, ""))
                val o = orders[p.orderId]
                if (first && o != null && o === a.order) {
                    o.status = DONE
                    o.rec = o.rec.copy(finishOrderTime = p.endTime, statusComplete = "1",
                        orderCostRecord = OrderCostRecord(p.cost.toBigDecimalOrNull() ?: o.rec.orderCostRecord.cost, OrderCostType.FIXED))
                    // The app finishes the order itself after the receipt and the rating; the state is not pushed.
                    a.order = null; a.subState = 0; a.state = 0
                }
            }
            is PacketFiscalCheckRequest -> {
                val t = trips[p.uuid]
                if (t != null && p.isRecreate) t.polls = 0
                c.send(when {
                    t == null -> PacketFiscalCheckResponse(PacketFiscalCheckResponse.FISCAL_STATUS_ERROR, "")
                    t.polls++ == 0 -> PacketFiscalCheckResponse(PacketFiscalCheckResponse.FISCAL_STATUS_INPROGRESS, "")
                    else -> PacketFiscalCheckResponse(PacketFiscalCheckResponse.FISCAL_STATUS_SUCCESS, "$webBase/check/${p.uuid}")
                })
            }
            is PacketRatingRequest -> c.send(if (p.rating in 1..5) PacketRatingResponse(true, "Спасибо за оценку")
                else PacketRatingResponse(false, "Оценка от 1 до 5"))
            is PacketMessageToServer -> {
                val alarm = p.pozivnoy == -2
                a.history += msg(Date(), if (alarm) "ТРЕВОГА" else "Водитель ${a.callSign}", p.message, MessageRecord.TYPE_SENDER_DRIVER)
                if (!p.isForDisp && p.pozivnoy > 0) accounts[p.pozivnoy]?.let { deliver(it, "Сообщение от ${a.callSign}", p.message) }
            }
            is PacketListHistoryMessageRequest -> c.send(PacketListHistoryMessageResponse(a.history.sortedBy { it.date }))
            is PacketListHistoryOrderRequest -> c.send(PacketListHistoryOrderResponse(orders.values
                .filter { it.status == DONE && it.driver == a.callSign }.sortedByDescending { it.rec.finishOrderTime }.map { it.rec }))
            is PacketClientStateAddInfoPhotoOsmotrRequest -> c.send(PacketClientStateAddInfoPhotoOsmotrResponse(
                a.photoHints.map { PhotoRecord(it, null, "") }.toMutableList(), a.photoDue,
                if (a.photoDue) "Пройдите фотоосмотр: ${a.photoHints.size} фото (${a.photoHints.joinToString()})" else "Фотоосмотр не требуется"))
            is PacketFirstOsmotrRequest -> {
                val ok = a.photoDue && p.lenPhotoList.size == a.photoHints.size && p.lenPhotoList.all { it > 0 }
                a.photoSizes = p.lenPhotoList; a.upload = p.lenPhotoList.map { ByteArrayOutputStream() }
                a.chunks = IntArray(p.lenPhotoList.size); a.uploadError = if (ok) "" else "Фотоосмотр не ожидается"
                c.send(PacketFirstOsmotrResponse(ok, if (ok) "" else "Нужно ${a.photoHints.size} фото"))
            }
            is PacketRegularOsmotrWithNumPhotoRequest -> {
                val buf = a.upload.getOrNull(p.numPhoto)
                if (buf == null || p.numberPacket != a.chunks[p.numPhoto] + 1)
                    a.uploadError = "Фото ${p.numPhoto + 1}: пакет ${p.numberPacket} не по порядку"
                else { buf.write(Base64.getMimeDecoder().decode(p.bufferBase64)); a.chunks[p.numPhoto]++ }
            }
            is PacketFinishOsmotrRequest -> {
                val got = a.upload.map { it.toByteArray() }
                val error = when {
                    a.uploadError.isNotEmpty() -> a.uploadError
                    got.isEmpty() -> "Размеры фото не получены"
                    got.map { it.size } != a.photoSizes -> "Размер фото не совпадает с объявленным"
                    got.sumOf { it.size } != p.lenPhoto -> "Общий размер фото не совпадает"
                    else -> ""
                }
                a.upload = listOf(); a.uploadError = "Размеры фото не получены"
                c.send(PacketFinishOsmotrResponse(error.isEmpty(), error.ifEmpty { "Фотоосмотр принят" }))
                if (error.isEmpty()) { a.photos = got; a.photoDue = false; setState(a, if (a.state == 2) 0 else a.state) }
            }
            is PacketTakeDelayPhotoosmotrRequest -> {
                if (p.isFlagvalue && a.photoDue && a.delayNote.isNotEmpty()) {
                    a.delayNote = ""
                    c.send(PacketTakeDelayPhotoosmotrResponse(true, "Фотоосмотр отложен на сутки"))
                    setState(a, if (a.state == 2) 0 else a.state)
                } else c.send(PacketTakeDelayPhotoosmotrResponse(false, "Отложить фотоосмотр нельзя"))
            }
            is PacketClientStateAddInfoCreditRequest -> {
                val can = a.balance.signum() < 0 && a.credit.signum() > 0
                c.send(PacketClientStateAddInfoCreditResponse(can, if (can) "Баланс: ${a.balance} RUB.\nОбещанный платёж ${a.credit} RUB на 3 дня."
                    else "Обещанный платёж недоступен"))
            }
            is PacketCreditRequest -> {
                if (a.balance.signum() < 0 && a.credit.signum() > 0) {
                    a.balance += a.credit
                    c.send(PacketCreditResponse(true, "Зачислен обещанный платёж ${a.credit} RUB. Баланс: ${a.balance} RUB"))
                    a.credit = BigDecimal.ZERO
                    // The block is lifted once the payment has gone through, a few seconds on: the driver reads the answer first.
                    timer.schedule(Runnable { synchronized(lock) { setState(a, if (a.state == 5) 0 else a.state) } }, 5, TimeUnit.SECONDS)
                } else c.send(PacketCreditResponse(false, "Обещанный платёж недоступен"))
            }
            is PacketListGPSPointRequest -> { a.points += p.gpsPoints; c.send(PacketListGPSPointResponse()) }
            is PacketChangeFlagForAuto ->
                if (p.flagtype == PacketChangeFlagForAuto.FLAGTYPE_MEETORDER) a.meetForAuto = p.isFlagvalue else a.predvarForAuto = p.isFlagvalue
            is PacketFCMTokenRequest -> a.fcmToken = p.token
            else -> {} // 13, 92, 117: kept in receivedPackets only
        }
    }

    private fun deliver(a: Account, caption: String, text: String, type: Byte = PacketMessageToClient.MESSAGE_INFO) {
        a.history += msg(Date(), caption, text, MessageRecord.TYPE_SENDER_DISPATHER)
        val p = PacketMessageToClient(type, text, caption)
        if (online(a)) push(a, p) else a.queued += p
    }

    // ---- admin members for tests and the start command ----

    fun account(callSign: Int): Account? = accounts[callSign]

    fun order(idx: Int): Order? = orders[idx]

    inline fun <reified T : Packet> received(callSign: Int? = null): List<T> =
        receivedPackets.filter { callSign == null || it.callSign == callSign }.mapNotNull { it.packet as? T }

    /** Sets the driver's state (1 closes the shift; with orderIdx the order becomes the driver's) and pushes it. */
    fun pushState(callSign: Int, state: Int, message: String = "", orderIdx: Int? = null): Boolean = synchronized(lock) {
        val a = accounts[callSign] ?: return false
        orderIdx?.let { orders[it] }?.let { it.status = ASSIGNED; it.driver = callSign; a.order = it }
        if (state == 0 && orderIdx == null) a.order?.let { release(it); a.order = null }
        if (state == 1) a.shiftOpen = false else a.state = state
        a.message = message
        push(a, stateOf(a))
        true
    }

    /** The dispatcher edits an order; the driver on it gets the new record (push 75). */
    fun editOrder(orderIdx: Int, edit: (OrderRecord) -> OrderRecord): Boolean = synchronized(lock) {
        val o = orders[orderIdx] ?: return false
        o.rec = edit(o.rec)
        accounts.values.find { it.order === o }?.let { push(it, PacketOrderInfo(o.forDriver(it))) }
        true
    }

    /** Offers the free order to the driver (push 22); the answer or the time-out moves it on. */
    fun offerOrder(callSign: Int, orderIdx: Int, timeOutSec: Int = 30): Boolean = synchronized(lock) {
        val a = accounts[callSign]; val o = orders[orderIdx]
        if (a == null || o == null || o.status != FREE) return false
        offer(o, a, timeOutSec); true
    }

    /** Asks the driver to confirm the pre-order booked by them (state 13, or 131 with the taximeter on). */
    fun askPredvar(callSign: Int, orderIdx: Int, tax: Boolean = false): Boolean = synchronized(lock) {
        val a = accounts[callSign]; val o = orders[orderIdx]
        if (a == null || o == null || o.status != RESERVED || o.driver != callSign) return false
        a.state = if (tax) 131 else 13; a.message = ""
        push(a, stateOf(a, order = o.forDriver(a))); true
    }

    /** A dispatcher's message (push 10), kept in the history; queued until the next login when offline. */
    fun pushMessage(callSign: Int, caption: String, text: String, type: Byte = PacketMessageToClient.MESSAGE_INFO): Boolean =
        synchronized(lock) { accounts[callSign]?.let { deliver(it, caption, text, type) } != null }

    /** Closes every client's socket; the server keeps listening, so the app can reconnect. */
    fun dropClients() = clients.forEach { it.close() }

    /** While down the server is unreachable: the links are dropped and each new one is closed at once. */
    @Volatile var down = false
        set(value) { field = value; if (value) dropClients() }

    val clientCount: Int get() = clients.size

    override fun close() { runCatching { server.close() }; dropClients(); timer.shutdownNow() }
}

/** Starts both stand-ins: args are the dispatch port and the web port (2008 and 8080 by default). */
fun main(args: Array<String>) {
    val webPort = args.getOrNull(1)?.toInt() ?: 8080
    val dispatch = DispatchServer(args.getOrNull(0)?.toInt() ?: 2008, "http://127.0.0.1:$webPort")
    WebStandIn(webPort, dispatch)
    println("Stand-ins: dispatch server on 127.0.0.1:${dispatch.port}, web on 127.0.0.1:$webPort")
    Thread.sleep(Long.MAX_VALUE)
}
