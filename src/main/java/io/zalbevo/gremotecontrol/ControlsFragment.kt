/*
 * Turns touches on the speed pad, gear buttons, steering pad, tool button and on/off switch into
 * text commands written through the activity's BleManager, and shows what BleManager listener
 * callbacks and CamManager frame and status callbacks report back. Local speed, gear, tool and
 * steering values are pushed into the views by updateAll, and last-sent values keep repeated
 * writes off the link. Steering lock, trim mode, steering fraction and reported trim live in the
 * companion object, so they survive the view being rebuilt. onResume registers both callbacks and
 * starts a 5-second reconnect poll, and onPause removes them. Callbacks that can arrive without a
 * view check _binding first.
 */
package io.zalbevo.gremotecontrol

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import io.zalbevo.gremotecontrol.databinding.FragmentControlsBinding
import kotlin.math.abs

/** The controls surface: speed pad + FWD/REV gear, drag-to-steer pad, tool button,
 *  and the vehicle on/off switch. */
class ControlsFragment : Fragment(), BleManager.Listener, CamManager.Callback {

    /**
     * Null before onCreateView and after onDestroyView; code reached from BLE or camera callbacks
     * checks this field rather than binding.
     */
    private var _binding: FragmentControlsBinding? = null
    /**
     * Throws if read while no view exists, so only code that runs while the view is alive uses it.
     */
    private val binding get() = _binding!!
    /**
     * Looked up on each access through the host activity, so the fragment must be attached to a
     * MainActivity or the cast throws.
     */
    private val ble: BleManager get() = (requireActivity() as MainActivity).ble
    private val cam: CamManager get() = (requireActivity() as MainActivity).cam

    // Speed state.
    private var speedRangeHigh = false
    /**
     * Speed percent from 0 up to the range ceiling: 50 in low range, 100 in high. Direction is
     * carried by the gear, not by the sign.
     */
    private var currentSpeed = 0
    /**
     * True when REV is the selected gear. updateSpeed passes it to the speed pad.
     */
    private var reverse = false
    /**
     * Local mirror of vehicle power. It is set to the connection state on connect and disconnect,
     * and cleared on resume when not connected.
     */
    private var vehicleOn = false

    // Steering drag state.
    private var steerDownX = 0f
    /**
     * Steering fraction at ACTION_DOWN. Each move adds the drag offset to it.
     */
    private var steerBase = 0f

    /**
     * Tool level from 0 to 1 shown on the tool button, where 0 means off.
     */
    private var toolSpeed = 0f
    /**
     * Level that the current tool drag started from; drag deltas are applied to it.
     */
    private var toolDragBase = 0f

