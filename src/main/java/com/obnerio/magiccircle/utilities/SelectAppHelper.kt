/*
 * Holds one global listener that is told either which ApplicationInfo was selected or that the
 * selection was cancelled.
 */
package com.obnerio.magiccircle.utilities

import android.content.pm.ApplicationInfo

object SelectAppHelper {
    var selectAppListener: SelectAppListener? = null

    interface SelectAppListener {
        fun onAppSelected(applicationInfo: ApplicationInfo)
        fun onCancelled()
    }
}
