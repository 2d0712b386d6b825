package io.zalbevo.gremotecontrol

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import io.zalbevo.gremotecontrol.databinding.FragmentVehicleBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// Lowest version from which rotate commands are flipped.
private const val ROTATE_FLIP_MIN_VERSION = 10

/*
 * The Vehicle tab. Its settings pane shows the vehicle's device values and name from the last
 * matching DEVICE SET and sends every change straight back as a DEVICE SET; its log pane shows
 * BleManager.logText as lines arrive; its admin section shows the firmware and update network,
 * checks for and installs updates, and restarts or factory-resets the vehicle.
 */
class VehicleFragment : Fragment(), BleManager.Listener {

    private var _binding: FragmentVehicleBinding? = null
    private val binding get() = _binding!!

    private val ble: BleManager get() = (requireActivity() as MainActivity).ble

    /**
     * True while the views are filled from device values, so the change listeners do not echo
     * them back to the vehicle.
     */
    private var loading = false

    // Device value index for each field.
    private val fields get() = listOf(
        binding.fieldWheelDiam to WHEEL_DIAMETER, binding.fieldGearRatio to GEAR_RATIO,
        binding.fieldMaxSpeed to MAX_SPEED, binding.fieldTrackWidth to TRACK_WIDTH,
        binding.fieldWheelBase to WHEEL_BASE, binding.fieldTurnRadius to TURN_RADIUS,
        binding.fieldHingeFront to HINGE_FRONT, binding.fieldHingeRear to HINGE_REAR,
    )

    // Segment groups whose value is the checked button's position, with their device value index.
    private val segments get() = listOf(
        binding.segControl to CONTROL, binding.segDirection to DIRECTION, binding.segRole to ROLE,
        binding.segMaster to MASTER, binding.segTool to TOOL,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVehicleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.paneToggle.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            binding.settingsPane.visibility = if (id == R.id.paneSettings) View.VISIBLE else View.GONE
            binding.logPane.visibility = if (id == R.id.paneLog) View.VISIBLE else View.GONE
            if (id == R.id.paneLog) showLog()
        }
        binding.paneToggle.check(R.id.paneSettings)

