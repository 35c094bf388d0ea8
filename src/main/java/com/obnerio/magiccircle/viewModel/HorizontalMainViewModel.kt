/*
 * Bundles a main view, three listeners, an optional AppData array and a PackageManager into one
 * holder built through its constructor.
 */
package com.obnerio.magiccircle.viewModel

import android.content.pm.PackageManager
import android.view.View
import com.obnerio.magiccircle.model.AppData
import com.obnerio.magiccircle.view.AppControlView

/**
 * The view and listeners are public read-only properties; appData, which may be null, and
 * packageManager are private.
 */
class HorizontalMainViewModel(

    val mainView: View,

    val touchListener: View.OnTouchListener,

    val deleteListener: AppControlView.OnDeleteListener,

    val closeImageTouchListener: View.OnTouchListener,

    private val appData: Array<AppData>?,

    private val packageManager: PackageManager,

    ) {
}
