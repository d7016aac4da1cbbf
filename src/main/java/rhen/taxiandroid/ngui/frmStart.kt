/*
 * Runs the startup chain. The licence screen comes first, then the permissions, then the update
 * check and then the file sync. Each screen's answer comes back through onActivityResult, keyed by
 * the companion's request codes, and moves the chain on or ends the app. TaskDialogController runs
 * each task behind a progress dialog and reports the outcome to onTaskComplete. The AppSettings in
 * prefs are shared with the tasks and the settings screen.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import lime.taxi.driver.id191.R
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.register.frmRegisterInfo
import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.PermissionHelper
import rhen.taxiandroid.system.task.BaseTask
import rhen.taxiandroid.system.task.SyncTask
import rhen.taxiandroid.system.task.TaskCompleteListener
import rhen.taxiandroid.system.task.TaskDialogController
import rhen.taxiandroid.system.task.UpdateCheckTask

/**
 * The launcher: the licence first (declining ends the app), then the permissions, then the update
 * check and the download of the changed files; its buttons open the settings, the registration and
 * the about screen, and Connect starts the Session.
 */
class frmStart : Activity(), TaskCompleteListener {
    private lateinit var prefs: AppSettings
    /**
     * It is built once in onCreate, and each startTask call passes in a fresh ProgressDialog for
     * that task.
     */
    private lateinit var updateRunner: TaskDialogController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmstart)
        prefs = (applicationContext as TaxiApplication).prefs
        updateRunner = TaskDialogController(this, ProgressDialog(this))
        // The chain starts only on first creation, so a recreated activity, such as after
        // rotation, does not show the licence or run the check again.
        if (savedInstanceState == null) checkLicense()
    }

    private fun checkLicense() {
        if (prefs.isLicenseNeeded) startActivityForResult(Intent(this, frmLicenseInfo::class.java), REQUEST_LICENSE)
        else checkPermissions()
    }

    private fun checkPermissions() {
        // When requestPermissions returns false, the info screen opens; its RESULT_OK calls this
        // method again, so the loop goes on until requestPermissions returns true.
        if (!PermissionHelper.requestPermissions(this, PermissionHelper.getAllPermissions()))
            startActivityForResult(Intent(this, frmRuntimePermissionInfo::class.java), REQUEST_PERMISSIONS)
        else updateRunner.startTask(UpdateCheckTask(prefs), ProgressDialog(this))
    }

    /**
     * A listed change starts the download once the controller has let go of the check; a newer
     * version that the download reports is told to the driver.
     */
    override fun onTaskComplete(task: BaseTask) {
        // A cancelled task, or one whose result is false, ends the chain there.
        if (task.isCancelled || !task.get()) return
        if (task is UpdateCheckTask) window.decorView.post {
            updateRunner.startTask(SyncTask(prefs), ProgressDialog(this).apply {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                // The bar counts KiB, and integer division truncates: a totalSize of 2 097 152
                // gives a max of 2048, and 1023 bytes gives 0.
                max = prefs.fileStore.totalSize / 1024
            })
        } else Toast.makeText(this, "Доступна новая версия ${prefs.fileStore.nameVersion}", Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result other than RESULT_OK, including leaving with Back, closes the launcher.
            REQUEST_LICENSE -> if (resultCode == RESULT_OK) checkPermissions() else finish()
            REQUEST_PERMISSIONS -> if (resultCode == RESULT_OK) checkPermissions() else finish()
            // A null intent or null extras saves nothing, and each value is saved only when it is
            // present, so a missing callsign never becomes getInt's default of 0.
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
        // Every tap calls startService again, so the Session service is started or sent the intent
        // once more.
        startService(Intent(this, Session::class.java))
    }

    companion object {
        private const val REQUEST_LICENSE = 1
        private const val REQUEST_PERMISSIONS = 2
        private const val REQUEST_PREFS = 3
    }
}
