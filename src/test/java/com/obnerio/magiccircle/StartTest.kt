/*
 * Robolectric tests of start-up through MainActivity. With the permissions and the overlay grant
 * it starts MainService and finishes, and a refusal at either step finishes without a service. The
 * last test seeds slot rows and checks that MainService shows them in both layouts when it starts.
 */
package com.obnerio.magiccircle

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import com.obnerio.magiccircle.TestApp.context
import com.obnerio.magiccircle.utilities.PERMISSION_REQUEST_CODE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * These three are granted up front wherever a test must get past the permission step.
     */
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)

    @Test
    fun grantedStartsServiceThatAddsTheOverlay() {
        shadowOf(context).grantPermissions(*permissions)
        ShadowSettings.setCanDrawOverlays(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedService
        assertEquals(MainService::class.java.name, started.component!!.className)
        assertTrue(activity.isFinishing)
        Robolectric.buildService(MainService::class.java, started).create().startCommand(0, 1)
        TestApp.idle()
        for (layout in listOf(R.id.mainView, R.id.horizontalMainView)) {
            // Each layout's slots carry the indexes "1" to "8" in TestApp.slotIds order, clockwise
            // from top-left.
            assertEquals((1..8).map { "$it" }, TestApp.slotIds.map { TestApp.slot(layout, it).index })
        }
        assertEquals(View.VISIBLE, TestApp.overlay().findViewById<View>(R.id.mainView).visibility)
    }

    @Test
    fun refusedPermissionStartsNothing() {
        // Nothing is granted here, so MainActivity requests the permissions instead of checking
        // the overlay.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PERMISSION_REQUEST_CODE, request.requestCode)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        assertNull(shadowOf(activity).nextStartedService)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overlayGrantIsReadAgainWhenItsScreenReturns() {
        shadowOf(context).grantPermissions(*permissions)
        // Both runs start with no overlay grant, so the activity opens the overlay screen for a
        // result. The grant is set before a cancelled result comes back, and only the granted run
        // starts the service.
        for (granted in listOf(false, true)) {
            ShadowSettings.setCanDrawOverlays(false)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val prompt = shadowOf(activity).nextStartedActivityForResult
            ShadowSettings.setCanDrawOverlays(granted)

            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)

            assertEquals(granted, shadowOf(activity).nextStartedService != null)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun storedSlotsComeBackInBothLayouts() {
        TestApp.installLauncherApp("org.example.mail")
        TestApp.installLauncherApp("org.example.maps")

        // Row "3" names a package that is not installed, so its slot stays empty. Rows "1" and "6"
        // fill ltControl and bControl.
        TestApp.startService("1" to "org.example.mail", "3" to "org.example.removed", "6" to "org.example.maps")

        for (layout in listOf(R.id.mainView, R.id.horizontalMainView)) {
            assertEquals("org.example.mail", TestApp.slot(layout, R.id.ltControl).appInfo!!.packageName)
            assertEquals("org.example.maps", TestApp.slot(layout, R.id.bControl).appInfo!!.packageName)
            assertNull(TestApp.slot(layout, R.id.tControl).appInfo)
            assertNull(TestApp.slot(layout, R.id.rtControl).appInfo)
        }
        // A CloseGuard error naming AbstractCursor.close would mean a database cursor was left
        // open while the rows were loaded.
        assertTrue(ShadowCloseGuard.getErrors().none { "AbstractCursor.close" in it.message!! })
    }
}
