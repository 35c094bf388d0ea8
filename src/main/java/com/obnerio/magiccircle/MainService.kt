/*
 * Shows a floating overlay built from an inflated layout and driven by MainViewModel, and lets the
 * user move it, open apps from its slots and change which app each slot holds. Touches on the
 * overlay body, on an app slot or on the close image all share lastFloatX/lastFloatY and
 * updatePosition, so the overlay follows the finger whichever part is dragged. On release,
 * horizontalCheck may snap it to the top or bottom edge in its horizontal form. Results from the
 * app picker and settings come back through listeners installed in SelectAppHelper and
 * SettingHelper. These persist changes through DatabaseManager, mirror them in appDataList and
 * push them to the view model.
 */
package com.obnerio.magiccircle

import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import com.obnerio.magiccircle.model.AppData
import com.obnerio.magiccircle.utilities.DatabaseManager
import com.obnerio.magiccircle.utilities.LogManager
import com.obnerio.magiccircle.utilities.SelectAppHelper
import com.obnerio.magiccircle.utilities.SelectAppHelper.SelectAppListener
import com.obnerio.magiccircle.utilities.SettingHelper
import com.obnerio.magiccircle.utilities.SettingHelper.SettingListener
import com.obnerio.magiccircle.utilities.SettingManager
import com.obnerio.magiccircle.view.AppControlView
import com.obnerio.magiccircle.view.AppControlView.OnDeleteListener
import com.obnerio.magiccircle.view.HorizontalMainView
import com.obnerio.magiccircle.view.MainView
import com.obnerio.magiccircle.viewModel.MainViewModel
import kotlin.math.abs

