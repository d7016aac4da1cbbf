/*
 * Shows the status of a registration request and opens the registration questionnaire. On each
 * resume, worker threads download the questionnaire description and, when prefs hold saved
 * registration data, that request's status. Results come back to the main thread through two
 * weak-referencing Handlers, which show toasts, fill the status views and dismiss the shared
 * progress dialog. The description is stored in RegisterDataHolder and must be there before
 * Continue can validate saved data. Starting the questionnaire sets finishOnStart, so the next
 * resume closes this screen.
 */
package rhen.taxiandroid.ngui.register

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import lime.taxi.driver.id191.R

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.ViewIds
import rhen.taxiandroid.register.RegisterDataHolder
import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription
import rhen.taxiandroid.register.result.RegisterStatus
import rhen.taxiandroid.system.AppSettings

class frmRegisterInfo : Activity() {
  private lateinit var prefs: AppSettings
  private var progressDialog: ProgressDialog? = null
  /**
   * Set once the next step has been started, so the next onResume closes this screen; onNewIntent,
   * which comes between onStart and onResume, clears it again.
   */
  private var finishOnStart = false

  /**
   * Each path is appended to the register_url resource to form the description or status endpoint.
   */
  private val interfacePath = "/getinterfacedescr"
  private val statusPath = "/getstatus"

  /**
   * Formats the registration date shown by updateViews, using the device's default locale and time
   * zone.
   */
  private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")

  /**
   * Joins the error messages with ", " placed only between items, so messages a and b give "a, b"
   * and an empty list gives no text.
   */
  private fun joinErrors(errors: List<RegisterError>): String {
    val sb = StringBuffer()
    for (err in errors) {
      if (sb.isNotEmpty()) {
        sb.append(", ")
      }
      sb.append(err.msg)
    }
    return sb.toString()
  }

