package io.zalbevo.gremotecontrol

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.zalbevo.gremotecontrol.standin.StandInUpdateServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleTabTest : Harness() {

    @Before
    fun connectAndOpenVehicle() {
        connect()
        tab(R.id.nav_vehicle)
        await("the vehicle's settings") { text(R.id.fieldWheelDiam) == "200" }
    }

    @Test
    fun anEditedFieldIsSentToTheVehicle() {
        val field = view<EditText>(R.id.fieldWheelDiam)
        field.setText("250")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        await("the new wheel diameter") { vehicle.values[5] == 250f }
        await("the settings read back") { vehicle.received.count { it == "GR DEVICE GET" } >= 2 }
        idle(100)
        assertEquals("250", text(R.id.fieldWheelDiam))
    }

    @Test
    fun aNewerFirmwareIsFetchedAndInstalled() {
        StandInUpdateServer(12).use { server ->
            view<android.view.View>(R.id.rowUpdates).performClick()
            await("the update offer") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
            confirmDialog()
            await("the installed image") { vehicle.installedImage != null }
            assertArrayEquals(server.image, vehicle.installedImage)
            assertEquals("DRIVE", server.checks[0]["module"])
        }
    }

    @Test
    fun anUpdateFailsWhenTheLinkIsGoneBeforeTheVehicleIsAsked() {
        StandInUpdateServer(12).use {
            view<android.view.View>(R.id.rowUpdates).performClick()
            await("the update offer") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
            ble.disconnect()
            confirmDialog()
            await("the update to end") { !ble.updating }
            assertEquals("Lost the connection to the vehicle", text(R.id.otaFooter))
        }
    }

    @Test
    fun anUpdateRequestThatTheVehicleNeverAnswersFails() {
        vehicle.answersUpdates = false
        StandInUpdateServer(12).use {
            view<android.view.View>(R.id.rowUpdates).performClick()
            await("the update offer") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
            confirmDialog()
            await("the update request") { vehicle.received.any { it.startsWith("GR UPDATE ") } }
            idle(30_000)
            assertFalse(ble.updating)
            assertEquals("The vehicle did not answer the update request", text(R.id.otaFooter))
        }
    }

    @Test
    fun aFactoryResetForgetsTheVehicle() {
        view<android.view.View>(R.id.rowFactoryReset).performClick()
        confirmDialog()
        await("the reset") { vehicle.received.contains("GR DEVICE FACTORY RESET") }
        await("the link to drop") { !ble.isConnected }
        assertFalse(ble.isConnected)
        assertTrue(text(R.id.otaFooter).contains("factory settings"))
    }
}
