/*
 * Shows the session's stoyan records in a GridView whose height and cell sizes come from the
 * screen metrics. A Timer reloads the response and records from the session every 500 ms and
 * redraws the grid and status bar on the UI thread. A tap on a record with idx -1 opens
 * frmFreeOrderList, and a tap on any other record opens frmStoyanMenu. onCreate must fill metrics
 * before setupGrid runs, because both the layout height and the adapter's cell sizes read it. The
 * alarm button starts a confirmation with request code 1, and onActivityResult answers it by
 * sending the alarm message.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import java.util.Timer
import java.util.TimerTask
import lime.taxi.driver.id191.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord

class frmStoyanList : BaseActivity() {
    private val logger: Logger = LoggerFactory.getLogger(frmStoyanList::class.java)
    private lateinit var stoyanAdapter: StoyanAdapter
    private lateinit var metrics: DisplayMetrics
    /**
     * Stays null until setupGrid creates it; onDestroy cancels it so no further refresh posts are
     * queued.
     */
    private var refreshTimer: Timer? = null

    private lateinit var statusbar: StatusBar

    private fun setupGrid() {

        // The same value sets the GridView column count and becomes the adapter's divisor for cell
        // width.
        val columnCount = prefs.colCount

        val stoyanResponse = session.getStoyanResponse()

        val gridview = findViewById<View>(R.id.gvStoyanList) as GridView

        var lp = gridview.layoutParams


        // The grid takes 72% of the screen height. For example, 1920 px gives 1382 px. setRecords
        // later reads this height back to work out the cell height, so it must be set before
        // setRecords runs.
        lp.height = (metrics.heightPixels.toDouble() * 0.72).toInt()
        lp.width = metrics.widthPixels
        gridview.layoutParams = lp

        gridview.numColumns = columnCount
        // The adapter reads prefs.rowCount when it is built, so that value stays fixed for this
        // activity's lifetime.
        stoyanAdapter = StoyanAdapter(columnCount)

        // Both setters run before the adapter is attached, because getCount and getView read
        // lateinit fields that would throw if unset.
        stoyanAdapter.setResponse(stoyanResponse)
        stoyanAdapter.setRecords(session.getStoyanList())
        gridview.adapter = stoyanAdapter

        gridview.setOnItemClickListener { parent, view, position, id -> onGridItemClick(parent, view, position, id) }

        refreshTimer = Timer()

        // обновление сетки стоянок каждые 500 мс
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {

                val gridview = findViewById<View>(R.id.gvStoyanList) as GridView

                gridview.post(Runnable {

                    stoyanAdapter.setResponse(session.getStoyanResponse())
                    // This also recomputes the cell sizes, but getView only applies them to newly
                    // inflated views.
                    stoyanAdapter.setRecords(session.getStoyanList())

                    stoyanAdapter.notifyDataSetChanged()
                    statusbar.refresh()

                })



            }
        }, 0, 500)

    }

    private fun onGridItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The position indexes whatever list the latest timer refresh stored in the adapter.
        val stoyan = stoyanAdapter.getItem(position)

        // A record with idx -1 is handled as the entry for the free order list, not as a stoyan of
        // its own.
        if (stoyan.idx == -1) {
            openFreeOrderList(stoyan)
        } else {

            val frm = Intent(this, frmStoyanMenu::class.java)
                    .putExtra("stoyanidx", stoyan.idx)
                    .putExtra("stoyanname", stoyan.name)
                    .putExtra("checked", session.getStoyanResponse().isCheckedOnStoyan && session.getStoyanResponse().currentStoyanId == stoyan.idx)
                    .putExtra("checkedfinish", stoyan.isFinishRayon)

            startActivity(frm)
        }

    }

    private fun openFreeOrderList(stoyan: StoyanRecord) {

        logger.debug("getSession().getPrefs().getShowFreeOrder_strict()= " + session.getPrefs().showFreeOrder_strict)
        // The gate applies only when the preference is exactly true. When it applies, the list
        // opens only if the GPS provider is enabled and the driver is checked on; otherwise a
        // dialog is shown and nothing starts.
        if (session.getPrefs().showFreeOrder_strict == true) {
            var manager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            logger.debug("manager.isProviderEnabled( LocationManager.GPS_PROVIDER )= " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            logger.debug("getSession().getStateStorage().isCheckedOnStoyan()= " + session.getStoyanResponse().isCheckedOnStoyan)

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !session.getStoyanResponse().isCheckedOnStoyan) {

                val builder = AlertDialog.Builder(this)
                builder.setMessage("Для просмотра свободных заказов водитель должен быть отмечен на стоянке и должен быть включен GPS")
                        .setCancelable(true)
                        .setNegativeButton("Закрыть", null)


                val alert = builder.create()
                alert.show()

                return
            }
        }

        val frm = Intent(this, frmFreeOrderList::class.java)
                .putExtra("stoyanidx", stoyan.idx)
                .putExtra("stoyanname", stoyan.name)
                .putExtra("freelist", true)

        startActivity(frm)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        // Request code 1 comes from onClickBtnAlarm. The tracker reports the alarm only when
        // sendMessage returns true.
        if (requestCode == 1) {
            if (session.sendMessage(true, -2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) {
                TaxiApplication.getApplication().tracker.reportAlarm()
            }
        }
    }

    fun onClickBtnAlarm(view: View) {
        val frm = Intent(this, frmConfirmation::class.java)
                .putExtra("namebutton", "ТРЕВОГА")
                .putExtra("text", "ВЫ УВЕРЕНЫ ?")
                .putExtra("iconid", R.drawable.alarm)
                .putExtra("visiblebtn", true)

        startActivityForResult(frm, 1)
    }

    fun onClickBtnMenu(view: View) {
        startActivity(Intent(view.context, frmMainMenu::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.frmstoyanlist)

        statusbar = StatusBar(this)
        val statusBarLayout = findViewById<LinearLayout>(R.id.llStatusBar)
        statusBarLayout.addView(statusbar)

        // Must be filled before setupGrid, whose grid height and cell sizes are derived from it.
        metrics = DisplayMetrics()

        val display = getWindowManager().getDefaultDisplay()
        display.getMetrics(metrics)

        // 1. показ новостей
        if (!prefs.newsShown)
        {
            // The flag is set before any news screen starts, so this block only runs while
            // newsShown is false.
            prefs.newsShown = true //отметим что уже показывали

            // 1.1.А если срочная новость есть и не прочитана
            if (!prefs.isBreakingNewsViewed(prefs.breakingnewsid))
                // The breaking news screen needs an id that is not -1 and not yet marked viewed.
                // It and the features screen can both be started one after the other.
                if (prefs.breakingnewsid != -1)
                {
                    val frm = Intent(this, frmNews::class.java)
                    .putExtra("showtype", 2)
                    startActivity(frm)
                }

            // 1.1.Б если есть новые возможности
            if (prefs.isShowFeatures) {
                val frm = Intent(this, frmNews::class.java)
                        .putExtra("showtype", 5)
                startActivity(frm)
            }
        }

        session.registerFcmToken()

        // Runs last, after metrics are filled and the layout is set.
        setupGrid()
    }

    override fun onDestroy() {
        super.onDestroy()

        val statusBarLayout = findViewById<LinearLayout>(R.id.llStatusBar);
        statusBarLayout.removeView(statusbar);

        if(refreshTimer!=null)
            // Stops the 500 ms refresh so no more updates are posted after the activity is
            // destroyed.
            refreshTimer!!.cancel();
    }

    @SuppressLint("WrongConstant")
    fun onEvent(o: StoyanRecord) {
        Toast.makeText(this, "addEventListener !!!!!!!!!!!!", 4000).show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        //если нажата кнока Назад то ничего не делаем
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes Back, so this screen cannot be left with that key; other
            // keys go to the default handling.
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()

        val sndPlayer = TaxiApplication.getApplication().soundPlayer
        sndPlayer.setEnabled(true)
    }

    override fun onStart() {
        // The battery receiver is registered in onStart and unregistered in onStop, which ties it
        // to the time the screen is visible.
        statusbar.registerBatteryReceiver(this)
        super.onStart()
    }

    override fun onStop() {
        statusbar.unregisterBatteryReceiver(this)
        super.onStop()
    }


    /**
     * Inner class, so it reads the activity's metrics, prefs, session and findViewById directly.
     */
    inner class StoyanAdapter(private val columnCount: Int) : BaseAdapter() {

        private lateinit var records: List<StoyanRecord>
        private var rowCount: Int = 0
        /**
         * Both cell sizes are recomputed on every setRecords call.
         */
        private var cellHeight: Int = 0
        private var cellWidth: Int = 0
        private lateinit var response: PacketStoyanFullResponse

        init {
            // This preference value is later used as the divisor for the cell height. Zero would
            // make setRecords throw an ArithmeticException.
            rowCount = prefs.rowCount
        }

        override fun getItem(position: Int): StoyanRecord {
            return records[position]
        }

        override fun getItemId(position: Int): Long {
            // Always 0; click handling goes by position and getItem instead.
            return 0
        }


        fun setResponse(stoyanResponse: PacketStoyanFullResponse) {
            response = stoyanResponse
        }

        fun setRecords(stoyanRecords: List<StoyanRecord>) {

            records = stoyanRecords
            // For example, 1080 px across 4 columns gives 270 px per cell.
            cellWidth = metrics.widthPixels / columnCount
            val gridview = findViewById<View>(R.id.gvStoyanList) as GridView
            // For example, a 1382 px grid with rowCount 6 gives 230 - 1 = 229. That value is
            // then used as the cell height in pixels in getView.
            cellHeight = gridview.layoutParams.height / rowCount - 1
        }

        override fun getCount(): Int {
            return records.size
        }


        //==============================================================
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            var holder: StoyanBox? = null


            // Only fresh views get the computed size; recycled views keep the size they were given
            // when first inflated.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.stoyangrid, parent, false)
                convertView.layoutParams = AbsListView.LayoutParams(cellWidth, cellHeight)


            }

            holder = convertView.findViewById<View>(R.id.stoyanbox) as StoyanBox


            var current = records[position]

            // Data is bound first, then refresh updates the box from it.
            holder.bindData(current, response, prefs)
            holder.refresh()

            // The gray background is set after refresh, and only when the session is not online
            // and the preference asks for it.
            if (session.getState() != Session.STATE_ONLINE && prefs.isGrayWhenNotChecked()) {
                holder.setBackgroundColor(resources.getColor(R.color.Gray))
            }

            return convertView
        } // getView  =======================================================


    }

}
