/*
 * Row view for one taxi stand record, coloured and labelled by the stand's state and the crew's
 * check-in state. bindData must run before refresh, because it fills the lateinit fields
 * stoyanRec, stateStorage and prefs, which refresh reads. refresh first picks a background colour,
 * which is either a raw ARGB value or a colour resource id. It then fills the name, count and
 * distance text views, resolves any resource id to a colour and adds the theme code from settings.
 * The theme background colour used as the default is read once, at construction.
 */
package rhen.taxiandroid.ngui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList

import lime.taxi.driver.id191.R

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.StoyanRecord
import rhen.taxiandroid.system.AppSettings

class StoyanBox  (context: Context, attrs: AttributeSet) :
        LinearLayout (context, attrs){

    private lateinit var stoyanRec : StoyanRecord
    private lateinit var stateStorage : PacketStoyanFullResponse
    private var orderCount : Int = 0
    private lateinit var prefs : AppSettings
    /**
     * Theme background colour, kept when no rule in refresh picks another.
     */
    private var colorBackground : Int = 0

    init {
        readColorBackground(context)
    }

    /**
     * Formats metres for display. Values under 950 are shown as rounded whole metres: 949.6 gives
     * "950 м". Larger values are shown as kilometres with at most one HALF_UP decimal: 1250 gives
     * "1.3 км" and 2000 gives "2 км", with the decimal separator depending on locale. The result
     * is null when the stand has no orders.
     */
    private fun formatDistance(distance: Double): String? {
        var distance = distance
        var strDistance: String? = null
        if (stoyanRec.orderCount > 0) {
            if (distance < 950) {
                strDistance = "" + Math.round(distance) + " м"
            } else {
                val df = DecimalFormat("#.#")
                df.roundingMode = RoundingMode.HALF_UP
                distance /= 1000
                strDistance = "" + df.format(distance) + " км"
            }
        }
        return strDistance
    }
    /**
     * A null packet is replaced by a freshly built one with empty lists and zero values, so
     * refresh never reads a null stateStorage.
     */
    private fun setStateAndPrefs(stateStorage: PacketStoyanFullResponse?, prefs: AppSettings) {
        this.prefs = prefs
        if (stateStorage == null) {
            this.stateStorage = PacketStoyanFullResponse(ArrayList(), false, 0, 0, ArrayList(), ArrayList(), 0)
        } else {
            this.stateStorage = stateStorage
        }
    }
    private fun readColorBackground(context: Context){

        // Only index 0, colorBackground, is read; the second requested attribute is not used here.
        val arrayAttr: TypedArray = context.theme.obtainStyledAttributes(
                intArrayOf(android.R.attr.colorBackground,
                        android.R.attr.textColorPrimary))
        colorBackground = arrayAttr.getColor(0, 0xFF00FF)
        arrayAttr.recycle()
    }
    fun bindData(stoyanRec: StoyanRecord, stateStorage: PacketStoyanFullResponse, prefs: AppSettings){

        this.stoyanRec = stoyanRec
        orderCount = stoyanRec.orderCount
        setStateAndPrefs(stateStorage, prefs)
    }
    /**
     * backgroundColor sometimes holds an R.color id in a plain Int and is passed to getColor; the
     * annotation silences the resource-type lint check for that.
     */
    @SuppressLint("ResourceType")
    fun refresh() {

        var backgroundColor: Int
        var isColorResource = false
        var ekipPosition = ""

        backgroundColor = colorBackground

        // When the crew is checked in at this very stand, its queue position followed by "/"
        // prefixes the count text.
        if (stateStorage.isCheckedOnStoyan && stoyanRec.idx == stateStorage.currentStoyanId) {
            ekipPosition = ekipPosition + stateStorage.currentStoyanPosition + "/"
        }

        // Colour priority: a stand with isFinishRayon set gets Blue, then the stand where the crew
        // is checked in gets Green, then a stand with orders gets its own RGB or Orange; otherwise
        // the theme background stays.
        if (stoyanRec.isFinishRayon) {
            backgroundColor = R.color.Blue
            isColorResource = true
        } else if (stateStorage.isCheckedOnStoyan && stoyanRec.idx == stateStorage.currentStoyanId) {
            backgroundColor = R.color.Green
            isColorResource = true
        } else if (stoyanRec.orderCount > 0) {
            // An RGB value of 0 counts as no colour and falls back to the Orange resource.
            if (stoyanRec.getColorRGB() != 0) {
                backgroundColor = stoyanRec.getColorRGB() - 0x1000000 // turns 0x00RRGGBB into opaque 0xFFRRGGBB
            } else {
                backgroundColor = R.color.Orange
                isColorResource = true
            }
        }


        // The distance view starts hidden with GONE; only a record with idx -1 can make it
        // visible.
        findViewById<TextView>(ViewIds.stoyanDistance).visibility = View.GONE
        findViewById<TextView>(ViewIds.stoyanName).text = stoyanRec.name
        // A record with idx -1 shows only the order count and the distance to the nearest order;
        // every other stand shows position, crew count and order count.
        if (stoyanRec.idx == -1) {
            findViewById<TextView>(ViewIds.stoyanCount).text = "" + stoyanRec.orderCount
            // The !! throws if no Session instance exists.
            val distance = Session.getInstance()!!.getNearestOrderDistance()
            if (distance != null) {
                // A null from formatDistance (the stand has no orders) leaves the view GONE. A
                // null distance instead makes it INVISIBLE, which keeps its space.
                if (formatDistance(distance) != null) {
                    findViewById<TextView>(ViewIds.stoyanDistance).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.stoyanDistance).text = formatDistance(distance)
                }
            } else {
                findViewById<TextView>(ViewIds.stoyanDistance).visibility = View.INVISIBLE
            }
        } else {
            // Example: queue position 3, ekipCount 5 and orderCount 2 give "3/5-2"; when the crew
            // is not checked in here, the text is "5-2".
            findViewById<TextView>(ViewIds.stoyanCount).text = "" + ekipPosition + stoyanRec.ekipCount + "-" + stoyanRec.orderCount
        }

        // Resource ids chosen above become real colours only here, after every branch has set
        // backgroundColor.
        if (isColorResource) {
            backgroundColor = resources.getColor(backgroundColor)
        }

        // The theme code is added to the colour's integer value, so a code of 0 leaves the colour
        // unchanged and any other code shifts the final ARGB.
        this.setBackgroundColor(backgroundColor + prefs.getThemeCode())
    }
}
