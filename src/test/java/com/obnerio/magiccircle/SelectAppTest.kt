/*
 * Robolectric tests of choosing an app for an overlay slot. Tapping an empty slot hides the
 * overlay and starts SelectAppActivity, which these tests build from the started intent and drive
 * by its buttons and the back key. Each test checks the stored rows, the slot in both the circle
 * and bar layouts, whether the overlay shows again and whether the picker finishes. Two launcher
 * apps are installed before each test.
 */
package com.obnerio.magiccircle

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.obnerio.magiccircle.TestApp.overlay
import com.obnerio.magiccircle.TestApp.slot
import com.obnerio.magiccircle.TestApp.slotImage
import com.obnerio.magiccircle.TestApp.storedRows
import com.obnerio.magiccircle.view.AppInfoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectAppTest {
    /**
     * Set by each test before openPicker, which reads the activities this service started.
     */
    private lateinit var service: MainService

    @Before
    fun installApps() {
        TestApp.installLauncherApp("org.example.mail")
        TestApp.installLauncherApp("org.example.maps")
    }

    /** Taps an empty slot of the running overlay and opens the picker that it starts. */
    private fun openPicker(slotId: Int): SelectAppActivity {
        TestApp.tap(slotImage(R.id.mainView, slotId))
        assertEquals(View.GONE, overlay().visibility)
        val started = shadowOf(service).nextStartedActivity
        // The picker is built from the intent the service actually started, so the activity sees
        // that same intent.
        val activity = Robolectric.buildActivity(SelectAppActivity::class.java, started).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.appListLayout)
        // The rows are posted from a background thread, so a single idle may run before they
        // arrive. idleUntil retries until at least one row exists.
        TestApp.idleUntil { list.childCount > 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressView).visibility)
        return activity
    }

    /**
     * single fails the test unless exactly one row shows the package, so it also checks the
     * one-row-per-package rule.
     */
    private fun choose(activity: SelectAppActivity, packageName: String) {
        val list = activity.findViewById<LinearLayout>(R.id.appListLayout)
        (0 until list.childCount).map { list.getChildAt(it) as AppInfoView }
            .single { it.appInfo!!.packageName == packageName }.performClick()
        activity.findViewById<View>(R.id.confirmButton).performClick()
    }

    @Test
    fun chosenAppIsStoredAndShownInBothLayouts() {
        service = TestApp.startService()

        val activity = openPicker(R.id.rtControl)
        choose(activity, "org.example.maps")

        // rtControl is the third slot clockwise, so the choice is stored under row "3".
        assertEquals(mapOf("3" to "org.example.maps"), storedRows())
        assertEquals("org.example.maps", slot(R.id.mainView, R.id.rtControl).appInfo!!.packageName)
        assertEquals("org.example.maps", slot(R.id.horizontalMainView, R.id.rtControl).appInfo!!.packageName)
        assertEquals(View.VISIBLE, overlay().visibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun slotWithAnEmptyRowIsUpdatedAndADeletedSlotIsStoredAgain() {
        // Row "5" (rbControl) starts with an empty package and must end holding maps. The slot
        // emptied from row "1" must then accept a choice and store it again.
        service = TestApp.startService("5" to "", "1" to "org.example.mail")
        choose(openPicker(R.id.rbControl), "org.example.maps")

        TestApp.longPress(slotImage(R.id.mainView, R.id.ltControl))
        slot(R.id.mainView, R.id.ltControl).findViewById<View>(R.id.deleteButton).performClick()
        choose(openPicker(R.id.ltControl), "org.example.maps")

        assertEquals(mapOf("1" to "org.example.maps", "5" to "org.example.maps"), storedRows())
    }

    @Test
    fun returnOrBackLeavesTheSlotEmptyAndShowsTheOverlay() {
        service = TestApp.startService()
        // Both ways out are tried in turn, each on a fresh picker. The back key is sent as a down
        // and up pair.
        for (leave in listOf<(SelectAppActivity) -> Unit>(
            { it.findViewById<View>(R.id.returnButton).performClick() },
            { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
              it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) })) {
            val activity = openPicker(R.id.lControl)

            leave(activity)

            assertEquals(emptyMap<String, String>(), storedRows())
            assertNull(slot(R.id.mainView, R.id.lControl).appInfo)
            assertEquals(View.VISIBLE, overlay().visibility)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun confirmWithNothingChosenKeepsThePickerOpen() {
        service = TestApp.startService()
        val activity = openPicker(R.id.bControl)

        activity.findViewById<View>(R.id.confirmButton).performClick()

        assertEquals(activity.getString(R.string.hint_noAppSelected), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // While the picker is still open, the overlay stays hidden and nothing is stored.
        assertEquals(View.GONE, overlay().visibility)
        assertEquals(emptyMap<String, String>(), storedRows())
    }
}
