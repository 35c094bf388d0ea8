/*
 * Appends timestamped lines to the log file named by SettingManager.getLogFilePath. The writes run
 * on one background HandlerThread, so callers never wait on file I/O. Every write is posted to a
 * single looper, so writes run one at a time in the order they were posted. logDebug writes only
 * while isDebug is true, while log always writes. Any write error is silently dropped.
 */
package com.obnerio.magiccircle.utilities

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.io.FileOutputStream
import java.text.SimpleDateFormat

object LogManager {

    val logThread : HandlerThread
    val logHandler: Handler
    var isDebug : Boolean = false


    init {
        logThread = HandlerThread("Log")
        // The thread must be started before its looper can be handed to the Handler.
        logThread.start()
        logHandler = Handler(logThread.looper)
    }


    fun logDebug(text: String, context: Context) {
        // isDebug is read when the call is made, not when the write later runs.
        if(!isDebug)
            return

        logHandler.post {
            try {
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                // Each entry begins with a newline, then the bracketed timestamp, so the file
                // never ends with a trailing newline.
                val outputString = "\n[" + sdf.format(System.currentTimeMillis()) + "] " + text
                val fos = FileOutputStream(SettingManager.getLogFilePath(context), true)
                fos.write(outputString.toByteArray())
                fos.close()
            }catch (ex: Exception) {
            }
        }
    }


    fun log(text: String, context: Context) {
        logHandler.post {
            try {
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                val outputString = "\n[" + sdf.format(System.currentTimeMillis()) + "] " + text
                val fos = FileOutputStream(SettingManager.getLogFilePath(context), true)
                fos.write(outputString.toByteArray())
                fos.close()
            }catch (ex: Exception) {
            }
        }
    }


    fun log(ex: Exception, context: Context) {
        log(ex.toString(), context)
    }

}
