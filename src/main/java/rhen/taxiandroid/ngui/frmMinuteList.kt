/*
 * Shows a column of minute buttons and returns the tapped value to the caller under the
 * "minuteTime" extra with RESULT_OK, or RESULT_CANCELED from the back button. onCreate reads three
 * extras whose keys the companion exposes: a flag, a fixed time used when the flag is set, and an
 * arrival time in minutes. With the flag set, only one button is shown. Otherwise each
 * prefs.waitTimes() entry gets a button, and findCurrentIndex chooses which one to mark in bold
 * with asterisks. Every button goes through onMinuteClicked into returnMinute, which ends the
 * activity.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.math.BigDecimal

import lime.taxi.driver.id191.R

import app.currency.format.ru.FourFormWords
import app.currency.format.ru.GrammaticalCase

// Возвращает время (в минутах), которое выбрал пользователь
class frmMinuteList : BaseActivity() {
    /**
     * The word forms are used by inflect to pick the noun that agrees with the number, for
     * example "1 минута", "2 минуты", "5 минут".
     */
    private val minuteForms = FourFormWords("минута", "минуты", "минут", "минуту")

    private fun onMinuteClicked(minute: Int, view: View) {
        this.returnMinute(minute)
    }

    /**
     * Night theme wraps the context in night_btn_style with a transparent background. Day theme
     * uses the platform's default button drawable with black text.
     */
    fun createMinuteButton(minute: Int): Button {
        var button: Button
        if (!this.prefs.isDayTheme) {
            button = Button(ContextThemeWrapper(this.applicationContext, R.style.night_btn_style))
            button.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_default_transparent))
        } else {
            button = Button(this.applicationContext)
            button.setBackgroundDrawable(this.getResources().getDrawable(android.R.drawable.btn_default))
            button.setTextColor(this.getResources().getColor(R.color.Black))
        }

        button.setText(minute.toString() + " " + this.minuteForms.inflect(minute, GrammaticalCase.IMENITEL))
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
        button.setAllCaps(false)
        // The minimum height is 70 dp converted to pixels, e.g. 140 px at a density of 2.0.
        button.setMinimumHeight(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        70.0f,
                        this.getResources().getDisplayMetrics())
                        .toInt()
        )
        button.setOnClickListener { view -> onMinuteClicked(minute, view) }
        return button
    }


    fun onClickBtnBack(view: View) {
        // The caller gets RESULT_CANCELED and no "minuteTime".
        this.setResult(RESULT_CANCELED, Intent())
        this.finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.frmminutelist)

        // All three extras are required: a missing bundle or missing time text throws here.
        val extras = this.getIntent().getExtras()!!

        val predvar = extras.getBoolean(EXT_PREDVAR)
        var predvarTime = extras.getString(EXT_PREDVARTIME)!!
        var arrivingTimeText = extras.getString(EXT_ARRIVING_TIME_MINUTES)!!

        // The arrival text must parse as a decimal or the constructor throws. Any value between
        // zero and one is raised to one, e.g. "0.4" becomes 1, while "0" stays zero and marks no
        // button. BigDecimal's != uses equals, which also compares scale, so "0.0" does not count
        // as zero and likewise becomes 1.
        var arrivingTimeMinutes = BigDecimal(arrivingTimeText)
        if (arrivingTimeMinutes != BigDecimal.ZERO && arrivingTimeMinutes < BigDecimal.ONE) {

            arrivingTimeMinutes = BigDecimal.ONE
        }


        if (predvar) {
            // With the flag set, predvarTime must be integer text, since toInt throws otherwise.
            this.findViewById<LinearLayout>(ViewIds.layoutButtons).addView(this.createMinuteButton(predvarTime.toInt()))
            this.findViewById<TextView>(ViewIds.txtPredvar).setVisibility(View.VISIBLE)
        } else {
            this.findViewById<TextView>(ViewIds.txtPredvar).setVisibility(View.INVISIBLE)


            var current: Int? = null
            if (arrivingTimeMinutes != BigDecimal.ZERO){
                current = findCurrentIndex(this.prefs.waitTimes(), arrivingTimeMinutes)
            }


            val minutes = this.prefs.waitTimes()
            for (time in minutes) {
                val button = this.createMinuteButton(time.toInt())
                // indexOf gives the first position of a value, so if the list repeats the marked
                // value, every copy is marked.
                if (current != null && this.prefs.waitTimes().indexOf(time) == current) {

                    button.setTypeface(Typeface.DEFAULT_BOLD)
                    button.text = "* " + button.text + " *"

                }
                this.findViewById<LinearLayout>(ViewIds.layoutButtons).addView(button)


            }
        }
    }
    // Индекс кнопки, соответствующей времени прибытия
    fun findCurrentIndex(waitTimeList: ArrayList<Int>, arrivingTimeMinutes: BigDecimal): Int? {
        // Walks consecutive pairs (now, next) and returns at the first pair whose range [now,
        // next) holds the arrival time. With [5, 10, 15], 7 gives 1 and 5 gives 0. Reaching the
        // last element means no pair matched, so a time below the first entry gives 0 and any
        // other gives lastIndex: 3 gives 0 and 20 gives 2. An empty list returns null.
        for (time in waitTimeList) {
            if (waitTimeList.lastIndex > waitTimeList.indexOf(time)) {
                val now = time
                val next = waitTimeList[waitTimeList.indexOf(time) + 1]

                if (arrivingTimeMinutes >= now.toBigDecimal() && arrivingTimeMinutes < next.toBigDecimal()) {
                    // The time is already at least now here, so this holds only when it equals
                    // now; any time strictly inside the range selects next's index.
                    if ((now.toDouble() + 0.0).toBigDecimal() >= arrivingTimeMinutes) {
                        return waitTimeList.indexOf(time)
                    }
                    return waitTimeList.indexOf(time) + 1
                }
            } else {        // на случай если время прибытия больше всего списка (то возвожм максимум списка), меньше всего списка - первый
                return if (arrivingTimeMinutes < waitTimeList[0].toBigDecimal()) 0 else waitTimeList.lastIndex
            }

        }
        return null
    }
    /**
     * Puts the chosen value under "minuteTime" with RESULT_OK and closes; this is the only path
     * that returns a minute.
     */
    fun returnMinute(minute: Int) {
        val intent = Intent();
        intent.putExtra("minuteTime", minute)
        setResult(RESULT_OK, intent)
        finish()

    }

    companion object {

        /**
         * The keys stay private; callers get them through the getters below when filling the
         * launching Intent.
         */
        private val EXT_PREDVAR = "ispredvar"
        private val EXT_PREDVARTIME = "predvartime"
        private val EXT_ARRIVING_TIME_MINUTES = "arriving_time_minutes"

        fun getExtraPredvar(): String {
            return EXT_PREDVAR
        }

        fun getExtraPredvarTime(): String {
            return EXT_PREDVARTIME
        }

        fun getExtraArrivingTimeMinutes(): String {
            return EXT_ARRIVING_TIME_MINUTES
        }
    }
}
