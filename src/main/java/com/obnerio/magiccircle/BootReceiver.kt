package com.obnerio.magiccircle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obnerio.magiccircle.utilities.SettingManager

/**
 * Reads SettingManager.autoStart when the device has booted, and starts MainService when it is on.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        SettingManager.load(context)
        if (SettingManager.autoStart) {
            context.startService(Intent(context, MainService::class.java))
        }
    }
}
