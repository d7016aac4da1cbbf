/*
 * Lets the user choose a preset message text, one button per entry of prefs.statusLabels, or type
 * a custom one, and then confirm it. A tap on a button either stores its label with default
 * recipient values or opens frmInputText, whose result fills the same three fields. Both paths
 * meet in confirmSelection, which opens frmConfirmation. Only when that returns RESULT_OK does
 * onActivityResult either open the dialer for the current order's phone or call
 * session.sendMessage, and then the screen closes. The fields selectedText, ekipId and
 * forDispatcher are shared state that must be set before confirmSelection runs.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast

import lime.taxi.driver.id191.R

class frmMessageList : BaseActivity() {
    /**
     * The recipient fields and the text are set by the last button tap or input result and are
     * read only after confirmation.
     */
    private var forDispatcher = false
    private var ekipId = 0
    private var selectedText = ""
    private lateinit var buttonAdapter: ButtonAdapter

    /**
     * These two request codes separate the results in onActivityResult: 1 is the typed-text screen
     * and 2 is the confirmation.
     */
    private val requestCodeCustom = 1
    private val requestConfirm = 2


    private fun confirmSelection() {
        val intent = Intent(this, frmConfirmation::class.java)
        intent.putExtra("namebutton", "ОТПРАВИТЬ")
        // The prompt repeats the chosen text after a blank line, so the user sees exactly what
        // will be sent.
        intent.putExtra("text", "ОТПРАВИТЬ СООБЩЕНИЕ?\n\n" + this.selectedText)
        intent.putExtra("iconid", R.drawable.message)
        intent.putExtra("visiblebtn", true)
        startActivityForResult(intent, this.requestConfirm)
    }

    @SuppressLint("WrongConstant")
    private fun setupGrid(items: Array<out String>) {
        findViewById<GridView>(ViewIds.gvButtons).setNumColumns(1)

        // The adapter is created only here, so buttonAdapter is initialised once onCreate has
        // called setupGrid.
        this.buttonAdapter = ButtonAdapter(this)
        this.buttonAdapter.setItems(items)
        findViewById<GridView>(ViewIds.gvButtons).setAdapter(this.buttonAdapter)
        findViewById<GridView>(ViewIds.gvButtons).setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long -> onItemPicked(parent, view, position, id) })


        // An empty label array still gets an adapter; the no-data text is shown in place of the
        // buttons.
        if (items.size == 0) {
            findViewById<TextView>(ViewIds.tvEmptyList).setText("НЕТ ДАННЫХ")
            findViewById<TextView>(ViewIds.tvEmptyList).setVisibility(View.VISIBLE)
        } else {
            findViewById<TextView>(ViewIds.tvEmptyList).setVisibility(View.GONE)
        }
    }

    private fun onItemPicked(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The view is the Button built by getView, which is what makes this cast hold for these
        // rows.
        val button = view as Button
        Toast.makeText(this, "Выбран пункт списка: " + button.text, 2000).show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Typed-text result: a missing "text" extra makes the cast throw, a missing "ekip" becomes
        // -1 and a missing "forDisp" becomes true, which matches the values set for preset
        // buttons.
        if (resultCode == RESULT_OK &&
                requestCode == this.requestCodeCustom && data != null) {
            selectedText = data.getStringExtra("text") as String
            ekipId = data.getIntExtra("ekip", -1)
            forDispatcher = data.getBooleanExtra("forDisp", true)
            confirmSelection()

        }
        // The two request codes differ, so at most one of these blocks runs per callback. A
        // cancelled confirmation runs neither, and the list stays open for another choice.
        if (resultCode == RESULT_OK && requestCode == requestConfirm) {
            // If the lowercased text contains both words while an order is active with a non-empty
            // phone, the dialer opens with that number instead of a message being sent; e.g.
            // "Соедините с клиентом" dials the client.
            if (selectedText.toLowerCase().contains("соедините")
                    && selectedText.toLowerCase().contains("клиентом")
                    && session.clientState.isOnOrder()
                    && "" != session.clientState.orderRecord.phone) {
                startActivity(Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:" + session.clientState.orderRecord.phone)))
            } else {
                this.session.sendMessage(forDispatcher, ekipId, selectedText)
            }
            // Both branches close the list once the confirmed action has started.
            finish()

        }
    }


    fun onClickBtnCansel(view: View) {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)// убрать сверху заголовок
        setContentView(R.layout.frmmessagelist)
        setupGrid(prefs.statusLabels)
    }


    inner class ButtonAdapter(private val context: Context) : BaseAdapter() {

        /**
         * setupGrid replaces this array through setItems before the adapter is attached to the
         * grid.
         */
        private var items: Array<out String> = arrayOf("aaa")


        override fun getCount(): Int {
            return this.items.size
        }

        override fun getItem(position: Int): String {
            return this.items[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        fun setItems(items: Array<out String>) {
            this.items = items
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled convertView is reused as the Button, and only new buttons get layout
            // params. Text, style and listener are reset every time because a recycled button may
            // still hold another row's values.
            var button = convertView as Button?
            if (convertView == null) {
                button = Button(this.context)
                // Each button fills the row width.
                button.setLayoutParams(AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            button!!.setTypeface(null, Typeface.BOLD)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f)
            button.setText(this.items[position])
            button.setMinLines(2)
            button.setOnClickListener { view -> onOptionClicked(view) }
            return button
        }

        /**
         * The label alone decides the path: exactly "Другое" opens free-text input, and any other
         * label is confirmed with forDispatcher true and ekipId -1.
         */
        private fun onOptionClicked(view: View) {
            val button = view as Button
            if (button.text.toString() == "Другое") {
                startActivityForResult(
                        Intent(baseContext, frmInputText::class.java),
                        this@frmMessageList.requestCodeCustom)
            } else {
                this@frmMessageList.selectedText = button.text.toString()
                this@frmMessageList.ekipId = -1
                this@frmMessageList.forDispatcher = true
                this@frmMessageList.confirmSelection()
            }
        }

    }

}
