/*
 * Robolectric tests of the overlay window that MainService adds: dragging it, its snap to a bar at
 * the upper and lower screen edges, and taps and long presses on slots and the close image. Each
 * test starts the service through TestApp and dispatches synthetic MotionEvents straight to views.
 * Results are read from the window's LayoutParams, view visibility, the stored rows and the
 * shadowed service.
 */
package com.obnerio.magiccircle

import android.os.Process
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import com.obnerio.magiccircle.TestApp.context
import com.obnerio.magiccircle.TestApp.overlay
import com.obnerio.magiccircle.TestApp.overlayParams
import com.obnerio.magiccircle.TestApp.slot
import com.obnerio.magiccircle.TestApp.slotImage
import com.obnerio.magiccircle.TestApp.touch
import com.obnerio.magiccircle.utilities.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private fun view(id: Int): View = overlay().findViewById(id)

    private fun closeImage(layoutId: Int): View = view(layoutId).findViewById(R.id.closeImageView)

    /**
     * Presses at (2,2), moves by the offset and lifts there, then idles the main looper so that
     * work posted there has run before the asserts.
     */
    private fun drag(target: View, dx: Float, dy: Float) {
        touch(target, ACTION_DOWN, 2f, 2f)
        touch(target, ACTION_MOVE, 2f + dx, 2f + dy)
        touch(target, ACTION_UP, 2f + dx, 2f + dy)
        TestApp.idle()
    }

    @Test
    fun fingerOnCircleSlotOrCloseImageMovesTheOverlay() {
        TestApp.startService()

        drag(overlay(), 30f, 20f)
        drag(slotImage(R.id.mainView, R.id.rControl), 10f, -5f)
        drag(closeImage(R.id.mainView), -4f, 15f)

        // The deltas add up: 30 + 10 - 4 = 36 and 20 - 5 + 15 = 30. So each of the three drags
        // moved the window by its full finger offset, and the circle stayed shown.
        assertEquals(36, overlayParams().x)
        assertEquals(30, overlayParams().y)
        assertEquals(View.VISIBLE, view(R.id.mainView).visibility)
    }

    @Test
    fun dropNearAnEdgeSnapsToTheBarAndDraggingAwayBringsTheCircleBack() {
        TestApp.startService()
        val center = SettingManager.getResolutionHeight() / 2
        // band = center - circleHeight / 2 - 10. For example, with center 400 and a 200 px circle,
        // band is 290, so a drop there leaves the circle's lower edge at 390, 10 px inside the
        // half height.
        val band = center - view(R.id.mainView).height / 2 - 10

        drag(overlay(), 40f, band.toFloat())

        assertEquals(View.VISIBLE, view(R.id.horizontalMainView).visibility)
        assertEquals(View.GONE, view(R.id.mainView).visibility)
        assertEquals(0, overlayParams().x)
        val barHalf = view(R.id.horizontalMainView).height / 2
        // The bar's centre is at least center - barHalf, so its lower edge reaches the half
        // height: the bar sits against the lower edge.
        assertTrue(overlayParams().y >= center - barHalf)

        // A small drag along the edge keeps the bar; one out of the edge band brings the circle.
        val barSlot = slotImage(R.id.horizontalMainView, R.id.tControl)
        touch(barSlot, ACTION_DOWN, 2f, 2f)
        touch(barSlot, ACTION_MOVE, 6f, -3f)
        assertEquals(View.VISIBLE, view(R.id.horizontalMainView).visibility)
        touch(barSlot, ACTION_UP, 6f, -3f)
        // Dragging the bar up by a full half height takes it out of the edge band, so the circle
        // layout returns and the bar is hidden.
        drag(view(R.id.horizontalMainView), 0f, -center.toFloat())
        assertEquals(View.VISIBLE, view(R.id.mainView).visibility)
        assertEquals(View.GONE, view(R.id.horizontalMainView).visibility)

        // Moving by -(y + band) lands at y = -band, the mirror of the first drop, near the top
        // edge. The snapped bar is then placed with its top at -center, so its y is -center +
        // barHalf.
        drag(overlay(), 0f, -(overlayParams().y + band).toFloat())

        assertEquals(View.VISIBLE, view(R.id.horizontalMainView).visibility)
        assertEquals(-center + barHalf, overlayParams().y)
    }

    @Test
    fun tapOnFilledSlotLaunchesItsApp() {
        // Row "4" fills the fourth slot clockwise, rControl, in both layouts. The tap goes to the
        // bar layout's copy.
        val mail = TestApp.installLauncherApp("org.example.mail")
        val service = TestApp.startService("4" to "org.example.mail")

        TestApp.tap(slotImage(R.id.horizontalMainView, R.id.rControl))

        assertEquals("org.example.mail", shadowOf(service).nextStartedActivity.component!!.packageName)

        shadowOf(service.packageManager).removeActivity(mail)
        // With the launcher activity removed, the same tap starts no activity at all.
        TestApp.tap(slotImage(R.id.horizontalMainView, R.id.rControl))
        assertNull(shadowOf(service).nextStartedActivity)
    }

    @Test
    fun longPressOnFilledSlotShowsDeleteButtonThatDeletesTheSlot() {
        TestApp.installLauncherApp("org.example.mail")
        val service = TestApp.startService("1" to "org.example.mail")

        // tControl is empty, so its long press shows no delete button. Only the filled ltControl
        // (row "1") gets one, and the long press launches nothing.
        TestApp.longPress(slotImage(R.id.mainView, R.id.tControl))
        assertEquals(View.GONE, slot(R.id.mainView, R.id.tControl).findViewById<View>(R.id.deleteButton).visibility)
        TestApp.longPress(slotImage(R.id.mainView, R.id.ltControl))
        val deleteButton = slot(R.id.mainView, R.id.ltControl).findViewById<View>(R.id.deleteButton)
        assertEquals(View.VISIBLE, deleteButton.visibility)
        assertNull(shadowOf(service).nextStartedActivity)

        deleteButton.performClick()

        // Deleting through one layout clears the stored row and the slot in both layouts.
        assertEquals(emptyMap<String, String>(), TestApp.storedRows())
        assertNull(slot(R.id.mainView, R.id.ltControl).appInfo)
        assertNull(slot(R.id.horizontalMainView, R.id.ltControl).appInfo)
    }

    @Test
    fun tapOnCloseImageRemovesTheOverlayAndEndsTheApp() {
        val service = TestApp.startService()

        TestApp.tap(closeImage(R.id.mainView))

        assertTrue(TestApp.windowViews().none { it.findViewById<View>(R.id.mainView) != null })
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun longPressOnCloseImageOpensSettingsWithOverlayHidden() {
        val service = TestApp.startService()

        // The overlay view is hidden rather than removed, and the service keeps running while
        // settings are open.
        TestApp.longPress(closeImage(R.id.horizontalMainView))

        assertEquals(View.GONE, overlay().visibility)
        assertEquals(SettingActivity::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
