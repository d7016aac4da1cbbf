/*
 * Sends app events to the YandexMetrica library, both under the main API key and, when a client
 * key is configured, through a second reporter. The companion's initialize activates the library
 * and sets the shared enabled flag, so report calls have no effect until it has run.
 * updateUserProfile tags both destinations with one id per account and device. Each instance
 * method maps one user action to a fixed event name and goes through reportEvent or
 * reportEventWithParams, which send nothing while enabled is false.
 */
package rhen.taxiandroid.system

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.yandex.metrica.IReporter
import com.yandex.metrica.ReporterConfig
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.frmTemp
import rhen.taxiandroid.ngui.frmToMainForm

class MetricaTracker(val context: Context) {
    /**
     * This is read from resources. An empty value means no client reporter is created and events
     * go only under the main key.
     */
    private val clientKey = context.getString(R.string.yandex_metrica_client_key)
    private val reporter: IReporter?

    init {
        // When the reporter is null, the ?. calls below skip the second destination.
        reporter = if (clientKey.isNotEmpty()) {
            YandexMetrica.getReporter(context, clientKey)
        } else {
            null
        }
    }

    companion object MetricaCompanion {
        /**
         * Returns early when analytics is off, for account 0, or when the id equals the one last
         * set, so repeated calls for the same account do nothing. Otherwise the id is the account
         * number joined to the build fingerprint, so account 42 gives "42_" followed by the
         * fingerprint, and it is set on the library and on the client reporter.
         */
        fun updateUserProfile(context: Context, accountId: Int) {
            if (!enabled || accountId == 0) {
                return
            }

            val newUserProfileId = accountId.toString() + "_" + Build.FINGERPRINT
            if (newUserProfileId == userProfileId) {
                return
            }

            userProfileId = newUserProfileId
            YandexMetrica.setUserProfileID(newUserProfileId)

            var clientReporter: IReporter? = null

            var clientKey = context.getString(R.string.yandex_metrica_client_key)
            if (clientKey.isNotEmpty()) {
                clientReporter = YandexMetrica.getReporter(context, clientKey)
            }

            if (clientReporter != null) clientReporter.setUserProfileID(newUserProfileId)
        }

        /**
         * enabled becomes true only when the main key is non-empty, and location tracking is
         * switched off. The client key is activated independently of the main key, but its events
         * still depend on enabled.
         */
        fun initialize(application: Application) {
            val apiKey = application.getString(R.string.yandex_metrica_key)
            if (!TextUtils.isEmpty(apiKey)) {
                val config: YandexMetricaConfig = YandexMetricaConfig.newConfigBuilder(apiKey)
                        .withLocationTracking(false)
                        .build();

                YandexMetrica.activate(application, config);
                YandexMetrica.enableActivityAutoTracking(application);

                enabled = true
            }

            val clientApiKey = application.getString(R.string.yandex_metrica_client_key)
            if (clientApiKey.length > 0) {
                val configClient: ReporterConfig = ReporterConfig.newConfigBuilder(clientApiKey).build()
                YandexMetrica.activateReporter(application, configClient)
            }
        }

        /**
         * These event names and parameter keys are passed to the library verbatim, so changing one
         * changes the name under which that event is recorded.
         */
        private val meetOrderReceive = "Meet Order Receive"
        private val predvOrderReceive = "Predvar Order Receive"
        private val connect = "Connect"
        private val reconnect = "Reconnect"
        private val checkOnStoyan = "Check On Stoyan"
        private val uncheckFromStoyan = "Uncheck From Stoyan"
        private val checkOnStoyanFinish = "Check On Stoyan Finish"
        private val showEkipOnStoyan = "Show Ekip On Stoyan"
        private val alarm = "Alarm"
        private val changePozivnoy = "Change Pozivnoy"
        private val changeDistrict = "Change District"
        private val orderCanceledOnServer = "Order Canceled On Server"
        private val driverCanceledOrder = "Driver Canceled Order"
        private val showOfferRunTaxometerInWaitMode = "Show Offer Run Taxometer In Wait Mode"
        private val screenKey = "screen"
        private val costKey = "cost"
        private val valueKey = "value"
        private val screenViewEvent = "ScreenView"
        private val registrationSendDataSuccess = "Registration Send Data Success"
        private val registrationSendDataError = "Registration Send Data Error"
        private val taxometerFreeStarted = "Taxometer Free Started"
        private val taxometerStarted = "Taxometer Started"
        private val taxometerFinish = "Taxometer Finish"
        private val clientRating = "Client Rating"
        private val fcmRead = "FCM Read"
        private val orderPredlag = "Order Predlag"
        private val orderPredlagTake = "Order Predlag Take"
        private val orderPredlagIgnore = "Order Predlag Ignore"
        private val predvOrderPredlag = "Predv Order Predlag"
        private val predvOrderPrelagIgnore = "Predv Order Prelag Ignore"
        private val predvOrderBooking = "Predv Order Booking"
        private val predvOrderBookingConfirmationShow = "Predv Order Booking Confirmation Show"
        private val predvOrderBookingConfirmationSuccess = "Predv Order Booking Confirmation Success"
        private val predvOrderBookingConfirmationCancel = "Predv Order Booking Confirmation Cancel"
        private val actionFreeOrderShowList = "Action Free Order Show List"
        private val actionFreeOrderOpen = "Action Free Order Open"
        private val actionFreeOrderTake = "Action Free Order Take"

        /**
         * This flag is shared by all instances and set only by initialize. Every report path and
         * updateUserProfile check it.
         */
        var enabled = false
        /**
         * Holds the last profile id that was sent. It is empty before the first send and after
         * resetGUID.
         */
        var userProfileId = ""
    }

