package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import lime.taxi.driver.id191.R
import p.b.c

/**
 * Trampoline: reopens frmTemp with CLEAR_TOP, so it can re-route from the current state, then
 * closes itself.
 */
class frmToMainForm : BaseActivity() {

    private val log6 = c.i(frmToMainForm::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log6.g("onCreate")

        val intent = Intent(this, frmTemp::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

        setContentView(R.layout.frmtomainform)

        // finish() right after setContentView, so this screen's layout is at most shown briefly.
        finish()
    }
}
