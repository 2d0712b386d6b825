package io.zalbevo.gremotecontrol

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.zalbevo.gremotecontrol.standin.StandInAir
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraTest : Harness() {

    private val camera get() = view<ViewGroup>(R.id.cameraView)
    private fun <T : View> part(type: Class<T>) =
        (0 until camera.childCount).map { camera.getChildAt(it) }.filterIsInstance(type).first()

    @Before
    fun connectAndOpenControls() {
        connect()
        tab(R.id.nav_controls)
    }

    @Test
    fun aTapJoinsTheCamerasWifiAndShowsItsFrames() {
        camera.performClick()
        await("camera frames") { (vehicle.cameraServer?.framesServed ?: 0) >= 3 }
        idle(100)
        assertTrue(vehicle.received.contains("GR CAMERA WIFI 1"))
        assertTrue(activity.cam.streaming)
        assertNotNull(part(ImageView::class.java).drawable)
        camera.performClick()
        idle(100)
        assertFalse(activity.cam.streaming)
    }

    @Test
    fun aFailedJoinAsksForARetry() {
        // Each status line redraws the caption, so the messages are read as they are reported.
        val messages = mutableListOf<String?>()
        val screen = activity.cam.callback!!
        activity.cam.callback = object : CamManager.Callback by screen {
            override fun onCameraStatus(message: String?, streaming: Boolean) {
                messages += message
                screen.onCameraStatus(message, streaming)
            }
        }
        StandInAir.joinsFail = true
        camera.performClick()
        await("the retry message") { "Wi-Fi join declined or timed out — tap to retry" in messages }
        assertTrue(vehicle.received.contains("GR CAMERA WIFI 1"))
        assertFalse(activity.cam.streaming)
    }
}