    /**
     * Forgets the profile id, so the next call sign starts a new profile.
     */
    fun resetGUID() {
        // No library call is made here. The change only matters at the next updateUserProfile,
        // which then sends the id again even for the same account.
        userProfileId = ""
    }

    fun reportPredvOrderBookingConfirmationCancel() {
        reportEvent(predvOrderBookingConfirmationCancel)
    }

    fun reportPredvOrderBookingConfirmationShow() {
        reportEvent(predvOrderBookingConfirmationShow)
    }

    fun reportPredvOrderBookingConfirmationSuccess() {
        reportEvent(predvOrderBookingConfirmationSuccess)
    }

    fun reportPredvOrderPredlag() {
        reportEvent(predvOrderPredlag)
    }

    fun reportPredvOrderPrelagIgnore() {
        reportEvent(predvOrderPrelagIgnore)
    }

    fun reportPredvOrderReceive(is2hours: Boolean) {
        // The flag is sent as a one-entry map under the key "value", the same shape used by the
        // meet-order, rating and registration-error events.
        reportEventWithValue(predvOrderReceive, is2hours)
    }

    fun reportReconnect() {
        reportEvent(reconnect)
    }

    fun reportRegistrationSendDataError(cause: String) {
        reportEventWithValue(registrationSendDataError, cause)
    }

    fun reportRegistrationSendDataSuccess() {
        reportEvent(registrationSendDataSuccess)
    }

    fun reportScreenView(form: Any) {
        // These two forms are never reported. Every other form is recorded under its simple class
        // name, so renaming a form class changes the recorded screen.
        if (form is frmTemp || form is frmToMainForm) {
            return
        }
        reportEventWithParams(screenViewEvent, mapOf(Pair(screenKey, form.javaClass.simpleName)))
    }

    fun reportShowEkipOnStoyan() {
        reportEvent(showEkipOnStoyan)
    }

    fun reportShowOfferRunTaxometerInWaitMode() {
        reportEvent(showOfferRunTaxometerInWaitMode)
    }

    fun reportTaxometerFinish(cost: Double) {
        // The fare goes under "cost" rather than "value", unlike the single-value events.
        reportEventWithParams(taxometerFinish, mapOf(Pair(costKey, cost)))
    }

    fun reportTaxometerFreeStarted() {
        reportEvent(taxometerFreeStarted)
    }

    fun reportTaxometerStarted() {
        reportEvent(taxometerStarted)
    }

    fun reportUncheckFromStoyan() {
        reportEvent(uncheckFromStoyan)
    }

    fun reportAlarm() {
        reportEvent(alarm)
    }

    fun reportChangeDistrict() {
        reportEvent(changeDistrict)
    }

    fun reportChangePozivnoy() {
        reportEvent(changePozivnoy)
    }

    fun reportCheckOnStoyan() {
        reportEvent(checkOnStoyan)
    }

    fun reportCheckOnStoyanFinish() {
        reportEvent(checkOnStoyanFinish)
    }

    fun reportConnect() {
        reportEvent(connect)
    }

    fun reportDriverCanceledOrder() {
        reportEvent(driverCanceledOrder)
    }

    fun reportFcmRead() {
        reportEvent(fcmRead)
    }

    fun reportActionFreeOrderOpen() {
        reportEvent(actionFreeOrderOpen)
    }

    fun reportActionFreeOrderShowList() {
        reportEvent(actionFreeOrderShowList)
    }

    fun reportActionFreeOrderTake() {
        reportEvent(actionFreeOrderTake)
    }

    fun reportMeetOrderReceive(is2hours: Boolean) {
        reportEventWithValue(meetOrderReceive, is2hours)
    }

    fun reportOrderCanceledOnServer() {
        reportEvent(orderCanceledOnServer)
    }

    fun reportOrderPredlag() {
        reportEvent(orderPredlag)
    }

    fun reportOrderPredlagIgnore() {
        reportEvent(orderPredlagIgnore)
    }

    fun reportOrderPredlagTake() {
        reportEvent(orderPredlagTake)
    }

    fun reportClientRating(rating: Int) {
        reportEventWithValue(clientRating, rating)
    }

    fun reportPredvOrderBooking() {
        reportEvent(predvOrderBooking)
    }

    /**
     * Sends the same event and map both to the library and, if it exists, to the client reporter.
     */
    private fun reportEventWithParams(event: String, params: Map<String, Any>) {
        if (enabled) {
            YandexMetrica.reportEvent(event, params)

            reporter?.reportEvent(event, params)
        }
    }

    /**
     * Works like reportEventWithParams but sends no parameters, with the same enabled check and
     * the same two destinations.
     */
    private fun reportEvent(event: String) {
        if (enabled) {
            YandexMetrica.reportEvent(event)

            reporter?.reportEvent(event)
        }
    }

    private fun reportEventWithValue(event: String, value: Any) {
        // Wraps one value in a single-entry map, so reportClientRating(5) sends {value=5}.
        reportEventWithParams(event, mapOf(Pair(MetricaCompanion.valueKey, value)))
    }
}
