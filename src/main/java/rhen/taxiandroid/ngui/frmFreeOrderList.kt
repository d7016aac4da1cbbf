/*
 * Shows a list of orders, either the free orders (for one stand, or for all stands when the index
 * is -1) or the driver's own orders, and reloads it from the session every five seconds. onCreate
 * reads the intent extras, starts the free-order state and runs the first load with a dialog. Each
 * load's result goes through onResult, which updates the adapter and posts the next load, so the
 * polling continues as a chain. Every start and the final onDestroy first clear the handler, so at
 * most one reload is ever pending. Tapping a row selects that order in the session and opens
 * either the offer screen or the order history.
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
import java.text.DecimalFormat
import lime.taxi.driver.id191.R
import rhen.taxiandroid.protocol.OrderCostType
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.system.SoundPlayer

class frmFreeOrderList : BackgroundTaskActivity<List<OrderRecord>>() {
    private lateinit var adapter: OrderAdapter
    /**
     * -1 selects the free orders of all stands in currentOrders. The value is also handed to the
     * sound player on resume.
     */
    private var stoyanIdx: Int = 0
    private lateinit var stoyanName: String
    private var freeList: Boolean = false
    private lateinit var soundPlayer: SoundPlayer
    /**
     * Bound to the main looper, so delayed reloads are started on the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())

    private fun startRefresh(showDialog: Boolean) {
        // Drops any pending delayed reload so that it cannot start a second load alongside this
        // one.
        refreshHandler.removeCallbacksAndMessages(null)
        startBackgroundTask(showDialog)
    }

    // Reloads the list again after five seconds.
    private fun scheduleRefresh() {
        refreshHandler.removeCallbacksAndMessages(null)
        refreshHandler.postDelayed({ startRefresh(showDialog = false) }, 5000)
    }

    /**
     * The list becomes INVISIBLE rather than GONE, so it keeps its space while the empty text is
     * shown. The adapter is still given the empty list, which removes the old rows.
     */
    private fun showOrders(orders: List<OrderRecord>) {
        if (orders.isEmpty()) {
            findViewById<TextView>(ViewIds.emptyListText).visibility = View.VISIBLE
            findViewById<RecyclerView>(ViewIds.orderList).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(ViewIds.emptyListText).visibility = View.GONE
            findViewById<RecyclerView>(ViewIds.orderList).visibility = View.VISIBLE
        }
        adapter.submit(orders)
    }

    /**
     * In the free list the order goes to the offer screen with the "freeorder" extra, and the
     * free-order state is stopped. Otherwise the tap only selects the order and opens its history.
     */
    private fun itemClick(row: OrderRecord) {
        if (freeList){
            session.selectFreeOrder(row)
            val intent = Intent(this, frmOrderPredlag::class.java).putExtra("freeorder", true)
            startActivity(intent)
            session.freeOrderState().stop()
        } else {
            session.selectOrder(row)
            startActivity(Intent(this, frmOrderHistory::class.java))
        }
    }

    /**
     * The list built here is what onResult receives and displays. currentOrders picks its source.
     */
    override fun computeResult() = currentOrders()

    @Suppress("UNUSED_PARAMETER")
    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmfreeorderlist)
        findViewById<RecyclerView>(ViewIds.orderList).setBackgroundColor(
            resources.getColor(
                if (prefs.isDayTheme) R.color.day_stoyan_background_color
                else R.color.night_stoyan_background_color
            )
        )
        adapter = OrderAdapter(::itemClick)
        findViewById<RecyclerView>(ViewIds.orderList).adapter = adapter
        // The caller must supply extras, or the !! throws. A missing "stoyanidx" reads as 0, a
        // missing "freelist" reads as false, and a missing name becomes an empty title.
        val bundle = intent.extras!!
        stoyanIdx = bundle.getInt("stoyanidx")
        stoyanName = bundle.getString("stoyanname") ?: ""
        freeList = bundle.getBoolean("freelist")
        findViewById<TextView>(ViewIds.stoyanTitle).text = stoyanName
        soundPlayer = TaxiApplication.getApplication().soundPlayer

        // Paired with the stop in itemClick when a free order is chosen, and in onDestroy for
        // every other way out of the list.
        session.freeOrderState().start()

        startRefresh(showDialog = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, a reload posted by scheduleRefresh could still fire after the activity is
        // gone.
        refreshHandler.removeCallbacksAndMessages(null)
        session.freeOrderState().stop()
    }

    override fun onPause() {
        super.onPause()
        // onResume sets the status back to this list's stand index.
        soundPlayer.setStatus(-1)
    }

    override fun onResume() {
        super.onResume()
        soundPlayer.setStatus(stoyanIdx)
        soundPlayer.setEnabled(false)
    }

    override fun onResult(result: List<OrderRecord>) {
        showOrders(result)
        // Posting the next reload only after a result arrives keeps loads from overlapping,
        // however long one takes.
        scheduleRefresh()
    }

    /**
     * For example, with freeList true and stoyanIdx -1 the result is session.freeOrders(). With
     * stoyanIdx 3 it is stoyanFreeOrders(3).orders. With freeList false it is session.orders(),
     * whatever the index.
     */
    fun currentOrders(): List<OrderRecord> {
        return if (freeList) {
            if (stoyanIdx == -1) session.freeOrders()
            else session.stoyanFreeOrders(stoyanIdx).orders
        } else session.orders()
    }

    private inner class OrderAdapter(
        private val clickItem: (OrderRecord) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<OrderRecord> = arrayListOf()

        fun getItem(position: Int): OrderRecord {
            return items[position]
        }

        /**
         * The diff runs against the old items before they are replaced. The items must already be
         * the new list when the updates are dispatched, because the rebinds that follow read from
         * it.
         */
        fun submit(newItems: List<OrderRecord>) {
            val result = DiffUtil.calculateDiff(OrderDiffCallback(items, newItems))
            items = newItems
            result.dispatchUpdatesTo(this)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Uses the order's idx as the row id, the same key the diff uses for identity.
         */
        override fun getItemId(position: Int): Long {
            return items[position].idx.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ordergrid, parent, false) as LinearLayout
            return OrderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is OrderViewHolder) holder.bind(getItem(position))
        }

        private inner class OrderDiffCallback(
            private val oldItems: List<OrderRecord>,
            private val newItems: List<OrderRecord>
        ) : DiffUtil.Callback() {

            override fun getOldListSize(): Int {
                return oldItems.size
            }

            override fun getNewListSize(): Int {
                return newItems.size
            }

            /**
             * Relies on OrderRecord equality. A record with the same idx that no longer compares
             * equal is rebound in place.
             */
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition] == newItems[newItemPosition]
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Rows with the same idx count as one order, so a changed order is updated in
                // place instead of being removed and inserted again.
                return oldItems[oldItemPosition].idx == newItems[newItemPosition].idx
            }
        }

        private inner class OrderViewHolder(private val itemLayout: ViewGroup) : RecyclerView.ViewHolder(itemLayout) {

            fun bind(row: OrderRecord) {
                itemLayout.findViewById<TextView>(ViewIds.phoneCatText).text = row.phoneCat
                // The rating picture is shown only in the free list and only for a positive
                // rating. Ratings 1 to 5 each select their own drawable.
                if (freeList && row.rating > 0) {
                    val iv = itemLayout.findViewById<ImageView>(ViewIds.ratingImage)
                    iv.visibility = View.VISIBLE
                    if (row.rating == 1) {
                        iv.setImageResource(R.drawable.ratingww1)
                    }
                    if (row.rating == 2) {
                        iv.setImageResource(R.drawable.ratingww2)
                    }
                    if (row.rating == 3) {
                        iv.setImageResource(R.drawable.ratingww3)
                    }
                    if (row.rating == 4) {
                        iv.setImageResource(R.drawable.ratingww4)
                    }
                    if (row.rating == 5) {
                        iv.setImageResource(R.drawable.ratingww5)
                    }
                } else {
                    itemLayout.findViewById<ImageView>(ViewIds.ratingImage).visibility = View.INVISIBLE
                }
                // The distance is divided by 1000 and shown with one decimal at most, using the
                // default locale's separator. For example, 2340 becomes "2.3км. " followed by the
                // pickup text, and 3000 becomes "3км. ". A zero distance, or the preference
                // switched off, shows the pickup text alone.
                if (row.distance > 0 && prefs.freeOrderListShowDistance) {
                    val df = DecimalFormat("#.#")
                    itemLayout.findViewById<TextView>(ViewIds.fromText).text = df.format(row
                        .distance / 1000f) + "км. " + row.from
                } else itemLayout.findViewById<TextView>(ViewIds.fromText).text = row.from
                itemLayout.findViewById<TextView>(ViewIds.toText).text = "-> " + row.to
                var colorId = R.color.Blue_dark
                if (prefs.isDayTheme) colorId = R.color.White
                val color = resources.getColor(colorId)
                itemLayout.findViewById<TextView>(ViewIds.phoneCatText).setBackgroundColor(color)
                itemLayout.findViewById<TextView>(ViewIds.fromText).setBackgroundColor(color)
                itemLayout.findViewById<TextView>(ViewIds.toText).setBackgroundColor(color)
                itemLayout.findViewById<ImageView>(ViewIds.ratingImage).setBackgroundColor(color)
                itemLayout.findViewById<LinearLayout>(ViewIds.layoutOrderRow).setBackgroundColor(color)
                // The listener is set again on each bind so that it captures the row now in this
                // view.
                itemLayout.findViewById<LinearLayout>(ViewIds.layoutOrderItem).setOnClickListener { clickItem(row) }
                // compareTo ignores scale, so 0.00 counts as zero here, just as 0 does. Any cost
                // that is zero or below, or has an UNKNOWN type, hides the cost view.
                if (prefs.showCostInOrderList
                    && row.orderCostRecord.orderCostType != OrderCostType.UNKNOWN
                    && row.orderCostRecord.cost.compareTo(BigDecimal.ZERO) > 0) {
                    val currency = CurrencyCode.of(prefs.currency)
                    val formatSet = FormatSet(currency)
                    val textView = itemLayout.findViewById<TextView>(ViewIds.costText)
                    textView.visibility = View.VISIBLE
                    val strCost = formatSet.currencyFormatter.formatShort(row.orderCostRecord.cost)
                    // Only an APPROXIMATE cost gets its type's sign in front of the short currency
                    // text.
                    val costText =
                        if (row.orderCostRecord.orderCostType == OrderCostType.APPROXIMATE) row.orderCostRecord.orderCostType.sign + strCost
                        else strCost
                    textView.text = costText
                    textView.setBackgroundColor(color)
                    textView.setTextColor(resources.getColor(if (prefs.isDayTheme) R.color.Gray_dark else R.color.Gray))
                } else {
                    itemLayout.findViewById<TextView>(ViewIds.costText).visibility = View.GONE
                }
            }
        }

    }

}
