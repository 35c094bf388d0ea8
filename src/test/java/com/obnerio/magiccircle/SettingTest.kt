/*
 * Robolectric tests of the settings screen that a long press on the overlay's close image opens.
 * They cover its return button, the auto start switch and the boot broadcast it controls, and the
 * reset of all slots behind a confirm panel. A last test reads LogManager's log file directly,
 * pumping its log thread's looper. Settings persist through SettingManager, and the slot rows
 * through DatabaseManager, which TestApp reads back.
 */
package com.obnerio.magiccircle

import android.content.Intent
import android.view.View
import android.widget.Switch
import com.obnerio.magiccircle.TestApp.context
import com.obnerio.magiccircle.TestApp.overlay
import com.obnerio.magiccircle.TestApp.slot
import com.obnerio.magiccircle.TestApp.storedRows
import com.obnerio.magiccircle.utilities.LogManager
import com.obnerio.magiccircle.utilities.SettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    /** Opens the settings screen as the running overlay's long press on the close image does. */
    private fun openSettings(service: MainService): SettingActivity {
        TestApp.longPress(overlay().findViewById(R.id.closeImageView))
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(service).nextStartedActivity).setup().get()
    }

    @Test
    fun returnShowsTheOverlayAgain() {
        val activity = openSettings(TestApp.startService())
        assertEquals(View.GONE, overlay().visibility)

        activity.findViewById<View>(R.id.returnButton).performClick()

        assertEquals(View.VISIBLE, overlay().visibility)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun autoStartIsStoredAndStartsTheServiceAtBoot() {
        openSettings(TestApp.startService()).findViewById<Switch>(R.id.autoStartSwitch).isChecked = true
        // The close image ends the process: nothing stays in memory until the settings are loaded.
        TestApp.tap(overlay().findViewById(R.id.closeImageView))
        // Clearing the in-memory flag means a started service can only come from BootReceiver
        // reading the stored value again through load.
        SettingManager.autoStart = false

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestApp.idle()

        val started = shadowOf(context).nextStartedService
        assertEquals(MainService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MainService::class.java, started).create().startCommand(0, 1).get()
        TestApp.idle()
        // The reopened screen must show the switch on, as read back from storage.
        val reopened = openSettings(service).findViewById<Switch>(R.id.autoStartSwitch)
        assertTrue(reopened.isChecked)

        // Turning the switch off must be stored too, since the next boot broadcast loads the flag
        // again and now starts nothing.
        reopened.isChecked = false
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestApp.idle()

        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun resetConfirmEmptiesAllSlotsAndCancelKeepsThem() {
        TestApp.installLauncherApp("org.example.mail")
        // Rows "2" and "7" fill tControl and lbControl. Cancel must keep both rows and the
        // lbControl slot.
        val service = TestApp.startService("2" to "org.example.mail", "7" to "org.example.mail")
        val activity = openSettings(service)
        val settingPanel = activity.findViewById<View>(R.id.settingPanel)
        val confirmPanel = activity.findViewById<View>(R.id.confirmPanel)

        activity.findViewById<View>(R.id.resetButton).performClick()
        assertEquals(View.GONE, settingPanel.visibility)
        assertEquals(View.VISIBLE, confirmPanel.visibility)
        activity.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals(View.VISIBLE, settingPanel.visibility)
        assertEquals(2, storedRows().size)
        assertEquals("org.example.mail", slot(R.id.horizontalMainView, R.id.lbControl).appInfo!!.packageName)

        activity.findViewById<View>(R.id.resetButton).performClick()
        activity.findViewById<View>(R.id.confirmButton).performClick()

        assertEquals(emptyMap<String, String>(), storedRows())
        for (layout in listOf(R.id.mainView, R.id.horizontalMainView)) {
            TestApp.slotIds.forEach { assertNull(slot(layout, it).appInfo) }
        }
        assertEquals(activity.getString(R.string.hint_resetAllDone), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, settingPanel.visibility)
        assertEquals(View.GONE, confirmPanel.visibility)
    }

    @Test
    fun logAppendsTimedLinesAndDebugOnlyWhenSet() {
        val file = File(SettingManager.getLogFilePath(context))
        // LogManager writes on its own thread. Idling that thread's looper makes the queued writes
        // land in the file before it is read.
        fun flush() = shadowOf(LogManager.logThread.looper).idle()

        LogManager.log("first", context)
        LogManager.logDebug("hidden", context)
        LogManager.log("second", context)
        flush()
        // isDebug is shared state on the object, so it is set back to false for the tests that
        // follow.
        LogManager.isDebug = true
        LogManager.logDebug("shown", context)
        flush()
        LogManager.isDebug = false

        // The whole file must match: each entry is a newline, a bracketed stamp of digit groups
        // and a space, then the message, in call order. "hidden" was logged while isDebug was
        // false and must not appear.
        val line = "\\[\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}] "
        assertTrue(file.readText(), file.readText().matches(Regex("\n${line}first\n${line}second\n${line}shown")))
        assertFalse(file.readText().contains("hidden"))
    }
}
