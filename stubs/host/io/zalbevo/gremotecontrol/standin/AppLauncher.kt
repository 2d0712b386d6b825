/*
 * Starts the app on this machine (a host part, not the app's code): the real MainActivity under
 * Robolectric, with the stand-in vehicle in range and the stand-in update server up. It taps
 * through a short session (scan, connect, drive, a path, the vehicle's settings) and writes a PNG
 * of the screen at each step to target/screen-*.png. Run it with
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package io.zalbevo.gremotecontrol.standin

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.zalbevo.gremotecontrol.MainActivity
import io.zalbevo.gremotecontrol.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class AppLauncher {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The user allows Bluetooth and Wi-Fi when the app asks.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        val vehicle = StandInVehicle(app)
        vehicle.putInRange()
        val updates = StandInUpdateServer(vehicle.firmwareVersion + 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        screen(activity, "connect")
        activity.findViewById<View>(R.id.btnScan)!!.performClick()
        idle(500)
        screen(activity, "scan")
        activity.findViewById<ListView>(R.id.deviceList)!!.performItemClick(null, 0, 0)
        idle(2000)
        println("Connected: ${activity.ble.isConnected} to ${activity.ble.lastDeviceName}")

        tab(activity, R.id.nav_controls)
        activity.findViewById<View>(R.id.btnForward)!!.performClick()
        val pad = activity.findViewById<View>(R.id.speedPad)!!
        touch(pad, MotionEvent.ACTION_DOWN, pad.width * 0.3f)
        touch(pad, MotionEvent.ACTION_UP, pad.width * 0.3f)
        activity.findViewById<View>(R.id.cameraView)!!.performClick()
        waitFor { vehicle.cameraServer?.framesServed ?: 0 > 3 }
        idle(1000)
        screen(activity, "controls")

        tab(activity, R.id.nav_auto)
        val compass = activity.findViewById<View>(R.id.pathCompass)!!
        touch(compass, MotionEvent.ACTION_DOWN, 10f)
        touch(compass, MotionEvent.ACTION_UP, 10f)
        idle(1000)
        screen(activity, "auto")

        tab(activity, R.id.nav_vehicle)
        screen(activity, "vehicle")
        println("Vehicle heard: ${vehicle.received.joinToString(" | ")}")
        updates.close()
        vehicle.shutDown()
    }

    private fun tab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = id
        idle(500)
    }

    private fun touch(view: View, action: Int, x: Float) {
        val now = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.height / 2f, 0))
        idle(50)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(50); Thread.sleep(5) }
    }

    private fun screen(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.path}")
    }
}
