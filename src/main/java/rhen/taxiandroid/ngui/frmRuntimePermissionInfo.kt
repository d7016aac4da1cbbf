/*
 * Drives the runtime-permission request for every permission PermissionHelper lists and redraws
 * the state of each permission group. The request button asks for them through PermissionHelper,
 * and the system's answer arrives in onRequestPermissionsResult. That method finishes when nothing
 * was denied; otherwise it redraws the list, clears the stored request state and, if every denied
 * permission can no longer be asked for, offers to open the app settings. Each resume after the
 * first checks again, so coming back from settings with everything granted also finishes the
 * screen.
 */
package rhen.taxiandroid.ngui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import lime.taxi.driver.id191.R

import rhen.taxiandroid.system.AppSettings
import rhen.taxiandroid.system.PermissionHelper

/**
 * Shows each permission group's state. Finishes with RESULT_OK once everything in
 * PermissionHelper.getAllPermissions() is granted.
 */
class frmRuntimePermissionInfo : Activity() {
    /**
     * Used to reset the stored permission request state after a denial.
     */
    private lateinit var prefs: AppSettings
    private lateinit var inflater: LayoutInflater
    /**
     * Kept so that only one settings dialog is shown at a time and so onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null
    private val permissions = PermissionHelper.getAllPermissions()
    /**
     * The first resume follows onCreate directly and only redraws the list; later resumes, such as
     * coming back from settings, also check the permissions again.
     */
    private var firstResume = true
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.frmruntimepermission)
        inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        prefs = (getApplicationContext() as TaxiApplication).prefs

        findViewById<Button>(ViewIds.btnCancel).setOnClickListener(View.OnClickListener { v: View? -> finish() })
        findViewById<Button>(ViewIds.btnRequestPermissions).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Runtime requests exist only from API 23; on older versions the button does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A true return is taken to mean everything is already granted, so the screen
                    // finishes at once without waiting for a callback.
                    if (PermissionHelper.requestPermissions(this@frmRuntimePermissionInfo, permissions, PermissionHelper.getRequestCode(), true)) finishWithResult()
                }
            }
        })
    }

    private fun finishWithResult() {
        val resultIntent = Intent()
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Other request codes are ignored, and so are empty result arrays, which an interrupted
        // request can deliver.
        if (requestCode == PermissionHelper.getRequestCode() && grantResults.size > 0) {
            var countDenied = 0
            var countStateDenied = 0
            val dialogRequestPermissionsText = StringBuilder()
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    countDenied += 1
                    // A denial with no rationale to show means the system will not ask again, so
                    // only those permissions add their text to the settings message.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        if (permissions[i] == Manifest.permission.CAMERA) dialogRequestPermissionsText.append(getString(R.string.permission_required_camera))
                        if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION) dialogRequestPermissionsText.append(getString(R.string.permission_required_location))
                        if (permissions[i] == Manifest.permission.POST_NOTIFICATIONS) dialogRequestPermissionsText.append(getString(R.string.permission_required_notification))
                        countStateDenied += 1
                    }
                }
            }
            if (countDenied == 0) {
                finishWithResult()
            } else {
                refreshPermissionItems()
                prefs.setPermissionRequestState(null)
                // The dialog appears only when every denied permission is blocked this way. For
                // example, with two denied and one still askable, no dialog is shown and the
                // button can ask again.
                if (countDenied == countStateDenied) {
                    showSettingsDialog(dialogRequestPermissionsText.toString())
                }
            }
        }
    }

    protected override fun onResume() {
        super.onResume()
        refreshPermissionItems()
        if (!firstResume) {
            if (PermissionHelper.requestPermissions(this, permissions)) finishWithResult()
        }
        firstResume = false
    }

    private fun showSettingsDialog(dialogRequestPermissionsText: String) {
        // Skips building a new dialog while one is still on screen.
        if (dialog == null || !dialog!!.isShowing) {
            dialog = AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.permission_dialog_open_settings_title))
                    .setMessage(getString(R.string.permission_dialog_open_settings_message, dialogRequestPermissionsText))
                    .setPositiveButton(getString(R.string.permission_dialog_open_settings_button_ok),
                            DialogInterface.OnClickListener { dialog: DialogInterface?, whichButton: Int ->
                                PermissionHelper.openAppSettings(this, PermissionHelper.getRequestCode())
                            }).show()
        }
    }

    /**
     * Rebuilds the whole list on each call, with a green icon for a granted group and a gray one
     * otherwise. Below API 23 the screen finishes without setting RESULT_OK.
     */
    private fun refreshPermissionItems() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = findViewById<LinearLayout>(ViewIds.layoutPermissionList)
            permissionList.removeAllViews()
            for (request in PermissionHelper.getRequests()) {
                val item = inflater.inflate(R.layout.permission_info_item, null)
                val tvRequestName = item.findViewById<TextView>(ViewIds.tvRequestName)
                tvRequestName.text = request.requestHint
                val ivRequestIcon = item.findViewById<ImageView>(ViewIds.ivRequestIcon)
                ivRequestIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_check_circle))
                // With a group's permissions this call serves as the granted check for that
                // group's row.
                if (PermissionHelper.requestPermissions(this, request.permissions)) ivRequestIcon.setColorFilter(resources.getColor(android.R.color.holo_green_dark), PorterDuff.Mode.SRC_IN) else ivRequestIcon.setColorFilter(resources.getColor(R.color.Gray_light), PorterDuff.Mode.SRC_IN)
                findViewById<LinearLayout>(ViewIds.layoutPermissionList).addView(item)
            }
        } else finish()
    }
}
