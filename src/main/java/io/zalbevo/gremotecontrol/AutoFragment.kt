/*
 * The automatic tab lets the user pick one of six paths, tune a per-path value with the slider,
 * and run or stop that path over the BLE link. Button taps go through pathTapped and the
 * Start/Done button through startStopTapped. Both change the shared fields activePath, running and
 * noMotor, and updateHighlights then redraws the views from those fields. BleManager callbacks,
 * registered from onResume until onDestroyView, clear that state on disconnect, on path completion
 * or when motor presence flips.
 */
package io.zalbevo.gremotecontrol

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import io.zalbevo.gremotecontrol.databinding.FragmentAutoBinding
import kotlin.math.roundToInt

/** Automatic tab: six path buttons plus a slider and a Start/Done toggle.
 *  A path run is sent as "GR PATH <path> <value>" and cancelled with
 *  "GR PATH STOP". Everything is disabled while the vehicle status reports no
 *  drive motor. Slider values persist per path in SharedPreferences ("controls"). */
class AutoFragment : Fragment(), BleManager.Listener {

    private var _binding: FragmentAutoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws outside that window, so
     * updateHighlights reads _binding directly to return quietly when no view exists.
     */
    private val binding get() = _binding!!

    /**
     * Assumes the host activity is MainActivity; any other host makes this cast throw.
     */
    private val ble: BleManager get() = (requireActivity() as MainActivity).ble
    private val prefs by lazy { requireContext().getSharedPreferences("controls", Context.MODE_PRIVATE) }

