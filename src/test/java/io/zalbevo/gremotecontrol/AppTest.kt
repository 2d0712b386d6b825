package io.zalbevo.gremotecontrol

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : Harness() {

    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun startsOnConnectAndEachTabShowsItsFragment() {
        launch()
        assertTrue(shown() is ConnectFragment)
        assertEquals("Not connected", text(R.id.connectStatus))
        tab(R.id.nav_controls); assertTrue(shown() is ControlsFragment)
        tab(R.id.nav_auto); assertTrue(shown() is AutoFragment)
        tab(R.id.nav_vehicle); assertTrue(shown() is VehicleFragment)
        tab(R.id.nav_connect); assertTrue(shown() is ConnectFragment)
    }

    @Test
    fun scanFindsTheVehicleAndATapConnectsThenDisconnects() {
        connect()
        assertTrue(vehicle.connected)
        assertEquals("GR-Vehicle", ble.lastDeviceName)
        assertEquals("Connected", text(R.id.connectStatus))
        assertTrue(vehicle.received.containsAll(listOf("GR DEVICE GET", "GR INFO APP", "GR OTA GET")))
        view<android.view.View>(R.id.btnDisconnect).performClick()
        idle(100)
        assertFalse(ble.isConnected)
        assertEquals("Disconnected", text(R.id.connectStatus))
    }

    @Test
    fun aDeniedPermissionShowsTheMessageAndDoesNotScan() {
        launch()
        view<android.view.View>(R.id.btnScan).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle(100)
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        assertEquals(activity.getString(R.string.permission_denied), text(R.id.connectStatus))
        assertEquals(0, view<android.widget.ListView>(R.id.deviceList).count)
    }

    @Test
    fun theNextStartReconnectsToTheLastVehicle() {
        connect()
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("the reconnection") { ble.isConnected }
        assertTrue(vehicle.connected)
    }

    @Test
    fun aMismatchedProtocolVersionIsReported() {
        connect()
        tab(R.id.nav_vehicle)
        vehicle.protocolVersion = GRNavLib.PROTOCOL_VERSION + 2
        vehicle.send(vehicle.deviceLine())
        idle(100)
        assertTrue(ble.protocolMismatch)
        assertTrue(text(R.id.otaFooter), text(R.id.otaFooter).contains("protocol version ${GRNavLib.PROTOCOL_VERSION + 2}"))
        assertTrue(text(R.id.otaFooter).contains("versions ${GRNavLib.OLDEST_PROTOCOL_VERSION} to"))
    }
}
