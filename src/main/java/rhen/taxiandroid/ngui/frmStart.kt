package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import lime.taxi.driver.id191.R
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.register.frmRegisterInfo
import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.PermissionHelper

/**
 * The launcher: the licence first (declining ends the app), then the permissions; its buttons open
 * the settings, the registration and the about screen, and Connect starts the Session.
 */
class frmStart : Activity() {
    private lateinit var prefs: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmstart)
        prefs = (applicationContext as TaxiApplication).prefs
        if (savedInstanceState == null) checkLicense()
    }

    private fun checkLicense() {
        if (prefs.isLicenseNeeded) startActivityForResult(Intent(this, frmLicenseInfo::class.java), REQUEST_LICENSE)
        else checkPermissions()
    }

    private fun checkPermissions() {
        if (!PermissionHelper.requestPermissions(this, PermissionHelper.getAllPermissions()))
            startActivityForResult(Intent(this, frmRuntimePermissionInfo::class.java), REQUEST_PERMISSIONS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_LICENSE -> if (resultCode == RESULT_OK) checkPermissions() else finish()
            REQUEST_PERMISSIONS -> if (resultCode == RESULT_OK) checkPermissions() else finish()
            REQUEST_PREFS -> data?.extras?.let { extras ->
                if (extras.containsKey("param_posyvnoi")) prefs.savePozyvnoi(extras.getInt("param_posyvnoi"))
                extras.getString("param_password")?.let { prefs.savePassword(it) }
            }
        }
    }

    fun onClickBtnSettings(view: View) {
        startActivityForResult(Intent(this, frmPrefs::class.java), REQUEST_PREFS)
    }

    fun onClickBtnRegister(view: View) {
        startActivity(Intent(this, frmRegisterInfo::class.java))
    }

    fun onClickBtnAbout(view: View) {
        startActivity(Intent(this, frmAbout::class.java))
    }

    fun onClickBtnConnect(view: View) {
        startService(Intent(this, Session::class.java))
    }

    companion object {
        private const val REQUEST_LICENSE = 1
        private const val REQUEST_PERMISSIONS = 2
        private const val REQUEST_PREFS = 3
    }
}
