/*
 * Lists the tariffs stored in the application prefs as one column of full-width buttons and
 * returns the tapped tariff to the caller. populateTariffs sizes the grid, builds one TariffItem
 * per prefs entry and gives the list to TariffAdapter before attaching the adapter. The adapter's
 * click listener puts the item's fields into a result intent, sets RESULT_OK and finishes the
 * activity. An empty tariff list shows a notice instead of buttons.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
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

class frmButtonList : BaseActivity() {

    fun onClickBtnCansel(v: View) {
        finish()
    }

    @SuppressLint("WrongConstant")
    private fun populateTariffs() {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val grid: GridView = findViewById(ViewIds.gvButtons)
        val lp = grid.layoutParams
        // The grid takes 85% of the screen height, e.g. 1920 px gives 1632.
        lp.height = (dm.heightPixels * 0.85).toInt()
        lp.width = dm.widthPixels
        grid.layoutParams = lp
        grid.numColumns = 1
        val adapter = TariffAdapter(this)
        val tariffItems: MutableList<TariffItem> = ArrayList()
        // Each prefs entry is destructured into index and name; the name becomes the body, while
        // caption and date keep their empty defaults.
        for ((idx, name) in (applicationContext as TaxiApplication).prefs.tariffs) {
            val item = TariffItem()
            item.body = name
            item.idx = idx
            tariffItems.add(item)
        }
        // Must be assigned before the adapter is attached, because getCount reads the lateinit
        // list and would throw if it were unset.
        adapter.buttonList = tariffItems
        if (tariffItems.size > 0) {
            findViewById<TextView>(ViewIds.tvEmptyList).visibility = View.GONE
        } else {
            findViewById<TextView>(ViewIds.tvEmptyList).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tvEmptyList).setText("НЕТ ДОСТУПНЫХ ТАРИФОВ")
        }
        findViewById<GridView>(ViewIds.gvButtons).adapter = adapter
        findViewById<GridView>(ViewIds.gvButtons).setOnItemClickListener { parent : AdapterView<*>, v : View, position : Int, id: Long ->
            Toast.makeText(
                this,
                "Выбран пункт списка: " + (v as Button).text,
                2000
            ).show()

        }

    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.frmmessagelist)
        populateTariffs()

    }

    inner class TariffItem {
        var idx = 0
        var date: String = ""
        var caption: String = ""
        var body: String = ""

        /**
         * With an empty date only the body is shown; otherwise the text is "date - body", e.g. "A
         * - B".
         */
        fun getDisplayText(): String {
            return if ("" == date) body else "$date - $body"
        }
    }

    inner class TariffAdapter(private val context: Context) : BaseAdapter() {

        /**
         * Supplied by populateTariffs; positions index straight into this list.
         */
        lateinit var buttonList: List<TariffItem>

        override fun getCount(): Int {
            return buttonList.size
        }

        override fun getItem(position: Int): TariffItem {
            return buttonList[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        // create a new Button for each item referenced by the Adapter
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val btn: Button
            if (convertView == null) { // if it's not recycled, initialize some attributes
                btn = Button(context)

                btn.layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            } else {
                btn = convertView as Button
            }

            btn.text = buttonList[position].getDisplayText()
            // Set on every bind, so a recycled button always points at its current position rather
            // than the one it was created for.
            btn.tag = position
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            btn.minLines = 2
            // The listener reads the position back from the tag, so the result matches the item
            // now shown on this button.
            btn.setOnClickListener { view ->
                val idx = (view as Button).tag as Int

                val item = getItem(idx)
                val intent = Intent()
                intent.putExtra("caption", item.caption)
                intent.putExtra("idx", item.idx)
                intent.putExtra("body", item.body)
                intent.putExtra("date", item.date)

                // The caller reads "idx", "body", "caption" and "date" from this intent; the
                // activity is then closed through the adapter's context.
                this@frmButtonList.setResult(Activity.RESULT_OK, intent);
                (context as Activity).finish();
            }
            return btn
        }
    }
}
