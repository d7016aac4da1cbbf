/*
 * Builds the app's list of runtime permission requests, each pairing permission names with a hint
 * string from resources, and checks or asks for those permissions on an activity. getRequests
 * feeds getAllPermissions, whose flat array can be passed to requestPermissions. getRequestCode
 * exposes the fixed code 201 for callers to pass in and match against the activity's permission
 * and activity results.
 */
package rhen.taxiandroid.system

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import lime.taxi.driver.id191.R
import rhen.taxiandroid.ngui.TaxiApplication

object PermissionHelper {

    private const val requestCode = 201

    fun getRequestCode(): Int {
        return requestCode
    }

    /**
     * Camera and fine location are always listed; notification posting is added only on API 33
     * (Tiramisu) and up, where it is a runtime permission, so older devices get two entries and
     * newer ones three.
     */
    fun getRequests(): List<PermissionRequest> {
        val requestsList = arrayListOf(
            buildCameraRequest(),
            buildLocationRequest()
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestsList.add(buildNotificationRequest())

        return requestsList.toList()
    }

    /**
     * Returns true only when every named permission is already granted, and an empty array also
     * yields true. The system dialog is shown only when askUser is set, a code is given and
     * something is missing. The result reflects the state before asking, so the outcome of the
     * dialog arrives in the activity's permission callback with that code.
     */
    fun requestPermissions(activity: Activity, permissionNames: Array<String>,
                           code: Int? = null, askUser: Boolean = false): Boolean {
        val permissionsToRequest = arrayListOf<String>()

        for (permissionName in permissionNames) {
            if (activity.checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(permissionName)
        }

        if (askUser && code != null && permissionsToRequest.size != 0)
            activity.requestPermissions(permissionsToRequest.toTypedArray(), code)

        return permissionsToRequest.size == 0
    }

    /**
     * Concatenates the permission arrays of all requests in getRequests order, e.g. camera, then
     * fine location, then notifications on API 33 and up.
     */
    fun getAllPermissions(): Array<String> {
        var result = arrayOf<String>()

        for (request in getRequests()) {
            result += request.permissions
        }

        return result
    }

    /**
     * Opens this app's system details screen, where the user can grant permissions that can no
     * longer be requested by dialog, and shows a long toast with guidance; the code returns to the
     * activity's result handler when the user comes back.
     */
    fun openAppSettings(activity: Activity, code: Int) {
        val appSettingsIntent =  Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${TaxiApplication.getApplication().applicationContext.packageName}"))
        activity.startActivityForResult(appSettingsIntent, code)
        Toast.makeText(activity, R.string.settings_help_permissions, Toast.LENGTH_LONG).show()
    }

    private fun buildNotificationRequest(): PermissionRequest {
        return PermissionRequest(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            TaxiApplication.getApplication().getString(R.string.permission_notification_request_hint)
        )
    }

    private fun buildCameraRequest(): PermissionRequest {
        return PermissionRequest(
            arrayOf(Manifest.permission.CAMERA),
            TaxiApplication.getApplication().getString(R.string.permission_camera_request_hint)
        )
    }

    private fun buildLocationRequest(): PermissionRequest {
        return PermissionRequest(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            TaxiApplication.getApplication().getString(R.string.permission_location_request_hint)
        )
    }
}
