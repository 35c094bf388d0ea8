/*
 * Holds the single global listener that SettingActivity notifies on exit and on confirmed reset.
 */
package com.obnerio.magiccircle.utilities

object SettingHelper {

    var settingListener: SettingListener? = null

    interface SettingListener {
        fun onFinished()
        fun onReset()
    }
}
