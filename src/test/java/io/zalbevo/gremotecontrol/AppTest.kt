package io.zalbevo.gremotecontrol

import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest : Harness() {

    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun startsOnConnectAndEachTabShowsItsFragment() {
        launch()
        assertTrue(shown() is ConnectFragment)
        assertEquals("Not connected", view<TextView>(R.id.connectStatus).text.toString())
        tab(R.id.nav_controls); assertTrue(shown() is ControlsFragment)
        tab(R.id.nav_auto); assertTrue(shown() is AutoFragment)
        tab(R.id.nav_vehicle); assertTrue(shown() is VehicleFragment)
        tab(R.id.nav_connect); assertTrue(shown() is ConnectFragment)
    }

    @Test
    fun scanFindsTheVehicleAndATapConnects() {
        connect()
        assertTrue(vehicle.connected)
        assertEquals("GR-Vehicle", ble.lastDeviceName)
        assertEquals("Connected", view<TextView>(R.id.connectStatus).text.toString())
        assertTrue(vehicle.received.containsAll(listOf("GR DEVICE GET", "GR INFO APP", "GR OTA GET")))
    }
}
