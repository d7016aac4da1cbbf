/*
 * Shows the about screen from the frmabout layout and closes it when the cancel button handler
 * runs.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.os.Bundle
import android.view.View

import lime.taxi.driver.id191.R

class frmAbout : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmabout)
    }

    fun onbtnClickCancel(view: View) {
        finish()
    }
}
