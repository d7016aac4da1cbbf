/*
 * Shows the session's reserve orders as a list that refreshes itself every five seconds and opens
 * an order screen when a row is tapped. loadOrders starts the base class's task, whose result from
 * computeResult comes back through onResult, which hands it to showOrders and then schedules the
 * next reload. showOrders passes each list to ItemAdapter.setItems, which diffs it against the
 * rows on screen so only changed rows are rebound by OrderViewHolder.bind. One main-thread Handler
 * holds the pending reload, and every load or destroy clears it first, so at most one timed reload
 * waits at a time. A successful return from the order screen forces an immediate reload with a
 * progress indicator.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import app.currency.format.CurrencyCode
import app.format.FormatSet

import java.math.BigDecimal
import java.util.Calendar
import java.util.TimeZone

import lime.taxi.driver.id191.R

import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.ServerClock

internal class frmReservationOrderList : BackgroundTaskActivity<List<OrderRecord>>() {
    /**
     * Created in onCreate before the first load, because showOrders calls setItems on it.
     */
    private lateinit var adapter: ItemAdapter
    /**
     * Runs on the main looper; it only ever holds the timed reload, so clearing it with a null
     * token cancels that reload and nothing else.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tags the launch of the order screen so onActivityResult can tell its result apart from
     * others.
     */
    private val requestCode = 1

    /**
     * Clears any waiting reload before posting a new one, so the list is polled every 5000 ms
     * without pending reloads piling up; timed reloads run without the progress indicator.
     */
    private fun scheduleReload() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ loadOrders(false) }, 5000)
    }

    /**
     * Each delivered list schedules the next poll, so polling goes on only while results keep
     * arriving.
     */
    override fun onResult(result: List<OrderRecord>) {
        showOrders(result)
        scheduleReload()
    }

    override fun computeResult(): List<OrderRecord> {
        return session.reserveOrders
    }

    /**
     * An empty list shows the empty-list label and makes the list INVISIBLE; a non-empty list
     * removes the label with GONE. In both cases the adapter still gets the list, so old rows are
     * removed when the orders run out.
     */
    private fun showOrders(list: List<OrderRecord>) {
        if (list.isEmpty()) {
            findViewById<TextView>(ViewIds.tvEmptyList).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.rvOrderList).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(ViewIds.tvEmptyList).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.rvOrderList).visibility = View.VISIBLE
        }
        adapter.setItems(list)
    }

    /**
     * Stores the tapped order in the session, then opens frmReservOrderPredlag with "freeorder"
     * set to true; its result comes back under requestCode.
     */
    private fun itemClick(order: OrderRecord) {
        session.selectReserveOrder(order)
        val intent = Intent(this, frmReservOrderPredlag::class.java)
                .putExtra("freeorder", true)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Keeps the list now on screen and receives the row-click callback from its owner.
     */
    private inner class ItemAdapter(private val clickItem: (OrderRecord) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<OrderRecord> = ArrayList()
        /**
         * Uses the order's idx as the row id, which is the same key ItemDiffCallback uses for
         * identity.
         */
        override fun getItemId(position: Int): Long {
            return items[position].idx.toLong()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun getItem(position: Int): OrderRecord {
            return items[position]
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is OrderViewHolder) {
                holder.bind(getItem(position))
            }
        }

        /**
         * The diff must be computed against the old list before it is replaced, and items must
         * already hold the new list when updates are dispatched, since rebinding reads it.
         * Example: old idx [1, 2], new [2, 3] gives a removal of 1 and an insertion of 3; row 2 is
         * rebound only if its record is not equal.
         */
        fun setItems(value: List<OrderRecord>) {
            val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(items, value))
            items = value
            diffResult.dispatchUpdatesTo(this)
        }

        /**
         * Inflates without attaching to the parent, as RecyclerView requires; the cast needs
         * ordergrid's root to be a LinearLayout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return OrderViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.ordergrid, parent, false) as LinearLayout)
        }

        private inner class OrderViewHolder(private val view: ViewGroup) : RecyclerView.ViewHolder(view) {
            /**
             * Holders are reused, so every view state is set in both branches here; nothing may be
             * left from the order the view showed before.
             */
            fun bind(order: OrderRecord) {
                val takenreserve = order.takenreserve

                // Предварительный заказ
                val isPredvar = order.predvar

                // Телефон
                view.findViewById<TextView>(ViewIds.phoneCatText).text = order.phoneCat

                // рейтинг клиента
                if (order.rating > 0) {
                    view.findViewById<ImageView>(ViewIds.ratingImage).visibility = View.VISIBLE
                    // Ratings 1 to 5 each pick their own drawable; any other positive rating only
                    // makes the image visible.
                    if (order.rating == 1) view.findViewById<ImageView>(ViewIds.ratingImage).setImageResource(R.drawable.ratingww1)
                    if (order.rating == 2) view.findViewById<ImageView>(ViewIds.ratingImage).setImageResource(R.drawable.ratingww2)
                    if (order.rating == 3) view.findViewById<ImageView>(ViewIds.ratingImage).setImageResource(R.drawable.ratingww3)
                    if (order.rating == 4) view.findViewById<ImageView>(ViewIds.ratingImage).setImageResource(R.drawable.ratingww4)
                    if (order.rating == 5) view.findViewById<ImageView>(ViewIds.ratingImage).setImageResource(R.drawable.ratingww5)
                } else view.findViewById<ImageView>(ViewIds.ratingImage).visibility = View.INVISIBLE

                // Stays empty for orders that are not preliminary, so the from-text then shows the
                // address alone.
                var timePrefix = ""
                if (isPredvar) {
                    val c = Calendar.getInstance()
                    // The zone ID is built from the stored offset, for example an offset of 3
                    // gives "GMT+3".
                    c.timeZone = TimeZone.getTimeZone("GMT+" + prefs.timeZoneOffset)
                    c.time = order.finishOrderTime
                    val orderDay = order.finishOrderTime.date
                    // An order due on the same day, month and year as the server clock shows only
                    // hour and minute. Any other day also shows day, month and a two-digit year:
                    // Calendar.MONTH counts from 0, hence the +1, and 2025 becomes 25 after
                    // subtracting 2000.
                    if (orderDay == ServerClock.getNow().date && order.finishOrderTime.month == ServerClock.getNow().month
                            && order.finishOrderTime.year == ServerClock.getNow().year) {
                        timePrefix = "(" + OrderRecord.normalize(c[Calendar.HOUR_OF_DAY]) + ":" + OrderRecord.normalize(c[Calendar.MINUTE]) + ")"
                    } else {
                        timePrefix = "(" + OrderRecord.normalize(c[Calendar.DAY_OF_MONTH]) + "." + OrderRecord.normalize(c[Calendar.MONTH] + 1) + "." + OrderRecord.normalize(c[Calendar.YEAR] - 2000) + " " + OrderRecord.normalize(c[Calendar.HOUR_OF_DAY]) + ":" + OrderRecord.normalize(c[Calendar.MINUTE]) + ")"
                    }
                }
                view.findViewById<TextView>(ViewIds.fromText).text = timePrefix + "" + order.from
                val from = view.findViewById<TextView>(ViewIds.fromText)
                val to = view.findViewById<TextView>(ViewIds.toText)
                to.text = "-> " + order.to
                var color = R.color.Blue_dark
                if (prefs.isDayTheme) color = R.color.White
                if (takenreserve) {
                    if (prefs.isDayTheme) color = R.color.Orange else color = R.color.Red_dark
                }

                // цена
                val orderCostRecord = order.orderCostRecord
                // The price appears only when the setting is on, its type is known and the cost is
                // above zero. compareTo ignores BigDecimal scale, so 0.00 also counts as zero.
                if (prefs.showCostInOrderList && (orderCostRecord.orderCostType != OrderCostType.UNKNOWN) && (orderCostRecord.cost.compareTo(BigDecimal.ZERO) > 0)) {
                    val formatSet = FormatSet(CurrencyCode.of(prefs.currency))
                    val tvCost = view.findViewById<TextView>(ViewIds.costText)
                    tvCost.visibility = View.VISIBLE
                    var costText = formatSet.currencyFormatter.formatShort(orderCostRecord.cost)
                    // Only approximate prices get the cost type's sign in front; other types show
                    // the bare formatted amount.
                    costText = if (orderCostRecord.orderCostType == OrderCostType.APPROXIMATE) orderCostRecord.orderCostType.sign + costText else costText
                    tvCost.text = costText
                    tvCost.setBackgroundColor(resources.getColor(color))
                    val costTextColor = if (prefs.isDayTheme) R.color.Gray_dark else R.color.Gray
                    tvCost.setTextColor(resources.getColor(costTextColor))
                } else {
                    view.findViewById<TextView>(ViewIds.costText).visibility = View.GONE
                }

                // The same colour goes on every part of the row, so the cost, phone, addresses,
                // rating and row backgrounds all match.
                view.findViewById<TextView>(ViewIds.phoneCatText).setBackgroundColor(resources.getColor(color))
                from.setBackgroundColor(resources.getColor(color))
                to.setBackgroundColor(resources.getColor(color))
                val ratingImage = view.findViewById<ImageView>(ViewIds.ratingImage)
                ratingImage.setBackgroundColor(resources.getColor(color))
                val orderRow = view.findViewById<LinearLayout>(ViewIds.layoutOrderRow)
                orderRow.setBackgroundColor(resources.getColor(color))
                val orderItem = view.findViewById<LinearLayout>(ViewIds.layoutOrderItem)
                // The listener captures this exact order, and each rebind replaces it, so a
                // recycled row never opens the order it showed before.
                orderItem.setOnClickListener { v: View? -> clickItem(order) }
            }
        }

        /**
         * Rows count as the same order when idx matches, and as unchanged only when the whole
         * records are equal.
         */
        private inner class ItemDiffCallback(private val oldList: List<OrderRecord>, private val newList: List<OrderRecord>) : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition].idx == newList[newItemPosition].idx
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition] == newList[newItemPosition]
            }
        }

    }

    /**
     * Cancels the waiting timed reload first, so it cannot fire while this load is running; the
     * next one is scheduled again from onResult.
     */
    private fun loadOrders(showProgress: Boolean) {
        handler.removeCallbacksAndMessages(null)
        startBackgroundTask(showProgress)
    }

    /**
     * Drops the waiting reload so no load is started after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Only a RESULT_OK from the order screen triggers a reload, and this one shows progress
     * because the user is waiting for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCode) {
                loadOrders(true)
            }
        }
    }

    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmreservationlistorder)
        val tvLabelUpRazd = findViewById<TextView>(ViewIds.tvLabelUpRazd)
        tvLabelUpRazd.text = "Предварительные заказы"


        // ++++ УСТАНОВИТЬ ЧЕРНЫЙ ИЛИ БЕЛЫЙ ЦВЕТ ОКНА ++++
        prefs = (applicationContext as TaxiApplication).prefs
        // The background colour depends on prefs, so prefs must be assigned first.
        val orderList = findViewById<RecyclerView>(ViewIds.rvOrderList)
        if (prefs.isDayTheme) orderList.setBackgroundColor(resources.getColor(R.color.day_stoyan_background_color)) else orderList.setBackgroundColor(resources.getColor(R.color.night_stoyan_background_color))
        // The adapter must exist before the first load, because showOrders calls setItems on it.
        adapter = ItemAdapter(::itemClick)
        orderList.adapter = adapter
        // The first load shows the progress indicator; later timed loads do not.
        loadOrders(true)
    }
}
