// Stand-in for the dispatch service's web side (not available here), on 127.0.0.1: the licence page
// that frmLicenseInfo shows, the driver registration service (register/*), the update list and the
// files it names (UpdateChecker, FileDownloader, SoundPlayer's sounds), the personal-account pages
// that frmNews opens, the remote log upload (RemoteLogAppender) and the fiscal receipt page. It keeps
// everything it received readable by tests.
package standin

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterScreen
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.register.spec.*
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

class WebStandIn(port: Int = 8080, private val dispatch: DispatchServer? = null) : Closeable {

    class LogUpload(val androidId: String?, val callSign: String?, val firstTime: String?, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val port: Int get() = server.address.port
    private val mapper = ObjectMapper().registerKotlinModule()

    /** First line of taxiandroid.ver; the app offers an update when its version does not start with it. */
    @Volatile var version = "5.0.50"
    /** Files under /taxiandroid/ by their names in the update list. */
    val files = ConcurrentHashMap<String, ByteArray>()
    val requests = CopyOnWriteArrayList<String>()
    val logUploads = CopyOnWriteArrayList<LogUpload>()
    val registrations = ConcurrentHashMap<String, RegisterData>()
    val statuses = ConcurrentHashMap<String, RegisterStatus>()

    val description = RegisterInterfaceDescription(listOf(
        RegisterScreen(listOf(
            Label("title1", "Шаг 1. Водитель", bold = true, textColor = "#1565C0", textSize = 18f),
            LabelHtml("note1", "Поля со <b>звёздочкой</b> обязательны, <a href=\"http://127.0.0.1:$port/license\">условия работы</a>"),
            Input("fio", "ФИО*", "Иванов Иван Иванович", required = true),
            InputPhoneNumber("phone", required = true),
            InputEmail("email"),
            InputPassport("passport", required = true),
            LoadImage("passport_photo", "Фото паспорта*", required = true))),
        RegisterScreen(listOf(
            Label("title2", "Шаг 2. Автомобиль", bold = true, textColor = "#1565C0", textSize = 18f),
            Select("brand", listOf(SelectValue("1", "Лада"), SelectValue("2", "Киа"), SelectValue("3", "Хендай")), "Марка*", "Выберите марку"),
            InputVehicleNum("plate", required = true),
            InputVehicleVin("vin"),
            InputNumber("year", "Год выпуска*", "2015", required = true),
            InputNumber("engine", "Объём двигателя, л", "1.6", scale = 1),
            LoadImage("car_photo", "Фото автомобиля"))),
        RegisterScreen(listOf(
            Check("child_seat", "Есть детское кресло"),
            CheckAgree("agree", "Согласен с условиями работы")))))

    init {
        putFile("sounds/beep.wav", tone(880)); putFile("sounds/accept.wav", tone(660))
        putFile("sounds/free.wav", tone(440)); putFile("sounds/freepredvar.wav", tone(520))
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString()) } finally { ex.close() }
        }
        server.start()
    }

    /** Adds or changes a file; the update list then lists its new size and MD5. */
    fun putFile(name: String, bytes: ByteArray) { files[name] = bytes }

    /** Sets the status that getstatus reports for a request, as the service's staff would. */
    fun setStatus(requestId: String, code: Int, errors: List<RegisterError> = listOf()) {
        statuses[requestId] = RegisterStatus(code, Date().time, errors)
    }

    /** A short 8-bit mono WAV tone, so that the sound files are real and tell apart. */
    private fun tone(hz: Int): ByteArray {
        val n = 1600
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        for (i in 0 until n) b.put((128 + 100 * sin(2 * PI * hz * i / 8000)).toInt().toByte())
        return b.array()
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun send(ex: HttpExchange, code: Int, type: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (type.startsWith("text") || type.endsWith("json")) "$type; charset=utf-8" else type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun page(ex: HttpExchange, code: Int, title: String, body: String) =
        send(ex, code, "text/html", "<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>")

    private fun isBase64(s: String) = try { Base64.getDecoder().decode(s.filterNot { it.isWhitespace() }); true } catch (e: IllegalArgumentException) { false }

    private fun handle(ex: HttpExchange) {
        val uri = ex.requestURI; val path = uri.path; val post = ex.requestMethod == "POST"
        val body = ex.requestBody.readBytes()
        requests += "${ex.requestMethod} $uri"
        when {
            path == "/license" -> page(ex, 200, "Лицензионное соглашение",
                "<p>Программа предоставляется водителю для работы с диспетчерской службой.</p>" +
                "<p>Водитель отвечает за достоверность переданных данных и соблюдение правил дорожного движения.</p>" +
                "<p>Нажимая «Принять», вы соглашаетесь с условиями; «Отклонить» закрывает программу.</p>")
            path == "/register/getinterfacedescr" -> send(ex, 200, "application/json", mapper.writeValueAsString(description))
            path == "/register/senddata" && post -> {
                val data = try { mapper.readValue(body, RegisterData::class.java) } catch (e: Exception) {
                    return send(ex, 400, "text/plain", "bad request: ${e.message}")
                }
                val photos = description.screens.flatMap { it.views }.filterIsInstance<LoadImage>().map { it.id }
                val errors = description.checkValid(data) + data.elements.filter {
                    it.id in photos && (it.data as? String)?.let { s -> s.isNotEmpty() && !isBase64(s) } == true
                }.map { RegisterError(it.id, "Фото не в формате base64") }
                registrations[data.requestId] = data
                // The form is taken for review (code 1); the review's outcome, a partial rejection
                // naming each invalid field, is what getstatus reports.
                setStatus(data.requestId, if (errors.isEmpty()) RegisterStatus.STATUS_CODE_IN_PROCESS else RegisterStatus.STATUS_CODE_NEED_CORRECTION, errors)
                send(ex, 200, "application/json", mapper.writeValueAsString(
                    RegisterStatus(RegisterStatus.STATUS_CODE_IN_PROCESS, statuses[data.requestId]!!.date, listOf())))
            }
            path == "/register/getstatus" -> {
                val id = uri.query?.split('&')?.firstOrNull { it.startsWith("requestid=") }?.substringAfter('=')
                val status = id?.let { statuses[it] } ?: return send(ex, 404, "text/plain", "unknown request")
                send(ex, 200, "application/json", mapper.writeValueAsString(status))
            }
            path == "/taxiandroid/taxiandroid.ver" -> send(ex, 200, "text/plain",
                "$version\n" + files.entries.sortedBy { it.key }.joinToString("") { "${it.key} ${md5(it.value)} ${it.value.size}\n" })
            path.startsWith("/taxiandroid/") -> files[path.removePrefix("/taxiandroid/")]
                ?.let { send(ex, 200, "application/octet-stream", it) } ?: send(ex, 404, "text/plain", "not found")
            path == "/autocabinet/uploadlog" && post -> {
                val h = ex.requestHeaders
                logUploads += LogUpload(h.getFirst("L-Id"), h.getFirst("L-Pozyvnoi"), h.getFirst("L-FMDate"), String(body, Charsets.UTF_8))
                send(ex, 200, "text/plain", "OK")
            }
            path.startsWith("/autocabinet/") -> page(ex, 200, "Личный кабинет",
                "<p>Страница: ${esc(path)}</p><p>Параметры: ${esc(uri.query ?: "")}</p>")
            path.startsWith("/check/") -> {
                val trip = dispatch?.trips?.get(path.removePrefix("/check/"))
                    ?: return page(ex, 404, "Чек не найден", "<p>${esc(path)}</p>")
                val t = trip.info
                page(ex, 200, "Кассовый чек", "<p>Заказ ${t.orderId}, позывной ${trip.callSign}</p><p>Тариф: ${esc(t.tariffName)}</p>" +
                    "<p>Расстояние: ${esc(t.distance)}</p><p>Итого: ${esc(t.cost)} RUB</p><p>${t.startTime} — ${t.endTime}</p>")
            }
            else -> send(ex, 404, "text/plain", "not found")
        }
    }

    override fun close() = server.stop(0)
}
