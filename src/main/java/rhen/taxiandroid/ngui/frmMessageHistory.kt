/*
 * Shows the stored message history as a one-column grid of message bubbles and lets the user tap
 * one to return it to the caller as a result. computeResult fetches the list through
 * session.messageHistory(), and onResult hands it to onMessagesLoaded. That method closes the
 * screen on null and otherwise passes the list to renderMessages. renderMessages builds the
 * adapter and its click listener only on the first call; later loads from onResume just swap the
 * list and redraw. The inner adapter draws dispatcher messages with the left layout and all others
 * with the right one, styled by the day or night theme.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat

import lime.taxi.driver.id191.R
import rhen.taxiandroid.protocol.MessageRecord

class frmMessageHistory : BackgroundTaskActivity<List<MessageRecord>?>() {
    /**
     * Formats each message date as day.month hour:minute, e.g. 05.03 14:07; the inner adapter
     * reads it in getView.
     */
    private var dateFormat = SimpleDateFormat("dd.MM HH:mm")
    /**
     * Stays null until the first renderMessages call, and its presence is what keeps the grid
     * listener from being registered a second time.
     */
    private var adapter: MessageAdapter? = null

    /**
     * Receives only non-null lists, because onMessagesLoaded finishes the activity on null before
     * calling this.
     */
    private fun renderMessages(messages: List<MessageRecord>) {
        findViewById<GridView>(ViewIds.gridView).setNumColumns(1)

        // Only the first render creates the adapter and the click listener; later renders skip
        // this block and only refresh the data below.
        if (this.adapter == null) {
            this.adapter = MessageAdapter()
            findViewById<GridView>(ViewIds.gridView).setAdapter(this.adapter)
            // A tapped message goes back to frmHistory, which shows it.
            findViewById<GridView>(ViewIds.gridView).setOnItemClickListener { _, _, position, _ ->
                val m = this.adapter!!.getItem(position)
                // The extras carry the tapped message's title, body and msgDate under "caption",
                // "body" and "date"; finishing right after lets the caller's onActivityResult read
                // them.
                setResult(RESULT_OK, Intent().putExtra("caption", m.title).putExtra("body", m.body).putExtra("date", m.msgDate))
                finish()
            }
        }
        val ad = this.adapter
        if (ad != null) {
            ad.setMessages(messages)
            // notifyDataSetChanged makes the grid query getCount and getView again for the new
            // list.
            ad.notifyDataSetChanged()
        }
        // The scroll runs only for a non-empty list, because size - 1 would be -1 for an empty
        // one.
        if (messages.size == 0) {
            findViewById<TextView>(ViewIds.txtNoData).setText("НЕТ ДАННЫХ")
            findViewById<TextView>(ViewIds.txtNoData).setVisibility(View.VISIBLE)
        } else {
            findViewById<TextView>(ViewIds.txtNoData).setVisibility(View.GONE)
            // Puts the last item, e.g. position 9 of 10, at the top edge with zero offset and zero
            // duration.
            findViewById<GridView>(ViewIds.gridView).smoothScrollToPositionFromTop(messages.size - 1, 0, 0)
        }
    }

    /**
     * The view argument is unused; the button listener in onCreate only forwards it.
     */
    private fun openMessageList(view: View) {
        startActivity(Intent(baseContext, frmMessageList::class.java))
    }

    /**
     * Calling finish without setResult leaves the result unset, so a caller waiting for one gets
     * RESULT_CANCELED with no extras.
     */
    fun onClickBtnCansel(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView and throws
        // otherwise, so this call must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)// убрать сверху заголовок
        setContentView(R.layout.frmmessagehistory)

        findViewById<Button>(ViewIds.btnNewMessage).setOnClickListener { v -> openMessageList(v) }
        findViewById<LinearLayout>(ViewIds.layoutMain).setBackgroundColor(if (this.prefs.isDayTheme) Color.parseColor("#5F5F5F") else this.resources.getColor(R.color.Black))
        findViewById<TextView>(ViewIds.txtTitle).setBackgroundColor(if (this.prefs.isDayTheme) this.resources.getColor(R.color.Gray_light) else Color.parseColor("#444444"))

        // onResume runs right after onCreate, so a fresh launch also reaches
        // startBackgroundTask(false) there.
        startBackgroundTask()

    }


    override fun onResume() {
        super.onResume()

        // Reloads in the background, e.g. after returning from a new message.
        startBackgroundTask(false)

    }

    /**
     * Runs as the loader's background work. The list it returns reaches onResult.
     */
    override fun computeResult(): List<MessageRecord>? {
        return this.session.messageHistory()
    }

    /**
     * Receives exactly what computeResult returns, either a list of MessageRecord or null.
     */
    override fun onResult(result: List<MessageRecord>?) {
        onMessagesLoaded(result)
    }

    protected fun onMessagesLoaded(messages: List<MessageRecord>?) {
        // A null list closes the activity without setting a result, so renderMessages is never
        // reached with null.
        if (messages == null) {
            finish()
            return
        }

        this.renderMessages(messages)
    }


    inner class MessageAdapter : BaseAdapter() {
        /**
         * Starts empty, so getCount returns 0 until setMessages is first called.
         */
        private var messages: List<MessageRecord> = ArrayList()

        fun setMessages(messages: List<MessageRecord>) {
            // Stores the reference without copying; the grid only picks up the new contents after
            // renderMessages calls notifyDataSetChanged.
            this.messages = messages
        }

        override fun getCount(): Int {
            return this.messages.size
        }

        override fun getItem(position: Int): MessageRecord{
            // Throws for a position outside 0..size-1; the click listener only passes positions
            // that come from the grid.
            return this.messages.get(position)
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0
        }

        /**
         * convertView is not reused: each call inflates either the left or the right layout,
         * depending on whether the sender type is the dispatcher constant.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val message = this.messages[position]
            val isSenderDispatcher = message.senderType == MessageRecord.TYPE_SENDER_DISPATHER
            var vi: View
            val inflater = this@frmMessageHistory.layoutInflater

            if (isSenderDispatcher)
                vi = inflater.inflate(R.layout.message_item_left, null)
            else
                vi = inflater.inflate(R.layout.message_item_right, null)

            val metrics = DisplayMetrics()
            this@frmMessageHistory.getWindowManager().getDefaultDisplay().getMetrics(metrics)
            // Caps the body width at four fifths of the screen width, e.g. a 1080 px wide display
            // gives 864 px.
            vi.findViewById<TextView>(ViewIds.txtBody).setMaxWidth(metrics.widthPixels * 4 / 5)
            vi.findViewById<TextView>(ViewIds.txtTitle).setText(if (isSenderDispatcher) "Диспетчер:" else "Вы:")
            vi.findViewById<TextView>(ViewIds.txtBody).setText(message.body)
            vi.findViewById<TextView>(ViewIds.txtDate).setText(this@frmMessageHistory.dateFormat.format(message.date))
            // The theme flag selects the bubble drawable (incoming or outgoing, day or night) and
            // one shared text colour for the title, body and date.
            if (this@frmMessageHistory.prefs.isDayTheme) {
                if (isSenderDispatcher) {
                    vi.findViewById<LinearLayout>(ViewIds.layoutMessage).setBackgroundDrawable(this@frmMessageHistory.resources.getDrawable(R.drawable.message_background_in_day))
                } else {
                    vi.findViewById<LinearLayout>(ViewIds.layoutMessage).setBackgroundDrawable(this@frmMessageHistory.resources.getDrawable(R.drawable.message_background_out_day))
                }
                vi.findViewById<TextView>(ViewIds.txtTitle)
                    .setTextColor(this@frmMessageHistory.resources.getColor(R.color.Black))
                vi.findViewById<TextView>(ViewIds.txtBody)
                    .setTextColor(this@frmMessageHistory.resources.getColor(R.color.Black))
                vi.findViewById<TextView>(ViewIds.txtDate)
                    .setTextColor(this@frmMessageHistory.resources.getColor(R.color.Black))
            } else {
                if (isSenderDispatcher) {
                    vi.findViewById<LinearLayout>(ViewIds.layoutMessage).setBackgroundDrawable(this@frmMessageHistory.resources.getDrawable(R.drawable.message_background_in_night))
                } else {
                    vi.findViewById<LinearLayout>(ViewIds.layoutMessage).setBackgroundDrawable(this@frmMessageHistory.resources.getDrawable(R.drawable.message_background_out_night))
                }
                vi.findViewById<TextView>(ViewIds.txtTitle).setTextColor(this@frmMessageHistory.resources.getColor(R.color.night_text_color))
                vi.findViewById<TextView>(ViewIds.txtBody).setTextColor(this@frmMessageHistory.resources.getColor(R.color.night_text_color))
                vi.findViewById<TextView>(ViewIds.txtDate).setTextColor(this@frmMessageHistory.resources.getColor(R.color.night_text_color))
            }

            return vi
        }

    }


}