class MainService : Service() {
    private var mWindowManager: WindowManager? = null
    private var magicCircleView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Last raw touch position, shared by all three touch handlers, so each ACTION_MOVE shifts the
     * overlay by the distance since the previous event.
     */
    private var lastFloatX = 0f
    private var lastFloatY = 0f
    /**
     * The slot the current gesture or app pick refers to. It is set on a slot press or an
     * empty-slot tap, read by the long-press timer and the picker listener, and cleared once a
     * pick finishes.
     */
    var lastAppControl: AppControlView? = null
    private var mainViewModel: MainViewModel? = null
    private var layoutInflater: LayoutInflater? = null
    /**
     * Not focusable and not touch modal, so key input and touches outside the overlay go to the
     * windows behind it.
     */
    private val windowFlag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    private var databaseManager: DatabaseManager? = null
    /**
     * In-memory copy of the saved slots, used to decide between updating and adding a database
     * row; it stays null if the database returns no array.
     */
    private var appDataList: MutableList<AppData>? = null
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * init must run before createMainView, because createMainView uses the inflater, window
     * manager and database that init sets. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        init()
        createMainView()
        return START_STICKY
    }

    /**
     * Installs this service's listeners in SelectAppHelper and SettingHelper, which deliver picker
     * and settings results back here, and loads the saved settings before the view is built.
     */
    private fun init(){
        mWindowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        layoutInflater = applicationContext.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        SelectAppHelper.selectAppListener = SelectAppControlListener()
        SettingHelper.settingListener = SettingFinishListener()
        databaseManager = DatabaseManager(baseContext)
        SettingManager.load(this)
    }

    private fun createMainView(){
        val appDataArray: Array<AppData>? = databaseManager?.getAllAppData()
        magicCircleView = layoutInflater?.inflate(R.layout.magic_circle_view,null)
        // Dragging the overlay body: ACTION_DOWN records the start, ACTION_MOVE shifts by the
        // delta, and ACTION_UP may snap to an edge. Returning true keeps the gesture's later
        // events coming to this listener.
        magicCircleView?.setOnTouchListener(object :OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastFloatX = event.rawX
                        lastFloatY = event.rawY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - lastFloatX
                        val dy = event.rawY - lastFloatY
                        updatePosition(dx, dy)
                        lastFloatX = event.rawX
                        lastFloatY = event.rawY
                    }
                    MotionEvent.ACTION_UP -> horizontalCheck()
                }
                return true
            }

        })
        mainViewModel = MainViewModel(magicCircleView!!, AppControlTouchListener(),AppControlDeleteListener(),CloseImageTouchListener(),appDataArray,packageManager)
        // appDataList starts as a copy of the same rows the view model received.
        appDataList = appDataArray?.toMutableList()

        // TYPE_APPLICATION_OVERLAY is required from Android O (API 26); older versions use
        // TYPE_PHONE.
        val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        layoutParams = WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, windowType, windowFlag, PixelFormat.TRANSLUCENT)
        // If addView throws, for example without overlay permission, the error is logged and the
        // service keeps running with no view on screen.
        try {
            mWindowManager?.addView(magicCircleView,layoutParams)
        }catch (ex:Exception){
            LogManager.log("Failed to add main view due to $ex",this)
            Log.e("Float", "Failed to add main view due to $ex.")
        }
    }

    /**
     * Each delta is truncated to an int before it is added, so a dy of 7.9 moves y from 100 to
     * 107. While the horizontal form is showing, the main view returns once y is back inside the
     * band. For example, with a screen height of 2000 and a horizontal view height of 200, the
     * limit is 1000-100-10=890, so y=880 brings the main view back and y=895 does not.
     */
    private fun updatePosition(dx:Float,dy:Float){
        val x = layoutParams!!.x + dx.toInt()
        val y = layoutParams!!.y + dy.toInt()
        if(mainViewModel != null && mainViewModel!!.isMainViewVisible.not()) {
            val resolutionCenterHeight = SettingManager.getResolutionHeight()/2
            val horizontalMainView: HorizontalMainView? = magicCircleView?.findViewById(R.id.horizontalMainView)
            val halfHeight = horizontalMainView!!.height/2
            val minimumMainY = resolutionCenterHeight - halfHeight - 10
            if(y < minimumMainY && y > -minimumMainY){
                mainViewModel?.showMainView()
            }
        }
        Log.d("MG","new position = ($x, $y)")
        layoutParams?.x = x
        layoutParams?.y = y
        // The new position is applied whether or not the form changed.
        mWindowManager?.updateViewLayout(magicCircleView, layoutParams)
    }

    /**
     * Runs only while the main view is showing, and y is treated as an offset from the screen
     * center. For example, with a height of 2000 and a main view height of 600, the limit is
     * 1000-300-10=690. A y of 700 snaps to the bottom, a y of -700 snaps to the top, and a y of
     * 500 stays as it is.
     */
    private fun horizontalCheck(){
        if(mainViewModel != null && mainViewModel!!.isMainViewVisible){
            val resolutionCenterHeight = SettingManager.getResolutionHeight()/2
            val mainView: MainView? = magicCircleView?.findViewById(R.id.mainView)
            val halfMainHeight = mainView!!.height/2
            val minimumMainY = resolutionCenterHeight - halfMainHeight - 10
            if(layoutParams!!.y >= minimumMainY){
                mainViewModel?.showHorizontalMainView()
                layoutParams?.x = 0
                if(layoutParams != null) {
                    // Puts the horizontal view's outer edge on the screen edge. With a half height
                    // of 1000 and a view height of 200, y becomes 900.
                    layoutParams?.y = resolutionCenterHeight-magicCircleView!!.findViewById<HorizontalMainView>(R.id.horizontalMainView).height/2
                }

                mWindowManager?.updateViewLayout(magicCircleView, layoutParams)

            }else if(layoutParams!!.y <= -minimumMainY){
                mainViewModel?.showHorizontalMainView()
                layoutParams?.x = 0
                if(layoutParams != null) {
                    layoutParams?.y = -resolutionCenterHeight+magicCircleView!!.findViewById<HorizontalMainView>(R.id.horizontalMainView).height/2
                }
                mWindowManager?.updateViewLayout(magicCircleView, layoutParams)
            }

        }
    }

    /**
     * Hides the whole overlay, not only the main view, while the picker or settings screen is in
     * front.
     */
    fun hideMainView(){
        magicCircleView?.visibility = View.GONE
    }

    private fun showMainView(){
        magicCircleView?.visibility = View.VISIBLE
    }

    inner class AppControlTouchListener : OnTouchListener{
        var isDeleting = false
        private var startX = 0f
        private var startY = 0f
        private var downTime : Long = 0
        private var isMoving = false

        // A long press shows the delete button of the touched app control
        private val deleteTimer = object : CountDownTimer(2000, 2000) {
            override fun onTick(l: Long) {}

            // Fires once, 2000 ms after ACTION_DOWN, unless a move or the release cancels it
            // first. isDeleting then stops the following release from counting as a tap.
            override fun onFinish() {
                lastAppControl?.showDeleteButton()
                isDeleting = true
            }
        }


        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            when(event.action){
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    lastFloatX = event.rawX
                    lastFloatY = event.rawY
                    deleteTimer.start()
                    // Records the pressed slot so the long-press timer knows whose delete button
                    // to show.
                    lastAppControl = v?.parent as AppControlView
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveX = abs(event.rawX - startX)
                    val moveY = abs(event.rawY - startY)
                    // startX/startY are reset on every move, so the 2 px test measures the step
                    // since the previous move event, not the total distance from the press.
                    if(moveX > 2 || moveY > 2) {
                        deleteTimer.cancel()
                        isMoving = true
                    }
                    val dx = event.rawX - lastFloatX
                    val dy = event.rawY - lastFloatY
                    // Dragging a slot moves the whole overlay as well.
                    updatePosition(dx, dy)
                    lastFloatX = event.rawX
                    lastFloatY = event.rawY
                    startX = event.rawX
                    startY = event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    deleteTimer.cancel()
                    // Only a plain tap acts. It is not a tap if the long press fired or the finger
                    // moved. An empty slot opens the app picker, and a filled slot launches its
                    // package if that still has a launch intent.
                    if(isDeleting.not() && isMoving.not()) {
                        if (v != null && v.parent is AppControlView) {
                            val appControl = v.parent as AppControlView
                            // The overlay stays hidden until SelectAppControlListener gets a pick
                            // or a cancel and shows it again.
                            if (appControl.appInfo == null) {
                                lastAppControl = appControl
                                hideMainView()
                                val intent = Intent(baseContext, SelectAppActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }else{
                                val intent = packageManager.getLaunchIntentForPackage(appControl.appInfo!!.packageName)
                                if(intent != null) startActivity(intent)
                            }
                        }
                    }

                    // Every release ends with the same edge snap as the overlay body, then clears
                    // the flags for the next gesture.
                    horizontalCheck()
                    startX = event.rawX
                    startY = event.rawY
                    isDeleting = false
                    isMoving = false
                }
            }
            return true
        }
    }

    inner class CloseImageTouchListener : OnTouchListener{
        var isSetting = false
        private var startX = 0f
        private var startY = 0f
        private var isMoving = false

        // A long press opens the settings screen
        private val settingTimer = object : CountDownTimer(2000, 2000) {
            override fun onTick(l: Long) {
            }

            // isSetting stops the release from closing the overlay.
            // SettingFinishListener.onFinished shows the overlay again.
            override fun onFinish() {
                isSetting = true
                hideMainView()
                val intent = Intent(baseContext,SettingActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }

        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            when(event.action){
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    lastFloatX = event.rawX
                    lastFloatY = event.rawY
                    settingTimer.start()
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveX = abs(event.rawX - startX)
                    val moveY = abs(event.rawY - startY)
                    if(moveX > 2 || moveY > 2) {
                        settingTimer.cancel()
                        isMoving = true
                    }
                    val dx = event.rawX - lastFloatX
                    val dy = event.rawY - lastFloatY
                    updatePosition(dx, dy)
                    lastFloatX = event.rawX
                    lastFloatY = event.rawY
                    startX = event.rawX
                    startY = event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    settingTimer.cancel()
                    // A plain tap removes the overlay, stops the service and kills the app
                    // process, so the steps after this block run only for a long press or a drag.
                    if(isSetting.not() && isMoving.not()) {
                        mWindowManager?.removeView(magicCircleView)
                        stopSelf()
                        Process.killProcess(Process.myPid())
                    }
                    horizontalCheck()
                    startX = event.rawX
                    startY = event.rawY
                    isSetting = false
                    isMoving = false
                }
            }
            return true
        }

    }

    /**
     * Handles the picker's result for lastAppControl. A slot that already has a row is updated,
     * and any other slot gets a new row. A database failure shows a toast, restores the overlay
     * and leaves the list and view unchanged. Without a databaseManager, only memory and the view
     * change.
     */
    private inner class SelectAppControlListener : SelectAppListener{
        override fun onAppSelected(applicationInfo: ApplicationInfo) {
            // A missing slot or an empty index skips the save, but the overlay is still shown
            // below.
            if(lastAppControl != null && lastAppControl!!.index.isNullOrEmpty().not()) {
                val appData = appDataList?.firstOrNull { it.index == lastAppControl?.index }
                if(appData != null){
                    if(databaseManager != null){
                        if(databaseManager!!.updateAppData(lastAppControl!!.index!!,applicationInfo.packageName).not()){
                            Toast.makeText(baseContext, R.string.fail_update,Toast.LENGTH_SHORT).show()
                            showMainView()
                            lastAppControl = null
                            return
                        }
                    }

                    appData.packageName = applicationInfo.packageName
                    mainViewModel?.setAppInfo(lastAppControl!!.index!!,applicationInfo)
                }else{
                    if(databaseManager != null){
                        if(databaseManager!!.addAppData(lastAppControl!!.index!!,applicationInfo.packageName).not()){
                            Toast.makeText(baseContext, R.string.fail_update,Toast.LENGTH_SHORT).show()
                            showMainView()
                            lastAppControl = null
                            return
                        }

                    }
                    appDataList?.add(AppData(lastAppControl!!.index!!,applicationInfo.packageName))
                    mainViewModel?.setAppInfo(lastAppControl!!.index!!,applicationInfo)
                }

            }
            showMainView()
            lastAppControl = null
        }

        /**
         * A cancelled pick changes nothing except showing the overlay again and forgetting the
         * slot.
         */
        override fun onCancelled() {

            showMainView()
            lastAppControl = null
        }

    }


    private inner class SettingFinishListener : SettingListener {
        override fun onFinished() {
            showMainView()
        }

        /**
         * Clears the list and resets the view only when every row was deleted or there is no
         * database; otherwise it shows a toast and keeps the current slots.
         */
        override fun onReset() {
            if(databaseManager == null || databaseManager!!.deleteAll()) {
                appDataList?.clear()
                mainViewModel?.reset()
            }else{
                Toast.makeText(baseContext,R.string.fail_reset, Toast.LENGTH_SHORT).show()
            }
        }

    }

    private inner class AppControlDeleteListener : OnDeleteListener{
        /**
         * The slot is removed from appDataList and reset in the view whatever deleteData returns;
         * a slot with a null index is ignored.
         */
        override fun onDeleteRequest(appControl: AppControlView) {
            if(appControl.index != null){
                if(databaseManager != null) {
                    databaseManager!!.deleteData(appControl.index!!)
                }
                appDataList?.removeAll { it.index == appControl.index }
                mainViewModel?.resetAppControl(appControl.index!!)
            }
        }

    }
}
