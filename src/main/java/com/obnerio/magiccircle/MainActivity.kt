package com.obnerio.magiccircle

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.obnerio.magiccircle.utilities.OVERLAY_REQUEST_CODE
import com.obnerio.magiccircle.utilities.PERMISSION_REQUEST_CODE
import com.obnerio.magiccircle.utilities.PermissionManager

/**
 * The launcher entry. It asks for the permissions, then for the overlay grant, starts MainService
 * once both are given and finishes. A refused grant finishes without starting anything.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PermissionManager.checkPermissions(this)) {
            checkOverlay()
        }
    }


    private fun checkOverlay() {
        if (PermissionManager.checkOverlay(this)) {
            startMainService()
        }
    }


    private fun startMainService() {
        startService(Intent(this, MainService::class.java))
        finish()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return
        }

        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            checkOverlay()
        } else {
            finish()
        }
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != OVERLAY_REQUEST_CODE) {
            return
        }

        // The overlay settings screen returns no result code, so the grant itself is read again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            startMainService()
        } else {
            finish()
        }
    }
}
