package com.obnerio.magiccircle.utilities

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * App settings kept in shared preferences. load() must run where the app's code starts (the
 * service, the boot receiver) before the other members are used.
 */
object SettingManager {

    private lateinit var appContext: Context
    private lateinit var preferences: SharedPreferences

    var autoStart: Boolean = false


    fun load(context: Context) {
        appContext = context.applicationContext
        preferences = appContext.getSharedPreferences("setting", Context.MODE_PRIVATE)
        autoStart = preferences.getBoolean("autoStart", false)
    }


    fun save() {
        preferences.edit().putBoolean("autoStart", autoStart).apply()
    }


    /**
     * The screen height in px.
     */
    fun getResolutionHeight(): Int {
        return appContext.resources.displayMetrics.heightPixels
    }


    fun getLogFilePath(context: Context): String {
        return File(context.filesDir, "log.txt").path
    }
}
