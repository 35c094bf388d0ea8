/*
 * Keeps two copies of an eight-slot app layout, mainView and horizontalMainView, both found inside
 * magicCircleView, so that they show the same apps. Construction first finds each layout's close
 * image and its eight AppControlView slots, gives them the shared listeners and assigns each slot
 * a string index from "1" to "8". It then fills slots from the saved appData by matching package
 * names against the device's launcher activities. Afterwards callers change slots by index with
 * setAppInfo or resetAppControl, or clear every slot with reset, and each call updates the
 * matching slot in both layouts. showMainView and showHorizontalMainView switch which layout is
 * shown and record the choice in isMainViewVisible.
 */
package com.obnerio.magiccircle.viewModel

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import com.obnerio.magiccircle.R
import com.obnerio.magiccircle.model.AppData
import com.obnerio.magiccircle.view.AppControlView
import com.obnerio.magiccircle.view.HorizontalMainView
import com.obnerio.magiccircle.view.MainView

/**
 * A null appData leaves every slot unfilled. packageManager is used only once, during
 * construction, to list launcher activities.
 */
class MainViewModel(
    val magicCircleView: View,
    val touchListener: View.OnTouchListener,
    val deleteListener: AppControlView.OnDeleteListener,
    val closeImageTouchListener: View.OnTouchListener,
    private val appData: Array<AppData>?,
    private val packageManager: PackageManager
) {
    /**
     * Fields starting with m_ hold views from mainView, and fields starting with h_ hold the
     * matching views from horizontalMainView. They are nullable because findViewById can return
     * null. Every use goes through a safe call, so a view missing from a layout is silently
     * skipped instead of throwing.
     */
    private var mainView: MainView? = null
    private var m_ltControl: AppControlView? = null
    private var m_tControl: AppControlView? = null
    private var m_rtControl: AppControlView? = null
    private var m_rControl: AppControlView? = null
    private var m_rbControl: AppControlView? = null
    private var m_bControl: AppControlView? = null
    private var m_lbControl: AppControlView? = null
    private var m_lControl: AppControlView? = null
    private var m_closeImageView: ImageView? = null

    private var horizontalMainView: HorizontalMainView? = null
    private var h_ltControl: AppControlView? = null
    private var h_tControl: AppControlView? = null
    private var h_rtControl: AppControlView? = null
    private var h_rControl: AppControlView? = null
    private var h_rbControl: AppControlView? = null
    private var h_bControl: AppControlView? = null
    private var h_lbControl: AppControlView? = null
    private var h_lControl: AppControlView? = null
    private var h_closeImageView: ImageView? = null

    /**
     * Only showMainView and showHorizontalMainView change this flag. Construction does not touch
     * either layout's visibility, so until one of them is called the flag holds its default of
     * true.
     */
    var isMainViewVisible = true

    /**
     * The two init methods must run before binding, because binding writes into the slot fields
     * they fill. If the order were swapped, every field would still be null and the safe calls
     * would skip each saved app.
     */
    init {
        initMainView()
        initHorizontalMainView()

        // Bind each saved app to its slot in both layouts
        val intent = Intent(Intent.ACTION_MAIN, null)
        // Querying ACTION_MAIN with CATEGORY_LAUNCHER lists the activities a launcher can start.
        // The query runs once, outside the loop, and its result is reused for every saved entry.
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val launcherActivities = packageManager.queryIntentActivities(intent, 0)
        appData?.forEach {
            // Entries whose packageName is null or empty are skipped and leave their slot
            // unfilled.
            if (!it.packageName.isNullOrEmpty()) {
                // A saved package with no launcher activity here any more leaves its slot empty.
                // If a package has several launcher activities, the first one the query returned
                // is used.
                val resolveInfo = launcherActivities.firstOrNull { resolve ->
                    resolve.activityInfo.packageName == it.packageName
                } ?: return@forEach

                // The index strings here must match the ones assigned by setIndex in the init
                // methods. For example, an entry with index "4" fills rControl in both layouts. An
                // index outside "1" to "8" matches no branch, so the entry is dropped.
                when (it.index) {
                    "1" -> {
                        m_ltControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_ltControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "2" -> {
                        m_tControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_tControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "3" -> {
                        m_rtControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_rtControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "4" -> {
                        m_rControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_rControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "5" -> {
                        m_rbControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_rbControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "6" -> {
                        m_bControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_bControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "7" -> {
                        m_lbControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_lbControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                    "8" -> {
                        m_lControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                        h_lControl?.setAppInfo(resolveInfo.activityInfo.applicationInfo)
                    }
                }
            }
        }
    }

    /**
     * The close image and the slots are looked up inside mainView rather than in magicCircleView
     * directly. Because of this, the same ids can be used again in horizontalMainView and still
     * resolve to separate view instances.
     */
    private fun initMainView() {
        mainView = magicCircleView.findViewById(R.id.mainView)
        m_closeImageView = mainView?.findViewById(R.id.closeImageView)
        // Both close images share one listener, so a touch behaves the same whichever layout is
        // showing.
        m_closeImageView?.setOnTouchListener(closeImageTouchListener)

        m_ltControl = mainView?.findViewById(R.id.ltControl)
        m_tControl = mainView?.findViewById(R.id.tControl)
        m_rtControl = mainView?.findViewById(R.id.rtControl)
        m_rControl = mainView?.findViewById(R.id.rControl)
        m_rbControl = mainView?.findViewById(R.id.rbControl)
        m_bControl = mainView?.findViewById(R.id.bControl)
        m_lbControl = mainView?.findViewById(R.id.lbControl)
        m_lControl = mainView?.findViewById(R.id.lControl)
        // Every slot in both layouts gets the same touchListener and deleteListener, so all
        // sixteen slots report to the same two listeners. The index set on each view is what tells
        // the slots apart.
        m_ltControl?.setTouchListener(touchListener, deleteListener)
        m_tControl?.setTouchListener(touchListener, deleteListener)
        m_rtControl?.setTouchListener(touchListener, deleteListener)
        m_rControl?.setTouchListener(touchListener, deleteListener)
        m_rbControl?.setTouchListener(touchListener, deleteListener)
        m_bControl?.setTouchListener(touchListener, deleteListener)
        m_lbControl?.setTouchListener(touchListener, deleteListener)
        m_lControl?.setTouchListener(touchListener, deleteListener)
        // Slots in the same position get the same index in both layouts. This is what lets a
        // single index address a pair of views in setAppInfo and resetAppControl.
        m_ltControl?.setIndex("1")
        m_tControl?.setIndex("2")
        m_rtControl?.setIndex("3")
        m_rControl?.setIndex("4")
        m_rbControl?.setIndex("5")
        m_bControl?.setIndex("6")
        m_lbControl?.setIndex("7")
        m_lControl?.setIndex("8")
    }

    /**
     * Mirrors initMainView for the horizontal layout, using identical ids and indexes so that each
     * index maps to one view in each layout.
     */
    private fun initHorizontalMainView() {
        horizontalMainView = magicCircleView.findViewById(R.id.horizontalMainView)
        h_closeImageView = horizontalMainView?.findViewById(R.id.closeImageView)
        h_closeImageView?.setOnTouchListener(closeImageTouchListener)

        h_ltControl = horizontalMainView?.findViewById(R.id.ltControl)
        h_tControl = horizontalMainView?.findViewById(R.id.tControl)
        h_rtControl = horizontalMainView?.findViewById(R.id.rtControl)
        h_rControl = horizontalMainView?.findViewById(R.id.rControl)
        h_rbControl = horizontalMainView?.findViewById(R.id.rbControl)
        h_bControl = horizontalMainView?.findViewById(R.id.bControl)
        h_lbControl = horizontalMainView?.findViewById(R.id.lbControl)
        h_lControl = horizontalMainView?.findViewById(R.id.lControl)
        h_ltControl?.setTouchListener(touchListener, deleteListener)
        h_tControl?.setTouchListener(touchListener, deleteListener)
        h_rtControl?.setTouchListener(touchListener, deleteListener)
        h_rControl?.setTouchListener(touchListener, deleteListener)
        h_rbControl?.setTouchListener(touchListener, deleteListener)
        h_bControl?.setTouchListener(touchListener, deleteListener)
        h_lbControl?.setTouchListener(touchListener, deleteListener)
        h_lControl?.setTouchListener(touchListener, deleteListener)
        h_ltControl?.setIndex("1")
        h_tControl?.setIndex("2")
        h_rtControl?.setIndex("3")
        h_rControl?.setIndex("4")
        h_rbControl?.setIndex("5")
        h_bControl?.setIndex("6")
        h_lbControl?.setIndex("7")
        h_lControl?.setIndex("8")
    }

    /**
     * Sets the same appInfo, which may be null, on the chosen slot in both layouts. Unlike
     * construction, it does not check the launcher activities and uses whatever appInfo it is
     * given. An unknown index does nothing.
     */
    internal fun setAppInfo(index: String,appInfo: ApplicationInfo?) {
        when (index) {
            "1" -> {
                m_ltControl?.setAppInfo(appInfo)
                h_ltControl?.setAppInfo(appInfo)
            }
            "2" -> {
                m_tControl?.setAppInfo(appInfo)
                h_tControl?.setAppInfo(appInfo)
            }
            "3" -> {
                m_rtControl?.setAppInfo(appInfo)
                h_rtControl?.setAppInfo(appInfo)
            }
            "4" -> {
                m_rControl?.setAppInfo(appInfo)
                h_rControl?.setAppInfo(appInfo)
            }
            "5" -> {
                m_rbControl?.setAppInfo(appInfo)
                h_rbControl?.setAppInfo(appInfo)
            }
            "6" -> {
                m_bControl?.setAppInfo(appInfo)
                h_bControl?.setAppInfo(appInfo)
            }
            "7" -> {
                m_lbControl?.setAppInfo(appInfo)
                h_lbControl?.setAppInfo(appInfo)
            }
            "8" -> {
                m_lControl?.setAppInfo(appInfo)
                h_lControl?.setAppInfo(appInfo)
            }
        }
    }
    /**
     * Resets the chosen slot in both layouts together, so the two layouts stay matched. An index
     * outside "1" to "8" does nothing.
     */
    internal fun resetAppControl(index: String){
        when (index) {
            "1" -> {
                m_ltControl?.reset()
                h_ltControl?.reset()
            }
            "2" -> {
                m_tControl?.reset()
                h_tControl?.reset()
            }
            "3" -> {
                m_rtControl?.reset()
                h_rtControl?.reset()
            }
            "4" -> {
                m_rControl?.reset()
                h_rControl?.reset()
            }
            "5" -> {
                m_rbControl?.reset()
                h_rbControl?.reset()
            }
            "6" -> {
                m_bControl?.reset()
                h_bControl?.reset()
            }
            "7" -> {
                m_lbControl?.reset()
                h_lbControl?.reset()
            }
            "8" -> {
                m_lControl?.reset()
                h_lControl?.reset()
            }
        }

    }
    /**
     * Resets all eight slots in each layout, sixteen views in all. Calling it on a slot that is
     * already empty just resets that slot again.
     */
    internal fun reset(){
        m_ltControl?.reset()
        m_tControl?.reset()
        m_rtControl?.reset()
        m_rControl?.reset()
        m_rbControl?.reset()
        m_bControl?.reset()
        m_lbControl?.reset()
        m_lControl?.reset()
        h_ltControl?.reset()
        h_tControl?.reset()
        h_rtControl?.reset()
        h_rControl?.reset()
        h_rbControl?.reset()
        h_bControl?.reset()
        h_lbControl?.reset()
        h_lControl?.reset()
    }

    /**
     * GONE, unlike INVISIBLE, also removes the hidden layout from the layout pass, so it takes up
     * no space. The flag is updated last, after both visibilities are set.
     */
    internal fun showMainView() {
        mainView?.visibility = View.VISIBLE
        horizontalMainView?.visibility = View.GONE
        isMainViewVisible = true
    }

    /**
     * Mirrors showMainView: the horizontal layout is shown, the main layout is hidden with GONE,
     * and the flag is set to false.
     */
    internal fun showHorizontalMainView() {
        horizontalMainView?.visibility = View.VISIBLE
        mainView?.visibility = View.GONE
        isMainViewVisible = false
    }
}
