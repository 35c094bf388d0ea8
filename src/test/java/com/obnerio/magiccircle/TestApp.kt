package com.obnerio.magiccircle

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import com.obnerio.magiccircle.utilities.DatabaseManager
import com.obnerio.magiccircle.view.AppControlView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Shared steps of the tests: the app, its launcher apps, the running overlay and a finger. */
object TestApp {
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** Installs a package with a launcher activity, as the picker and MainViewModel query them. */
    fun installLauncherApp(packageName: String): ComponentName {
        val component = ComponentName(packageName, "$packageName.Main")
        val packageManager = shadowOf(context.packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return component
    }

    /** Starts MainService as MainActivity does; returns it with its overlay laid out. */
    fun startService(vararg rows: Pair<String, String>): MainService {
        val database = DatabaseManager(context)
        rows.forEach { database.addAppData(it.first, it.second) }
        val service = Robolectric.buildService(MainService::class.java).create().startCommand(0, 1).get()
        idle()
        return service
    }

    fun windowViews(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    fun overlay(): View = windowViews().single { it.findViewById<View>(R.id.mainView) != null }

    fun overlayParams(): WindowManager.LayoutParams = overlay().layoutParams as WindowManager.LayoutParams

    /** The eight slots' ids, clockwise from top-left (slot "1".."8"). */
    val slotIds = listOf(R.id.ltControl, R.id.tControl, R.id.rtControl, R.id.rControl,
        R.id.rbControl, R.id.bControl, R.id.lbControl, R.id.lControl)

    /** A slot of one layout (R.id.mainView or R.id.horizontalMainView). */
    fun slot(layoutId: Int, slotId: Int): AppControlView =
        overlay().findViewById<View>(layoutId).findViewById(slotId)

    fun slotImage(layoutId: Int, slotId: Int): View = slot(layoutId, slotId).findViewById(R.id.controlImageView)

    fun storedRows(): Map<String, String> =
        DatabaseManager(context).getAllAppData()!!.associate { it.index to it.packageName }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(view, MotionEvent.ACTION_UP, 5f, 5f)
    }

    /** A press held for the 2 s of the service's CountDownTimers. */
    fun longPress(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 5f, 5f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        touch(view, MotionEvent.ACTION_UP, 5f, 5f)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds, for work posted from other threads. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}
