/*
 * The app's only activity. It owns the BleManager and CamManager that every tab reads through
 * (requireActivity() as MainActivity), and swaps the four tabs' fragments in fragmentContainer as
 * the bottom navigation changes.
 */
package io.zalbevo.gremotecontrol

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.zalbevo.gremotecontrol.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    val ble by lazy { BleManager(this) }
    val cam by lazy { CamManager(this, ble) }

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNav.setOnItemSelectedListener { item ->
            show(
                when (item.itemId) {
                    R.id.nav_controls -> ControlsFragment()
                    R.id.nav_auto -> AutoFragment()
                    R.id.nav_vehicle -> VehicleFragment()
                    else -> ConnectFragment()
                }
            )
            true
        }
        // The fragment manager restores the shown tab itself after a recreation.
        if (savedInstanceState == null) show(ConnectFragment())
    }

    override fun onStart() {
        super.onStart()
        // Back to the last vehicle, if one is remembered and auto-reconnect is on.
        ble.reconnectToPreferred()
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
}
