package io.zalbevo.gremotecontrol

import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveTest : Harness() {

    @Before
    fun connectAndOpenControls() {
        connect()
        tab(R.id.nav_controls)
    }

    @Test
    fun theSpeedPadDrivesStopHaltsAndTheDashboardShowsTheStatus() {
        view<View>(R.id.btnForward).performClick()
        val pad = view<View>(R.id.speedPad)
        touch(pad, MotionEvent.ACTION_DOWN, pad.width * 0.6f)
        assertTrue(vehicle.received.contains("GR SPEED 30 REMOTE"))
        assertEquals(30, vehicle.speed)
        idle(600)
        assertEquals("ID:3 V:12.6 RPM:90.0/90.0 CMP:90.0°", text(R.id.controlsStatusDesc))
        assertEquals("Speed: 30%", text(R.id.speedLabel))
        // Below the low range's dead zone the pad sends 0.
        touch(pad, MotionEvent.ACTION_MOVE, pad.width * 0.05f)
        assertEquals(0, vehicle.speed)
        touch(pad, MotionEvent.ACTION_MOVE, pad.width * 0.6f)
        view<View>(R.id.btnStop).performClick()
        idle(600)
        assertEquals("GR STOP", vehicle.received.last())
        assertEquals(0, vehicle.speed)
        assertEquals("ID:3 V:12.6 RPM:0.0/0.0 CMP:90.0°", text(R.id.controlsStatusDesc))
    }

    @Test
    fun steeringFollowsTheDragAndLockHoldsIt() {
        val pad = view<View>(R.id.steerPad)
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f)
        touch(pad, MotionEvent.ACTION_MOVE, pad.width * 0.75f)
        assertEquals("GR STEER -1 0.5000 REMOTE", vehicle.received.last())
        assertEquals(0.5f, vehicle.steer, 0.001f)
        touch(pad, MotionEvent.ACTION_UP, pad.width * 0.75f)
        assertEquals("GR STEER 0 0.0000 REMOTE", vehicle.received.last())

        press(view<CheckBox>(R.id.checkLock))
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f)
        touch(pad, MotionEvent.ACTION_MOVE, pad.width * 0.25f)
        touch(pad, MotionEvent.ACTION_UP, pad.width * 0.25f)
        assertEquals("GR STEER 1 0.5000 REMOTE", vehicle.received.last())
        assertEquals(-0.5f, vehicle.steer, 0.001f)
        press(view<CheckBox>(R.id.checkLock))
        assertEquals(0f, vehicle.steer, 0.001f)
    }

    @Test
    fun calibratingStraightTrimsAndTheDashboardShowsTheVehiclesTrim() {
        val pad = view<View>(R.id.steerPad)
        press(view<CheckBox>(R.id.checkTrim))
        assertTrue(vehicle.calibrating)
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f)
        // Trim mode narrows the pad to 10 %: a quarter width is 5 %.
        touch(pad, MotionEvent.ACTION_MOVE, pad.width * 0.75f)
        touch(pad, MotionEvent.ACTION_UP, pad.width * 0.75f)
        assertEquals("GR STEER -1 0.0500 REMOTE", vehicle.received.last())
        assertEquals("Trim R 5.00%", text(R.id.checkTrim))
        press(view<CheckBox>(R.id.checkTrim))
        assertFalse(vehicle.calibrating)
        assertTrue(vehicle.received.contains("GR CALIBRATE STRAIGHT 0"))
        idle(600)
        assertEquals(5f, vehicle.trim, 0.01f)
        assertEquals("Trim R 5.00%", text(R.id.checkTrim))
    }

    @Test
    fun theToolButtonRunsTheToolOnlyWhenOneIsAttached() {
        val tool = view<View>(R.id.toolButton)
        assertTrue(tool.isEnabled)
        tap(tool)
        assertEquals("GR TOOL 1 50", vehicle.received.last())
        assertEquals(50, vehicle.tool)
        tap(tool)
        assertEquals(0, vehicle.tool)

        vehicle.values[16] = 0f
        vehicle.send(vehicle.deviceLine())
        idle(100)
        assertFalse(tool.isEnabled)
    }

    @Test
    fun anAutoPathRunsUntilTheVehicleCompletesIt() {
        tab(R.id.nav_auto)
        tap(view(R.id.pathZamboni))
        assertEquals("GR PATH ZAMBONI 5.0", vehicle.received.last())
        assertEquals("Done", text(R.id.pathStartStop))
        idle(5100)
        assertEquals(null, vehicle.path)
        assertEquals("Start", text(R.id.pathStartStop))
    }

    @Test
    fun aPathValueIsSentWithAPointInADecimalCommaLocale() {
        val saved = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        try {
            tab(R.id.nav_auto)
            tap(view(R.id.pathZamboni))
            assertEquals("GR PATH ZAMBONI 5.0", vehicle.received.last())
        } finally {
            java.util.Locale.setDefault(saved)
        }
    }

    @Test
    fun aPathThatCompletesWhileTheAppIsPausedShowsStartOnReturn() {
        tab(R.id.nav_auto)
        tap(view(R.id.pathZamboni))
        controller.pause()
        idle(5100)
        controller.resume()
        idle(100)
        assertEquals("Start", text(R.id.pathStartStop))
    }

    @Test
    fun theFollowBadgeShowsTheVehiclesPairingAndTogglesTheLock() {
        idle(1000)
        assertEquals(View.VISIBLE, view<View>(R.id.followLink).visibility)
        assertTrue(text(R.id.followLink).contains("Linked GR-Follower"))
        view<View>(R.id.followLink).performClick()
        idle(600)
        assertFalse(vehicle.followLocked)
        assertTrue(text(R.id.followLink).contains("Unlinked"))
    }
}