        // Each header opens and closes the section below it.
        listOf(binding.headerControl to binding.bodyControl, binding.headerTandem to binding.bodyTandem,
               binding.headerConfig to binding.bodyConfig, binding.headerAdmin to binding.bodyAdmin)
            .forEach { (header, body) ->
                header.setOnClickListener {
                    body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            }

        segments.forEach { (group, index) ->
            group.addOnButtonCheckedListener { g, id, checked ->
                if (checked && !loading) sendValue(index, g.indexOfChild(g.findViewById(id)).toFloat())
            }
        }
        binding.segRotate.addOnButtonCheckedListener { _, id, checked ->
            if (!checked || loading) return@addOnButtonCheckedListener
            // From ROTATE_FLIP_MIN_VERSION on, the vehicle reads 0 as flipped and 1 as the same.
            val flip = (id == R.id.rotateFlip) != (ble.protocolVersion >= ROTATE_FLIP_MIN_VERSION)
            sendValue(ROTATE, if (flip) 1f else 0f)
        }
        binding.segCamera.addOnButtonCheckedListener { _, id, checked ->
            if (!checked || loading) return@addOnButtonCheckedListener
            // A negative camera value flips the picture; its size is kept.
            val size = abs(ble.deviceValues?.get(CAMERA) ?: 1f).takeIf { it > 0f } ?: 1f
            sendValue(CAMERA, if (id == R.id.camFlip) -size else size)
        }
        // A field goes out when editing ends: the keyboard's done key or leaving the field.
        (fields.map { it.first } + binding.fieldName).forEach { field ->
            field.setOnEditorActionListener { v, action, _ ->
                if (action == EditorInfo.IME_ACTION_DONE) { fieldEdited(v as EditText); v.clearFocus() }
                false
            }
            field.setOnFocusChangeListener { v, focused -> if (!focused) fieldEdited(v as EditText) }
        }
        binding.btnCalibrate.setOnClickListener {
            if (!ble.isConnected) return@setOnClickListener
            // The vehicle measures its travel per motor turn and reports it in a new DEVICE SET.
            ble.writeCommand(GRNavLib.formatCalibrate("DISTANCE", true))
            binding.valueMeasured.text = "…"
        }

        binding.btnClearLog.setOnClickListener {
            ble.logText.setLength(0)
            binding.logText.text = ""
        }

        binding.rowUpdates.setOnClickListener { checkForUpdate() }
        binding.rowRestart.setOnClickListener {
            confirm("Restart vehicle", "Restart the vehicle now?") { ble.writeCommand("GR RESTART") }
        }
        binding.rowFactoryReset.setOnClickListener {
            confirm("Factory reset", "Reset the vehicle to its factory settings and forget it on this phone?") {
                ble.writeCommand("GR DEVICE FACTORY RESET")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ble.addListener(this)
        showDevice()
        showAdmin()
        if (binding.logPane.visibility == View.VISIBLE) showLog()
        if (ble.protocolMismatch) binding.otaFooter.text = "The vehicle speaks another protocol version"
    }

    override fun onPause() {
        ble.removeListener(this)
        super.onPause()
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    // ---- Settings ----

    private fun showDevice() {
        val b = _binding ?: return
        val values = ble.deviceValues
        loading = true
        if (values != null && values.size >= GRNavLib.DEVICE_VALUE_COUNT) {
            segments.forEach { (group, index) ->
                (group.getChildAt(values[index].toInt()) ?: group.getChildAt(0))?.let { group.check(it.id) }
            }
            val flipped = (values[ROTATE] != 0f) != (ble.protocolVersion >= ROTATE_FLIP_MIN_VERSION)
            b.segRotate.check(if (flipped) R.id.rotateFlip else R.id.rotateSame)
            b.segCamera.check(if (values[CAMERA] < 0f) R.id.camFlip else R.id.camNormal)
            fields.forEach { (field, index) -> if (!field.hasFocus()) field.setText(number(values[index])) }
            b.valueMeasured.text = if (values[MEASURED] > 0f) number(values[MEASURED]) else "—"
            if (!b.fieldName.hasFocus()) b.fieldName.setText(ble.lastDeviceName ?: "")
        }
        loading = false
    }

    private fun fieldEdited(field: EditText) {
        if (loading || _binding == null) return
        val values = ble.deviceValues ?: return
        if (field === binding.fieldName) {
            val name = field.text.toString().trim()
            if (name.isNotEmpty() && name != ble.lastDeviceName) send(values, name)
            return
        }
        val index = fields.firstOrNull { it.first === field }?.second ?: return
        val value = field.text.toString().toFloatOrNull()
        // Text that is no number goes back to the vehicle's value.
        if (value == null) { field.setText(number(values[index])); return }
        if (value != values[index]) sendValue(index, value)
    }

    private fun sendValue(index: Int, value: Float) {
        val values = ble.deviceValues?.copyOf() ?: return
        values[index] = value
        send(values, ble.lastDeviceName ?: "")
    }

    // The vehicle answers a DEVICE SET with its new values, which showDevice then displays.
    private fun send(values: FloatArray, name: String) {
        if (!ble.isConnected) return
        ble.writeCommand(GRNavLib.formatDevice(values, name, ble.protocolVersion))
        ble.writeCommand("GR DEVICE GET")
    }

    private fun number(value: Float): String =
        if (value == Math.round(value).toFloat()) Math.round(value).toString() else value.toString()

    // ---- Log ----

    private fun showLog() {
        val b = _binding ?: return
        b.logText.text = ble.logText
        b.logScroll.post { _binding?.logScroll?.fullScroll(View.FOCUS_DOWN) }
    }

    // ---- Admin ----

    private fun showAdmin() {
        val b = _binding ?: return
        b.valueFirmware.text = if (ble.firmwareVersion == 0) "—" else
            "${ble.firmwareVersion}" + if (ble.firmwareUpdated > 0) " (${date(ble.firmwareUpdated)})" else ""
        b.valueNetwork.text = ble.otaSsid.ifEmpty { "—" }
        b.valueLastChecked.text =
            if (ble.otaLastCheck > 0) "Last checked ${date(ble.otaLastCheck.toLong())}" else "Never checked"
    }

    private fun date(seconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(seconds * 1000))

    private fun checkForUpdate() {
        if (ble.updating) return
        ble.checkForUpdate { reply ->
            if (_binding == null) return@checkForUpdate
            val parts = reply.split(" ")
            when {
                parts[0] == "UPDATE" && parts.size >= 3 ->
                    confirm("Update available", "Firmware ${parts[1]} is available. Install it now?") {
                        ble.installUpdate()
                    }
                parts[0] == "ERROR" -> binding.otaFooter.text = "Update check failed: ${reply.removePrefix("ERROR ")}"
                else -> binding.otaFooter.text = "The firmware is up to date"
            }
        }
    }

    private fun confirm(title: String, message: String, action: () -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> action() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---- BleManager.Listener ----

    override fun onLine(line: String) {
        if (_binding?.logPane?.visibility == View.VISIBLE) showLog()
    }

    override fun onDeviceInfo() {
        showDevice()
        showAdmin()
    }

    override fun onOtaState() = showAdmin()

    override fun onProtocolMismatch(deviceVersion: Int, oldestSupported: Int) {
        val vehicle = if (deviceVersion > 0) "protocol version $deviceVersion" else "an unknown protocol version"
        val text = "The vehicle speaks $vehicle; this app reads versions $oldestSupported to " +
            "${GRNavLib.PROTOCOL_VERSION}. Update the app or the vehicle's firmware."
        _binding?.otaFooter?.text = text
        AlertDialog.Builder(requireContext()).setTitle("Protocol mismatch").setMessage(text)
            .setPositiveButton("OK", null).show()
    }

    override fun onFactoryResetAck() {
        ble.forgetEverything()
        showDevice()
        showAdmin()
        _binding?.logText?.text = ""
        _binding?.otaFooter?.text = "The vehicle was reset to its factory settings"
    }

    override fun onOtaReady() {
        confirm("Firmware ready", "The vehicle has firmware ${ble.otaStagedVersion} ready. Install it now?") {
            ble.installStagedUpdate()
        }
    }

    override fun onOtaResult(result: Int) {
        _binding?.otaFooter?.text =
            if (result == 0) "The firmware was installed" else "The firmware install failed (code $result)"
    }

    override fun onUpdateStatus(status: String?) {
        _binding?.otaFooter?.text = status ?: ""
    }

    override fun onUpdateFinished(success: Boolean, message: String) {
        _binding?.otaFooter?.text = message
    }

    override fun onConnectionChanged(connected: Boolean) = showAdmin()
    override fun onScanResult(device: BluetoothDevice, name: String?) {}
    override fun onStatus(text: String) {}

    companion object {
        // Device value indexes, in the order of the vehicle's DEVICE SET line.
        private const val CONTROL = 0
        private const val DIRECTION = 1
        private const val ROTATE = 2
        private const val ROLE = 3
        private const val MASTER = 4
        private const val WHEEL_DIAMETER = 5
        private const val CAMERA = 6
        private const val GEAR_RATIO = 7
        private const val MAX_SPEED = 8
        private const val TRACK_WIDTH = 9
        private const val WHEEL_BASE = 10
        private const val TURN_RADIUS = 11
        private const val HINGE_FRONT = 12
        private const val HINGE_REAR = 13
        private const val MEASURED = 14
        private const val TOOL = 16
    }
}