  /**
   * Downloads and parses the questionnaire description on a worker thread. Failures are posted as
   * code 201 to interfaceHandler, which shows a toast and dismisses the dialog. On success nothing
   * is posted: the description goes to RegisterDataHolder and, when prefs hold no saved
   * registration data, the first questionnaire step is started straight from the worker thread.
   */
  private fun fetchInterfaceDescription() {
    showProgress()

    val infoActivity = this

    val th = Thread {
      val jsonString: String?
      try {
        jsonString = infoActivity.downloadText(
          infoActivity.resources.getString(R.string.register_url)
          + interfacePath
        )

        // A response without a body counts as a data error, not a connection error.
        if (jsonString == null) {
          infoActivity.sendInterfaceError("Ошибка получения данных")
          return@Thread
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
        infoActivity.sendInterfaceError("Ошибка подключения!")
        return@Thread
      }

      // A body that does not map onto RegisterInterfaceDescription is reported as a data error.
      try {
        val description = ObjectMapper()
          .registerKotlinModule()
          .readValue(jsonString, RegisterInterfaceDescription::class.java)

        // Stored before the questionnaire is launched, so the questionnaire and onContinueClicked
        // can read it.
        RegisterDataHolder.registerInterfaceDescription = description

        //Начинаем сбор данных, если еще не начали
        if (infoActivity.prefs.registerData == null) {
          infoActivity.launchRegisterStep()
        }
      } catch (ex: Exception) {
        try {
          infoActivity.sendInterfaceError("Ошибка получения данных")
        } catch (ex: Exception) {
          ex.printStackTrace()
          infoActivity.sendInterfaceError("Ошибка подключения!")
        }
      }
    }
    th.start()
  }

  /**
   * Follows the same worker pattern as fetchInterfaceDescription, but a parsed status is posted as
   * code 200 to statusHandler, which updates the views.
   */
  private fun fetchStatus(regData: RegisterData) {
    showProgress()

    val infoActivity = this

    val th = Thread {
      val jsonString: String?
      try {
        // The request id selects which submitted registration is queried.
        jsonString = infoActivity.downloadStatusText(regData.requestId)

        if (jsonString == null) {
          infoActivity.sendStatusError("Ошибка получения данных")
          return@Thread
        }
      } catch (ex: Exception) {
        ex.printStackTrace()
        infoActivity.sendStatusError("Ошибка подключения!")
        return@Thread
      }

      try {
        val status = ObjectMapper()
          .registerKotlinModule()
          .readValue(jsonString, RegisterStatus::class.java)

        infoActivity.sendStatusOk(status)
      } catch (ex: Exception) {
        try {
          infoActivity.sendStatusError("Ошибка получения данных")
        } catch (ex: Exception) {
          ex.printStackTrace()
          infoActivity.sendStatusError("Ошибка подключения!")
        }
      }
    }
    th.start()
  }

  /**
   * Does nothing when there is no saved registration data. Saved data that passes checkValid
   * against the downloaded description becomes the current data; otherwise the current holder data
   * overwrites the saved copy. Either way the questionnaire starts, so the description must
   * already have been fetched.
   */
  private fun onContinueClicked(view: View) {
    val savedRegisterData = prefs.registerData
    if (savedRegisterData != null) {
      val errors = RegisterDataHolder.registerInterfaceDescription.checkValid(savedRegisterData)
      if (errors.isEmpty()) {
        //Сохраненные данные корректны - используем их
        RegisterDataHolder.registerData = savedRegisterData
      } else {
        //Иначе сохраняем текущие данные анкеты
        prefs.saveRegisterData(RegisterDataHolder.registerData)
      }

      //Запускаем анкету
      launchRegisterStep()
    }
  }

  private fun launchRegisterStep() {
    val launchParams = Bundle()
    // The questionnaire screen opens at its first step.
    launchParams.putInt("param_current_step", 1)
    val nextIntent =
      Intent(this, frmRegister::class.java).putExtras(launchParams)
    startActivity(nextIntent)

    //Закрываемся в onStart после перехода на следующий шаг
    finishOnStart = true
  }

  private fun onCloseClicked(view: View) {
    finish()
  }

  /**
   * Created while the activity is constructed on the main thread, so messages from the worker
   * threads are handled there. The weak reference lets a pending message outlive a destroyed
   * activity without keeping it alive. Code 201 carries an error text for a toast, and every
   * message dismisses the dialog.
   */
  private class InterfaceHandler(info: frmRegisterInfo) : Handler() {
    val infoRef = WeakReference(info)

    override fun handleMessage(msg: Message) {
      val infoActivity = infoRef.get()
      if (infoActivity != null) {
        if (msg.what == 201) {
          Toast.makeText(infoActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show()
        }
        infoActivity.progressDialog?.dismiss()
      }
    }
  }

  private fun sendInterfaceError(msg: String) {
    // Can be called from any thread; the message is queued to the handler's main-thread looper.
    val msg = interfaceHandler.obtainMessage(201, msg)
    msg.sendToTarget()
  }

  private val interfaceHandler = InterfaceHandler(this)

  /**
   * Handles code 201 errors the same way as InterfaceHandler and maps code 200 statuses to
   * updateViews stages: in process 2, needs correction 3, rejected 4, success 5. An unmatched code
   * leaves the views unchanged but still dismisses the dialog.
   */
  private class StatusHandler(info: frmRegisterInfo) : Handler() {
    val infoRef = WeakReference(info)

    override fun handleMessage(msg: Message) {
      val infoActivity = infoRef.get()
      if (infoActivity != null) {
        if (msg.what == 201) {
          Toast.makeText(infoActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show()
        }

        if (msg.what == 200) {
          val status = msg.obj as RegisterStatus
          when (status.code) {
            RegisterStatus.STATUS_CODE_IN_PROCESS -> infoActivity.updateViews(2, status) //На рассмотрении
            // Besides being shown, the correction errors are kept in RegisterDataHolder.
            RegisterStatus.STATUS_CODE_NEED_CORRECTION -> { RegisterDataHolder.errors = status.errors
                   infoActivity.updateViews(3, status) //Частично отклонена
            }
            RegisterStatus.STATUS_CODE_SUCCESS -> infoActivity.updateViews(5, status)  //Успешно
            RegisterStatus.STATUS_CODE_REJECTED_FULL -> infoActivity.updateViews(4, status)  //Полностью отклонена
          }
        }

        infoActivity.progressDialog?.dismiss()
      }
    }
  }

  private fun sendStatusError(msg: String) {
    val msg = statusHandler.obtainMessage(201, msg)
    msg.sendToTarget()
  }

  private fun sendStatusOk(status: RegisterStatus) {
    val msg = statusHandler.obtainMessage(200, status)
    msg.sendToTarget()
  }

  private val statusHandler = StatusHandler(this)

  /**
   * One dialog is created lazily and reused by both fetches. The user cannot cancel it, so it
   * stays until a handler or onDestroy dismisses it.
   */
  private fun showProgress() {
    if (progressDialog == null) {
      progressDialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
      progressDialog?.setMessage("Пожалуйста подождите...")
      progressDialog?.isIndeterminate = true
      progressDialog?.setCancelable(false)
    }
    progressDialog?.show()
  }

  /**
   * Stage 1 hides the status area and is used before any status arrives. Stages 2 to 5 show it,
   * with the errors block only for 3 and 4 and the Continue button only for 3.
   */
  private fun updateViews(stage: Int, status: RegisterStatus?) {
    when (stage) {
      1 -> { findViewById<ScrollView>(ViewIds.statusScrollView).visibility = View.INVISIBLE
             findViewById<Button>(ViewIds.continueButton).visibility = View.GONE
      }
      2 -> { findViewById<ScrollView>(ViewIds.statusScrollView).visibility = View.VISIBLE
             findViewById<LinearLayout>(ViewIds.errorsLayout).visibility = View.GONE
             findViewById<TextView>(ViewIds.statusText).text = "Статус: на рассмотрении"
             findViewById<Button>(ViewIds.continueButton).visibility = View.GONE
      }
      3 -> { findViewById<ScrollView>(ViewIds.statusScrollView).visibility = View.VISIBLE
             findViewById<LinearLayout>(ViewIds.errorsLayout).visibility = View.VISIBLE
             findViewById<TextView>(ViewIds.statusText).text = "Статус: частично отклонена"
             if (status != null) {
               findViewById<TextView>(ViewIds.errorsText).text = joinErrors(status.errors)
             }
             findViewById<Button>(ViewIds.continueButton).visibility = View.VISIBLE
      }
      4 -> { findViewById<ScrollView>(ViewIds.statusScrollView).visibility = View.VISIBLE
             findViewById<LinearLayout>(ViewIds.errorsLayout).visibility = View.VISIBLE
             findViewById<TextView>(ViewIds.statusText).text = "Статус: отклонена полностью"
             if (status != null) {
               findViewById<TextView>(ViewIds.errorsText).text = joinErrors(status.errors)
             }
             findViewById<Button>(ViewIds.continueButton).visibility = View.GONE
      }
      5 -> { findViewById<ScrollView>(ViewIds.statusScrollView).visibility = View.VISIBLE
             findViewById<LinearLayout>(ViewIds.errorsLayout).visibility = View.GONE
             findViewById<TextView>(ViewIds.statusText).text = "Статус: успешно"
             findViewById<Button>(ViewIds.continueButton).visibility = View.GONE
      }
    }

    // The registration date line appears only when a status is given.
    if (status == null) {
      findViewById<TextView>(ViewIds.registeredText).visibility = View.GONE
    } else {
      findViewById<TextView>(ViewIds.registeredText).visibility = View.VISIBLE
      findViewById<TextView>(ViewIds.registeredText).text = "Зарегистрирована:" + dateFormat.format(status.date)
    }
  }

  /**
   * Blocking call that must run off the main thread. It returns the body text whatever the HTTP
   * status code, or null when there is no body, and use closes the response. Exceptions propagate
   * to the caller.
   */
  fun downloadText(url: String): String? {
    val request = Request.Builder().url(url).build()
    Factory.createHttpClient().newCall(request).execute().use { response ->
      return response.body?.string()
    }
  }

  fun downloadStatusText(requestId: String): String? {
    // The requestid parameter is added URL-encoded. An unparsable base URL gives null, which
    // fetchStatus reports as a data error.
    val statusUrl = (resources.getString(R.string.register_url)
        + statusPath).toHttpUrlOrNull() ?.newBuilder()
        ?.addQueryParameter("requestid", requestId) ?.build()

    if (statusUrl == null) {
      return null
    }

    val request = Request.Builder().url(statusUrl).build()
    Factory.createHttpClient().newCall(request).execute().use { response ->
      return response.body ?.string()
    }
  }

  /**
   * The views stay in stage 1 until a status reply arrives.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.frmregistrinfo)
    prefs = TaxiApplication.getApplication().prefs
    updateViews(1, null)

    findViewById<Button>(ViewIds.continueButton).setOnClickListener{onContinueClicked(it)}
    findViewById<Button>(ViewIds.closeButton).setOnClickListener{onCloseClicked(it)}
  }

  override fun onDestroy() {
    super.onDestroy()
    // Dismissed here so the dialog window does not outlive the activity.
    progressDialog?.dismiss()
  }

  override fun onNewIntent(newIntent: Intent?) {
    super.onNewIntent(newIntent)
    finishOnStart = false
  }

  /**
   * Both fetches run on every resume, each on its own thread, sharing one progress dialog that the
   * first reply dismisses; after returning from the questionnaire with finishOnStart set, the
   * screen closes instead.
   */
  override fun onResume() {
    super.onResume()
    // finish returns Unit, so this line both closes the screen and skips the fetches.
    if (finishOnStart) return finish()

    fetchInterfaceDescription()

    val savedRegisterData = prefs.registerData
    if (savedRegisterData != null) {
      fetchStatus(savedRegisterData)
      // Makes the saved data current on every resume where it exists, before the status reply
      // arrives.
      RegisterDataHolder.registerData = savedRegisterData
    }
  }

  /**
   * The tracker is notified before super.onStart.
   */
  override fun onStart() {
    TaxiApplication.getApplication().tracker.reportScreenView(this)
    super.onStart()
  }

  /**
   * Builds a new client for each request, allowing 180 s to connect and 60 s for each read or
   * write.
   */
  companion object Factory {
    fun createHttpClient(): OkHttpClient {
      return OkHttpClient.Builder()
        .connectTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    }
  }
}
