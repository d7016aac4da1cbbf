/*
 * Trampoline that starts frmTemp with CLEAR_TOP and no extras, so frmTemp reads the session's
 * pending-state queue. It then finishes itself at once.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import lime.taxi.driver.id191.R
import org.slf4j.LoggerFactory

class frmToMainForm : BaseActivity() {

    private val logger = LoggerFactory.getLogger(frmToMainForm::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")

        val intent = Intent(this, frmTemp::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

        setContentView(R.layout.frmtomainform)

        finish()
    }
}
