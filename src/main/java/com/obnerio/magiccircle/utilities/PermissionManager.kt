/*
 * Checks runtime permissions and overlay access for an Activity, and starts the system request
 * flow when something is missing. Both public checks return true only when nothing is missing.
 * Otherwise they return false at once. The user's answer arrives later in the activity's result
 * callbacks, tagged with PERMISSION_REQUEST_CODE or OVERLAY_REQUEST_CODE, so callers must handle
 * those codes and check again.
 */
package com.obnerio.magiccircle.utilities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat

object PermissionManager {

    fun checkPermissions(activity: Activity): Boolean {
        if(checkReadExternalStoragePermission(activity)
            && checkWriteExternalStoragePermission(activity)
            && checkNetworkStatePermission(activity)) {
            return true
        }

        // All three permissions are requested together, even if only one is missing.
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE), PERMISSION_REQUEST_CODE)
        return false
    }


    private fun checkWriteExternalStoragePermission(activity: Activity): Boolean {
        return ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }


    private fun checkReadExternalStoragePermission(activity: Activity): Boolean {
        return ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }


    private fun checkNetworkStatePermission(activity: Activity): Boolean {
        return ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
    }


    fun checkOverlay(activity: Activity) : Boolean {
        // Before API 23 the overlay permission is granted at install, so no runtime check is made.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.packageName))
                activity.startActivityForResult(intent, OVERLAY_REQUEST_CODE)
                return false
            }
        }
        return true
    }
}

/**
 * These top-level codes let the calling activity match its result callbacks to the request that
 * was made.
 */
const val PERMISSION_REQUEST_CODE = 2222
const val OVERLAY_REQUEST_CODE = 1001