    /**
     * -1 means no selection; otherwise an index 0..5 into buttons and PathIconView.NAMES. running
     * is only ever true while this is 0 or more.
     */
    private var activePath = -1
    private var running = false
    private var noMotor = false
    private val buttons = mutableListOf<PathIconView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAutoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated runs again whenever the view is recreated, so the list is cleared to drop
        // the previous view's buttons.
        buttons.clear()
        buttons += listOf(binding.pathCompass, binding.pathUturnLeft, binding.pathUturnRight,
                          binding.pathZamboni, binding.pathSurveyLeft, binding.pathSurveyRight)
        buttons.forEachIndexed { i, b ->
            b.icon = i
            // A short tap runs the path immediately; a long press only selects it
            // and loads its value into the slider. The touch-down time tells them apart.
            b.setOnTouchListener { _, ev ->
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchDownTime = android.os.SystemClock.uptimeMillis()
                }
                // Returning false leaves the event unconsumed, so the view still produces the
                // click that calls pathTapped.
                false
            }
            b.setOnClickListener { pathTapped(i) }
        }

        binding.pathSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set in code by select or pathTapped arrives with fromUser false, so it
                // neither re-saves nor resends the value.
                if (!fromUser || activePath < 0) return
                // Progress is in tenths: progress 37 gives 3.7.
                val v = progress / 10f
                binding.pathValue.text = "%.1f".format(v)
                prefs.edit().putFloat(key(activePath), v).apply()
                if (running) sendPath(activePath, v)       // adjust the live path
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        binding.pathStartStop.setOnClickListener { startStopTapped() }

        updateHighlights()
    }

    /**
     * The prefs key is the path's name token followed by " VAL". savedValue falls back to 5.0 when
     * nothing is stored yet.
     */
    private fun key(idx: Int) = "${PathIconView.NAMES[idx]} VAL"
    private fun savedValue(idx: Int) = prefs.getFloat(key(idx), 5f)

    private var touchDownTime = 0L

    private fun sendPath(idx: Int, value: Float) {
        val name = PathIconView.NAMES[idx]    // path name token
        // One decimal place with a trailing newline: 5f sends "GR PATH <name> 5.0".
        ble.writeCommand("GR PATH $name %.1f\n".format(java.util.Locale.US, value))
    }

    private fun pathTapped(idx: Int) {
        // Path taps are ignored while running; only Done, a disconnect, a motor change or
        // completion ends a run.
        if (running) return
        if (activePath >= 0) {
            // With a selection, tapping another path moves the selection and tapping the same one
            // clears it; neither sends anything.
            if (activePath != idx) select(idx) else { activePath = -1; updateHighlights() }
            return
        }
        // Measured from touch-down to click: down at 1000 ms and click at 1600 ms gives 600, at
        // least 500, so it only selects.
        val longPress = android.os.SystemClock.uptimeMillis() - touchDownTime >= 500L
        if (longPress) {
            select(idx)
            return
        }
        if (!ble.isConnected) {
            showNotConnected()
            return
        }
        // A short tap with nothing selected runs at once with the saved value and marks the path
        // active and running.
        val v = savedValue(idx)
        sendPath(idx, v)
        activePath = idx
        running = true
        // The slider is synced to the sent value, e.g. 5.0 becomes progress 50.
        binding.pathSlider.progress = (10 * v).roundToInt()
        binding.pathValue.text = "%.1f".format(v)
        updateHighlights()
    }

    private fun select(idx: Int) {
        activePath = idx
        val v = savedValue(idx)
        binding.pathSlider.progress = (10 * v).roundToInt()
        binding.pathValue.text = "%.1f".format(v)
        updateHighlights()
    }

    // Start/Done toggle: Start sends the selected path with the slider value,
    // Done sends "GR PATH STOP" and clears the selection.
    private fun startStopTapped() {
        // Nothing to start or stop without a selection.
        if (activePath < 0) return
        if (!ble.isConnected) { showNotConnected(); return }       // before any path/run state
        if (running) {
            ble.writeCommand("GR PATH STOP\n")
            resetActivePath()
        } else {
            // Start sends the current slider position. It matches the saved value because each
            // user move is saved.
            sendPath(activePath, binding.pathSlider.progress / 10f)
            running = true
            updateHighlights()
        }
    }

    private fun resetActivePath() {
        activePath = -1
        running = false
        updateHighlights()
    }

    /** Highlights the active path by dimming the others, and shows red Done while
     *  a run is in progress. Slider and Start/Done are enabled only while a path
     *  is selected; the path buttons are disabled without a drive motor. */
    private fun updateHighlights() {
        val b = _binding ?: return
        buttons.forEachIndexed { i, btn ->
            btn.isEnabled = !noMotor
            // Missing-motor dimming takes precedence over dimming the unselected paths.
            btn.alpha = when {
                noMotor -> 0.35f
                activePath >= 0 && i != activePath -> 0.4f
                else -> 1f
            }
        }
        val hasPath = activePath >= 0
        b.pathSlider.isEnabled = hasPath
        b.pathSlider.alpha = if (hasPath) 1f else 0.5f
        if (!hasPath) b.pathValue.text = "—"
        // Show why paths are unavailable without a drive motor; Start/Done has
        // nothing to act on until a path is selected.
        b.noMotorNote.visibility = if (noMotor) View.VISIBLE else View.GONE
        b.pathStartStop.isEnabled = hasPath
        b.pathStartStop.alpha = if (hasPath) 1f else 0.35f
        // Green Start while idle, red Done while running.
        if (running) {
            b.pathStartStop.text = "Done"
            b.pathStartStop.backgroundTintList = ColorStateList.valueOf(Color.rgb(0xFF, 0x3B, 0x30))
        } else {
            b.pathStartStop.text = "Start"
            b.pathStartStop.backgroundTintList = ColorStateList.valueOf(Color.rgb(0x34, 0xC7, 0x59))
        }
    }

    /** Tells the user to connect first instead of starting a run without a link. */
    private fun showNotConnected() {
        AlertDialog.Builder(requireContext())
            .setTitle("Not Connected")
            .setMessage("Please connect to a device in the Connect tab first.")
            .setPositiveButton("OK", null).show()
    }

    override fun onResume() {
        super.onResume()
        ble.addListener(this)
        // No motor means connected with a first status value at or below zero. With no status
        // received yet, it stays false.
        noMotor = ble.isConnected && ble.statusValues?.let { it[0] <= 0f } == true
        updateHighlights()
    }

    override fun onDestroyView() { ble.removeListener(this); _binding = null; super.onDestroyView() }

    override fun onConnectionChanged(connected: Boolean) {
        // Disconnected: clear any selection and run state.
        if (!connected) { noMotor = false; resetActivePath() }
    }
    override fun onVehicleStatus(values: FloatArray) {
        val missing = values[0] <= 0f
        // Only a change in motor presence resets state, so repeated status reports do not clear
        // the user's selection each time.
        if (missing == noMotor) return
        noMotor = missing
        // Selection and run are cleared locally without sending GR PATH STOP.
        activePath = -1
        running = false
        updateHighlights()
    }
    /**
     * The vehicle reports that the path finished, so the tab returns to no selection and Start.
     */
    override fun onPathComplete() { resetActivePath() }
    /**
     * These callbacks are not used by this tab.
     */
    override fun onStatus(text: String) {}
    override fun onScanResult(device: BluetoothDevice, name: String?) {}
    override fun onLine(line: String) {}
}