    /**
     * Starts as null so the first applyCameraLayout call always sets the weights. Later calls only
     * relayout when camera presence changes.
     */
    private var cameraLayoutHasCamera: Boolean? = null   // last applied layout split
    /**
     * Runs reconnectTick on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy because requireContext throws before the fragment is attached. It stores speedRangeHigh
     * and toolPreferred.
     */
    private val prefs by lazy { requireContext().getSharedPreferences("controls", Context.MODE_PRIVATE) }
    /**
     * On Android 13 and above Wi-Fi discovery needs NEARBY_WIFI_DEVICES; older versions need fine
     * location.
     */
    private val wifiPermission get() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
        else Manifest.permission.ACCESS_FINE_LOCATION
    /**
     * Registered in a property initializer, which satisfies the rule that registration must happen
     * before the fragment is created.
     */
    private val wifiPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // A grant starts the stream at once; a denial only shows a message in the camera view.
            if (it) cam.startStreaming()
            else binding.cameraView.showMessage("Camera needs the Wi-Fi permission")
        }

    /**
     * Reposts itself every 5 seconds while scheduled. It only asks for a reconnect when
     * disconnected and a preferred device is known.
     */
    private val reconnectTick = object : Runnable {
        override fun run() {
            if (!ble.isConnected && ble.hasPreferredDevice) ble.reconnectToPreferred()
            // Reschedules whatever the attempt's outcome. onPause removes it, so exactly one chain
            // runs per resume.
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager inserts the returned root itself.
        _binding = FragmentControlsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved values are restored before the range listener is attached, so the check below does
        // not run the speed handler or rewrite prefs.
        speedRangeHigh = prefs.getBoolean("speedRangeHigh", false)
        toolPreferred = prefs.getFloat("toolPreferred", 0.5f)
        binding.speedRange.check(if (speedRangeHigh) R.id.rangeHigh else R.id.rangeLow)
        binding.speedRange.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            // Only the checked event is handled, so each range switch is processed once.
            speedRangeHigh = id == R.id.rangeHigh
            prefs.edit().putBoolean("speedRangeHigh", speedRangeHigh).apply()
            val ceiling = if (speedRangeHigh) 100 else 50
            // Example: speed 80 in high range, then switch to low, gives 50.
            if (currentSpeed > ceiling) currentSpeed = ceiling   // clamp on range drop
            updateSpeed()
            // Resends the clamped speed directly. lastSentSpeed is not touched here.
            if (ble.isConnected) sendSpeed()
        }

        binding.btnForward.setOnClickListener { setGear(false) }
        binding.btnReverse.setOnClickListener { setGear(true) }
        binding.btnStop.setOnClickListener { stop() }

        // Maps the pad fraction onto the range with a dead zone of 5 (high) or 3 (low). Example:
        // high range with f=0.04 gives 4, which becomes 0; f=0.30 gives 30. Low range with f=0.05
        // gives 2, which becomes 0. A write happens only when the result differs from
        // lastSentSpeed.
        binding.speedPad.onFraction = { f ->
            val ceil = if (speedRangeHigh) 100 else 50
            val mapped = (f * ceil).toInt().coerceIn(0, ceil)
            currentSpeed = if (mapped >= if (speedRangeHigh) 5 else 3) mapped else 0
            updateSpeed()
            if (currentSpeed != lastSentSpeed) {
                // lastSentSpeed is reset to Int.MIN_VALUE on power-off and disconnect, so the next
                // pad value is always sent.
                lastSentSpeed = currentSpeed
                sendSpeed()
            }
        }

        // Follow link toggle: taps are ignored unless connected.
        binding.followLink.setOnClickListener {
            // Flips the lock state BleManager currently reports, then redraws the badge at once.
            if (ble.isConnected) {
                ble.setFollowLock(!ble.followLocked)
                updateFollowLink()
            }
        }

        // Checkboxes are restored from companion state, because lock and trim outlive a rebuilt
        // view.
        binding.checkLock.isChecked = steeringLocked
        binding.checkTrim.isChecked = calibrating
        refreshSteeringHoldTint()
        if (calibrating) binding.steerLabel.text = getString(R.string.steer_calibrating)
        // The isPressed guard means only user taps reach the handlers. Programmatic isChecked
        // changes, such as the reset on disconnect, do not resend commands.
        binding.checkLock.setOnCheckedChangeListener { b, on -> if (b.isPressed) lockToggled(on) }
        binding.checkTrim.setOnCheckedChangeListener { b, on -> if (b.isPressed) trimToggled(on) }
        // Shows the trim the vehicle last reported. Magnitudes under 0.005 display as zero with no
        // side.
        showTrimPercent(abs(vehicleTrimPct),
            if (abs(vehicleTrimPct) < 0.005f) "" else if (vehicleTrimPct < 0f) "L" else "R")

        // handleSteer returns true for every event, so the pad consumes all its touches.
        binding.steerPad.setOnTouchListener { pad, ev -> handleSteer(pad, ev) }

        binding.onOffSwitch.setOnCheckedChangeListener { b, on ->
            if (!b.isPressed) return@setOnCheckedChangeListener   // ignore programmatic sync
            // While disconnected, the switch snaps back to vehicleOn instead of sending anything.
            if (!ble.isConnected) { binding.onOffSwitch.isChecked = vehicleOn; return@setOnCheckedChangeListener }
            vehicleOn = on
            if (on) ble.writeCommand("GR VEHICLE ON")
            else {   // reset the local speed and tool state
                // Sentinels are reset so the first speed and tool values after power-on always go
                // out.
                currentSpeed = 0; lastSentSpeed = Int.MIN_VALUE
                toolSpeed = 0f; lastSentTool = -1f
                updateSpeed()
                ble.writeCommand("GR VEHICLE OFF")
            }
            // updateAll sets the switch to vehicleOn, which already equals on, so it does not flip
            // it back.
            updateAll()
        }

        // A tap toggles between off and toolPreferred. Example: toolPreferred 0.5 sends
        // formatTool(1, 50).
        binding.toolButton.onTap = {
            if (ble.isConnected) {
                // A level of 0 or below counts as off, so the tap turns the tool on.
                val on = toolSpeed <= 0f
                val level = if (on) toolPreferred else 0f
                // send is false here, and the explicit write below then always sends, whatever the
                // 0.05 threshold in setTool.
                setTool(level, false)
                lastSentTool = level
                ble.writeCommand(GRNavLib.formatTool(1, Math.round(level * 100)))
            }
        }
        // A drag starts from the running level, or from the preferred level when the tool is off.
        binding.toolButton.onDragStart = {
            toolDragBase = if (toolSpeed > 0f) toolSpeed else toolPreferred
            setTool(toolDragBase, true)
            binding.toolHud.visibility = View.VISIBLE
            updateToolHud()
        }
        // Delta is added to the drag base and clamped to 0..1. setTool writes only after a move of
        // at least 0.05 from the last sent level.
        binding.toolButton.onDrag = { delta ->
            setTool((toolDragBase + delta).coerceIn(0f, 1f), true)
            updateToolHud()
        }
        // The final level is always written, so steps under 0.05 still reach the vehicle.
        binding.toolButton.onDragEnd = {
            binding.toolHud.visibility = View.GONE
            if (toolSpeed > 0f) {
                // A nonzero end level becomes the tap level. Ending at 0 keeps the previous
                // preference.
                toolPreferred = toolSpeed
                prefs.edit().putFloat("toolPreferred", toolPreferred).apply()
            }
            lastSentTool = toolSpeed
            ble.writeCommand(GRNavLib.formatTool(1, Math.round(toolSpeed * 100)))
        }

        // When the camera view wants frames, streaming starts if the Wi-Fi permission is granted;
        // otherwise a permission request is launched. A false request pauses the stream.
        binding.cameraView.onRequestStreaming = { want ->
            if (!want) cam.pauseStreaming()
            else if (requireContext().checkSelfPermission(wifiPermission) ==
                     PackageManager.PERMISSION_GRANTED) cam.startStreaming()
            else wifiPermissionLauncher.launch(wifiPermission)
        }

        // Sets the initial layout split and message from current camera state.
        applyCameraState(null)
        // Assumes the vehicle is on whenever a connection already exists.
        vehicleOn = ble.isConnected
        updateAll()
    }

    // Last speed and steer actually sent, to skip repeats.
    private var lastSentSpeed = Int.MIN_VALUE
    /**
     * NaN is unequal to every float, including itself, so the first steering move always sends.
     */
    private var lastSentSteer = Float.NaN

    private fun setGear(toReverse: Boolean) {
        val changed = reverse != toReverse
        if (changed) {
            // Example: speed 60 switching FWD to REV drops to 21. Pressing the current gear keeps
            // the speed but still resends gear and speed.
            if (currentSpeed > 21) currentSpeed = 21   // cap the speed on a gear change
            reverse = toReverse
        }
        if (ble.isConnected) {
            ble.writeCommand(if (reverse) VehicleProtocol.CMD_REVERSE else VehicleProtocol.CMD_FORWARD)
            // Recording the speed here stops the speed pad from resending the same value.
            lastSentSpeed = currentSpeed    // the re-send below rides alongside FWD/REV
            sendSpeed()
        }
        updateAll()
    }

    private fun stop() {
        // Local speed, steering fraction and tool level are then zeroed. Gear and the lock and
        // trim flags are left as they are.
        ble.writeCommand(VehicleProtocol.CMD_STOP)
        currentSpeed = 0
        steerFraction = 0f
        toolSpeed = 0f; lastSentTool = -1f
        binding.steerLabel.text = getString(R.string.steer_idle)
        updateAll()
    }

    /**
     * Speed goes out as an unsigned percent tagged "REMOTE".
     */
    private fun sendSpeed() =
        ble.writeCommand(GRNavLib.formatSpeed(currentSpeed, "REMOTE"))

    /**
     * Level a tap turns the tool on to, from 0 to 1. It is restored from prefs in onViewCreated.
     */
    private var toolPreferred = 0.5f
    /**
     * -1 is at least 0.05 away from any valid level, so the next send check passes.
     */
    private var lastSentTool = -1f

    private fun setTool(value: Float, send: Boolean) {
        toolSpeed = value.coerceIn(0f, 1f)
        binding.toolButton.speed = toolSpeed
        // Example: last sent 0.50 and new 0.53 is not sent; 0.55 is sent.
        if (send && abs(toolSpeed - lastSentTool) >= 0.05f) {
            lastSentTool = toolSpeed
            // Level is sent as a rounded percent, so 0.555 becomes 56.
            ble.writeCommand(GRNavLib.formatTool(1, Math.round(toolSpeed * 100)))
        }
    }

    private fun updateToolHud() {
        val pct = Math.round(toolSpeed * 100)
        binding.toolHudPercent.text = "$pct%"
        binding.toolHudBar.progress = pct
    }

    /** Follow link badge: shown only while connected and paired;
     *  linked (green) vs unlinked (gray). */
    private fun updateFollowLink() {
        // Reached from BLE callbacks, which can arrive while no view exists.
        if (_binding == null) return
        val show = ble.isConnected && ble.followPaired
        binding.followLink.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        val locked = ble.followLocked
        val glyph = if (locked) "\u26d3\ufe0f" else "\u26d3\ufe0f\u200d\ud83d\udca5"
        // trim() drops the trailing space when followName is empty.
        binding.followLink.text = "$glyph  ${if (locked) "Linked" else "Unlinked"} ${ble.followName}".trim()
        binding.followLink.setTextColor(if (locked) 0xFF1A9933.toInt() else 0xFF888888.toInt())
    }

    override fun onFollowState() { updateFollowLink() }

    /** With a camera the dashboard takes the larger share of the row;
     *  without one the steering pad does. */
    private fun applyCameraLayout(hasCamera: Boolean) {
        // Skipping unchanged layouts avoids a relayout on every status update.
        if (cameraLayoutHasCamera == hasCamera) return
        cameraLayoutHasCamera = hasCamera
        val dash = binding.dashBox.layoutParams as LinearLayout.LayoutParams
        val pad = binding.steerPad.layoutParams as LinearLayout.LayoutParams
        if (hasCamera) {
            // A 227:70 weight split in the row, swapped when no camera is present.
            dash.weight = 227f
            pad.weight = 70f
        } else {
            dash.weight = 70f
            pad.weight = 227f
        }
        // Reassigning the params makes the views lay out again with the new weights.
        binding.dashBox.layoutParams = dash
        binding.steerPad.layoutParams = pad
    }

    /**
     * An explicit message wins. Otherwise a missing camera or a stopped stream gets a default
     * message, and an available, streaming camera shows none.
     */
    private fun applyCameraState(override: String?) {
        if (_binding == null) return
        val available = cam.cameraAvailable
        binding.cameraView.streaming = cam.streaming
        binding.cameraView.cameraAvailable = available
        applyCameraLayout(available)
        when {
            override != null -> binding.cameraView.showMessage(override)
            !available -> binding.cameraView.showMessage("No camera detected")
            !cam.streaming -> binding.cameraView.showMessage("Camera ready \u2014 tap to view")
        }
        // Drops the last frame so a vanished camera does not leave a stale image.
        if (!available) binding.cameraView.setFrame(null)
    }

    override fun onFrame(frame: Bitmap) {
        if (_binding == null) return
        val v = binding.cameraView
        val vals = ble.deviceValues
        // Without device values the flag defaults to 1, so the image stays upright.
        val wantUpside = (vals?.get(6) ?: 1f) < 0f   // a negative column 6 flips the picture
        if (v.upsideDown != wantUpside) v.upsideDown = wantUpside
        v.setFrame(frame)
    }

    /**
     * Any camera status change rereads camera state, with the message taking priority.
     */
    override fun onCameraStatus(message: String?, streaming: Boolean) = applyCameraState(message)

    /**
     * Needs at least five values: 0 motor id, 1 volts, 2 and 3 RPM, 4 compass. Example: [3, 12.4,
     * 100, 98, 45] gives "ID:3 V:12.4 RPM:100.0/98.0 CMP:45.0°".
     */
    private fun statusText(v: FloatArray?): String {
        if (v == null) return getString(R.string.controls_ready)
        val id = v[0].toInt()
        val sb = StringBuilder()
        sb.append(if (id > 0) "ID:$id " else "[no motor] ")
        if (v[1] > 0f) sb.append("V:%.1f ".format(v[1]))
        if (id > 0) sb.append("RPM:%.1f/%.1f ".format(v[2], v[3]))
        sb.append("CMP:%.1f\u00b0".format(v[4]))
        return sb.toString()
    }

    // ---- Steering ----

    private val steeringHeld get() = steeringLocked || calibrating

    /** Trim mode narrows the pad to a ±10% steering range. */
    private val steerRange get() = if (calibrating) 0.10f else 1f

    private fun handleSteer(pad: View, ev: MotionEvent): Boolean {
        // Touches still count as consumed while disconnected, but nothing moves or sends.
        if (!ble.isConnected) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                steerDownX = ev.x
                // With lock or trim on, a new touch continues from the held fraction. Otherwise
                // every touch starts from center.
                steerBase = if (steeringHeld) steerFraction else 0f
                // Keeps parent views from taking the horizontal drag.
                pad.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val maxF = steerRange
                val half = pad.width / 2f
                // Example: pad width 400 gives half 200, so dragging +100 from center gives 0.5 at
                // full range, or 0.05 in trim mode.
                val f = (steerBase + (ev.x - steerDownX) / half * maxF).coerceIn(-maxF, maxF)
                // Magnitude in percent, rounded to 0.25 steps. Example: f=0.1234 gives
                // 12.34/0.25=49.36, which rounds to 49, so 12.25.
                val mag = kotlin.math.round(abs(f) * 100f / 0.25f) * 0.25f
                val sent = if (f < 0) -mag / 100f else mag / 100f
                steerFraction = sent
                if (sent != lastSentSteer) {   // only send when the quantized fraction changes
                    lastSentSteer = sent
                    sendSteer(mag, f)
                }
                // During trim, the checkbox label tracks the live drag instead of the reported
                // trim.
                if (calibrating) {
                    showTrimPercent(mag, if (mag <= 0f) "" else if (f < 0) "L" else "R")
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!steeringHeld) {   // lock/trim persist and keep their direction
                    // Release re-centers only when steering is not held, and sends a zero steer.
                    steerFraction = 0f; lastSentSteer = 0f
                    ble.writeCommand(GRNavLib.formatSteer(0, 0.0f, "REMOTE"))
                    binding.steerLabel.text = getString(R.string.steer_idle)
                }
            }
        }
        return true
    }

    private fun sendSteer(mag: Float, f: Float) {
        // At mag 0 the direction is 0 and the label reads Center.
        val dir = if (mag <= 0f) 0 else if (f < 0) 1 else -1   // left = 1, right = -1
        ble.writeCommand(GRNavLib.formatSteer(dir, mag / 100f, "REMOTE"))
        binding.steerLabel.text = when (dir) {
            1 -> "\u2b05\ufe0f Left (%.2f%%)".format(mag)
            -1 -> "\u27a1\ufe0f Right (%.2f%%)".format(mag)
            else -> "\u2195\ufe0f Center"
        }
    }

    private fun refreshSteeringHoldTint() {
        // Amber tint marks held steering, meaning lock or trim is on.
        binding.steerPad.backgroundTintList =
            if (steeringHeld) ColorStateList.valueOf(0xFFFFCA7F.toInt()) else null
    }

    private fun lockToggled(on: Boolean) {
        steeringLocked = on
        refreshSteeringHoldTint()
        // Unlocking re-centers only when trim is off, since trim keeps steering held.
        if (!on && !calibrating) {
            steerFraction = 0f; lastSentSteer = 0f
            binding.steerLabel.text = getString(R.string.steer_idle)
            if (ble.isConnected) ble.writeCommand(GRNavLib.formatSteer(0, 0.0f, "REMOTE"))
        }
    }

    private fun trimToggled(on: Boolean) {
        // While disconnected, the checkbox reverts to the current mode.
        if (!ble.isConnected) { binding.checkTrim.isChecked = calibrating; return }
        calibrating = on
        refreshSteeringHoldTint()
        if (on) {
            // trim starts from the trim the vehicle last reported
            val start = (vehicleTrimPct / 100f).coerceIn(-0.10f, 0.10f)
            steerFraction = start
            steerBase = start
            // Matching lastSentSteer means a drag that quantizes to the starting value is not
            // resent.
            lastSentSteer = start
            // Calibrate mode is switched on before the start position is steered to.
            ble.writeCommand(GRNavLib.formatCalibrate("STRAIGHT", true))
            val dir = when { start < 0 -> 1; start > 0 -> -1; else -> 0 }
            ble.writeCommand(GRNavLib.formatSteer(dir, abs(start), "REMOTE"))
            val pct = abs(start) * 100f
            showTrimPercent(pct, if (pct < 0.005f) "" else if (start < 0) "L" else "R")
            binding.steerLabel.text = getString(R.string.steer_calibrating)
        } else {
            ble.writeCommand(GRNavLib.formatCalibrate("STRAIGHT", false))
            // With lock still on, steering stays where trim left it.
            if (!steeringLocked) {
                steerFraction = 0f; lastSentSteer = 0f
                binding.steerLabel.text = getString(R.string.steer_idle)
                ble.writeCommand(GRNavLib.formatSteer(0, 0.0f, "REMOTE"))
            }
        }
    }

    /** Trim readout as a percent with an L/R tag ("Trim L 0.13%"). */
    private fun showTrimPercent(pct: Float, side: String) {
        binding.checkTrim.text =
            if (pct < 0.005f || side.isEmpty()) "Trim  0.00%" else "Trim $side %.2f%%".format(pct)
    }

    // ---- Dashboard ----

    private fun updateSpeed() {
        // Example: speed 25 in low range puts the pad at 0.5.
        val ceil = if (speedRangeHigh) 100 else 50
        binding.speedLabel.text = "Speed: $currentSpeed%"
        binding.speedPad.reverse = reverse
        binding.speedPad.fraction = currentSpeed.toFloat() / ceil
    }

    /** Tool attached = the vehicle reports a positive value in column 16. */
    private fun toolAttached(): Boolean {
        val v = ble.deviceValues ?: return false
        // Needs more than 16 values; a shorter array counts as no tool.
        return v.size > 16 && v[16] > 0f
    }

    private fun updateAll() {
        val b = _binding ?: return
        val connected = ble.isConnected
        updateSpeed()
        b.btnForward.setTextColor(if (!reverse) 0xFF0D3399.toInt() else 0xFFFFFFFF.toInt())
        b.btnReverse.setTextColor(if (reverse) 0xFF0D3399.toInt() else 0xFFFFFFFF.toInt())
        b.btnStop.alpha = if (vehicleOn) 1f else 0.5f
        val hasTool = toolAttached()
        // A detached tool is zeroed locally, and lastSentTool is reset so a later level is always
        // sent.
        if (!hasTool && toolSpeed > 0f) { toolSpeed = 0f; lastSentTool = -1f }
        // Dimmest without a tool, half-dimmed while the vehicle is off.
        b.toolButton.alpha = when { !hasTool -> 0.2f; !vehicleOn -> 0.5f; else -> 1f }
        b.toolButton.speed = toolSpeed
        b.onOffSwitch.isChecked = vehicleOn
        b.onOffLabel.text = getString(if (vehicleOn) R.string.vehicle_on else R.string.vehicle_off)
        b.btnForward.isEnabled = connected
        b.btnReverse.isEnabled = connected
        b.btnStop.isEnabled = connected
        b.toolButton.isEnabled = connected && hasTool
        b.speedPad.isEnabled = connected
        b.onOffSwitch.isEnabled = connected
        // The range can be changed while offline; it only updates local state and prefs.
        b.speedRange.isEnabled = true
        updateFollowLink()

        if (connected) {
            b.controlsStatus.text = ble.lastDeviceName ?: "Vehicle"
            b.controlsStatus.setTextColor(0xFF34C759.toInt())
            b.controlsStatusDesc.text = statusText(ble.statusValues)
        } else if (ble.hasPreferredDevice && ble.autoReconnect) {
            // Shown while disconnected with a preferred device and auto-reconnect on.
            b.controlsStatus.text = "\ud83d\udd04 Reconnecting..."
            b.controlsStatus.setTextColor(0xFFFF9500.toInt())
            b.controlsStatusDesc.text = "Reconnecting to ${ble.lastDeviceName ?: "last device"}"
        } else {
            b.controlsStatus.text = "\u274c Not Connected"
            b.controlsStatus.setTextColor(0xFFFF3B30.toInt())
            b.controlsStatusDesc.text = getString(R.string.controls_go_to_connect)
        }
    }

    override fun onResume() {
        super.onResume()
        ble.addListener(this)
        // A connection lost while paused means the vehicle is shown off.
        if (!ble.isConnected) vehicleOn = false
        updateAll()
        // Runs the first tick at once, then every 5 seconds.
        handler.post(reconnectTick)
        cam.callback = this
        cam.resumeAfterReturn()
        applyCameraState(null)
    }

    override fun onPause() {
        // Removed first so no reconnect tick fires after pause.
        handler.removeCallbacks(reconnectTick)
        cam.suspendForDeparture()
        cam.callback = null
        ble.removeListener(this)
        super.onPause()
    }

    override fun onDestroyView() {
        // Later callbacks see null and skip view work.
        _binding = null
        super.onDestroyView()
    }

    // ---- BleManager.Listener ----

    override fun onConnectionChanged(connected: Boolean) {
        // Connecting assumes the vehicle is on; disconnecting turns it off.
        vehicleOn = connected
        if (!connected) {
            // Disconnect clears motion state, including the companion lock and trim flags, so they
            // do not carry over to the next connection.
            currentSpeed = 0; lastSentSpeed = Int.MIN_VALUE; toolSpeed = 0f
            steeringLocked = false; calibrating = false
            // NaN again, so the first steer after reconnect always sends.
            steerFraction = 0f; lastSentSteer = Float.NaN
            // Skipped when no view exists. The isPressed guards keep these unchecks from sending
            // commands.
            _binding?.run {
                checkLock.isChecked = false
                checkTrim.isChecked = false
                steerLabel.text = getString(R.string.steer_idle)
            }
            refreshSteeringHoldTint()
        }
        updateAll()
    }

    override fun onVehicleStatus(values: FloatArray) {
        // The status line is refreshed even while disconnected if values arrive.
        _binding?.controlsStatusDesc?.text = statusText(values)
        applyCameraState(null)
        // Trim readout from column 6; suppressed while calibrating (the live trim readout owns the line).
        if (values.size > 6 && !calibrating) {
            // Stored in the companion, so trim mode can start from it later.
            vehicleTrimPct = values[6]
            showTrimPercent(abs(vehicleTrimPct),
                if (abs(vehicleTrimPct) < 0.005f) "" else if (vehicleTrimPct < 0f) "L" else "R")
        }
    }

    /**
     * Scan, text status and raw line callbacks are not used by this screen.
     */
    override fun onScanResult(device: BluetoothDevice, name: String?) {}
    override fun onStatus(text: String) {}
    override fun onLine(line: String) {}
    override fun onDeviceInfo() = updateAll()   // tool peripheral may have appeared

    companion object {
        // Process-wide steering state, so lock/trim survive fragment recreation.
        private var steeringLocked = false
        // Trim mode narrows steering to ±0.10, holds the steering position, and suppresses
        // reported-trim updates.
        private var calibrating = false
        private var steerFraction = 0f   // signed, latest steering fraction
        private var vehicleTrimPct = 0f  // trim last reported by the vehicle (column 6)
    }
}
