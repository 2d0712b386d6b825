/*
 * Stand-in for the GRNav vehicle (a BLE device, not rebuilt; a host part for Robolectric, not the
 * app's code). Put in range, it advertises one of VehicleProtocol's channels to the scanner,
 * accepts the GATT connection, offers the channel's rx and tx characteristics and the CCCD, and
 * answers each line the app writes with lines computed from its own state, one line a
 * notification, "GR " first and no line end. While connected it sends a STATUS line every half
 * second. Its camera and update Wi-Fi are StandInCamera and StandInUpdateEndpoint behind
 * StandInAir access points.
 */
package io.zalbevo.gremotecontrol.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.zalbevo.gremotecontrol.GRNavLib
import io.zalbevo.gremotecontrol.VehicleProtocol
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs

class StandInVehicle(
    private val context: Context,
    val address: String = "C0:FF:EE:00:00:01",
    var name: String = "GR-Vehicle",
    private val channel: VehicleProtocol.Channel = VehicleProtocol.CHANNELS[0],
) {
    // ---- Settings of the stand-in ----
    /** The protocol version of its DEVICE SET lines. */
    var protocolVersion = GRNavLib.PROTOCOL_VERSION
    /** Motor id in STATUS; 0 reports no drive motor. */
    var motorId = 3
    var cameraPresent = true
    /** While set, an update request answers UPDATE FAILED. */
    var updateWifiFails = false
    /** While cleared, an update request goes unanswered. */
    var answersUpdates = true
    /** Largest firmware image its update endpoint takes. */
    var flashCapacity = 1 shl 20
    var firmwareVersion = 11
    /** A firmware version staged through its own Wi-Fi, or 0. */
    var stagedVersion = 0
    var otaSsid = "Workshop"
    var otaLastCheck = 1_766_000_000

    // ---- State ----
    val values = DEFAULT_VALUES.copyOf()
    var firmwareUpdated = 1_765_000_000L
    var powered = true
    var speed = 0
    var reverse = false
    var steer = 0f
    var trim = 0f
    var calibrating = false
    var tool = 0
    var compass = 90f
    var volts = 12.6f
    var path: String? = null
    var followPaired = true
    var followLocked = true
    /** Every line the app wrote, line ends trimmed, oldest first. */
    val received = mutableListOf<String>()
    /** The last firmware image its update endpoint took. */
    var installedImage: ByteArray? = null
    var connected = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val device: BluetoothDevice
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var tx: BluetoothGattCharacteristic? = null
    private var camera: StandInCamera? = null
    private var endpoint: StandInUpdateEndpoint? = null
    private val statusTick = object : Runnable {
        override fun run() {
            if (!connected) return
            sendStatus()
            handler.postDelayed(this, 500)
        }
    }
    private val pathDone = Runnable {
        path = null
        speed = 0
        send("GR PATH COMPLETE")
    }

    init {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
    }

    /** Starts advertising: scans from now on find it. */
    fun putInRange() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, System.nanoTime())
        )
    }

    // Flags, the channel's 128-bit service UUID and the complete local name.
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(channel.service.leastSignificantBits).putLong(channel.service.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun attach(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val service = BluetoothGattService(channel.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(
            channel.rx,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val notify = BluetoothGattCharacteristic(
            channel.tx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
        )
        notify.addDescriptor(BluetoothGattDescriptor(
            VehicleProtocol.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        ))
        service.addCharacteristic(rx)
        service.addCharacteristic(notify)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val appCallback = shadow.gattCallback
        gatt = g
        app = appCallback
        tx = notify
        // The app's callback, with the vehicle listening in on what is written and on the link.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                setConnected(newState == BluetoothProfile.STATE_CONNECTED)
                appCallback.onConnectionStateChange(g, status, newState)
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = appCallback.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (c.uuid == channel.rx) c.value?.let { receive(String(it)) }
            }
        })
        handler.post { shadow.notifyConnection(address) }
    }

    private fun setConnected(on: Boolean) {
        connected = on
        handler.removeCallbacks(statusTick)
        if (on) handler.postDelayed(statusTick, 500)
    }

    /** Drops the link from the vehicle's side, as when it is switched off or leaves range. */
    fun dropLink() {
        val g = gatt ?: return
        setConnected(false)
        app?.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** Sends one line to the app. */
    fun send(line: String) {
        val g = gatt ?: return
        val c = tx ?: return
        if (!connected) return
        app?.onCharacteristicChanged(g, c, line.toByteArray())
    }

    fun sendStatus() = send(
        "GR STATUS $motorId ${fmt(volts)} ${fmt(rpm(1))} ${fmt(rpm(-1))} ${fmt(compass)} " +
            "${if (cameraPresent) 1 else 0} ${fmt(trim)}"
    )

    // Wheel speed in RPM on one side (1 left, -1 right): the drive speed, less on the inner side of a turn.
    private fun rpm(side: Int): Float {
        if (!powered || motorId <= 0) return 0f
        val base = speed * 3f * if (reverse) -1 else 1
        return base * (1f - side * steer / 2f)
    }

    private fun receive(text: String) {
        val line = text.trim()
        received += line
        val words = line.split(' ').filter { it.isNotEmpty() }
        if (words.size < 2 || words[0] != "GR") return
        val args = words.drop(2)
        when (words[1]) {
            "DEVICE" -> device(args, line)
            "INFO" -> send("GR INFO DRIVE MAINBOARD $firmwareVersion 3 0 0 $firmwareUpdated (release $firmwareVersion)")
            "OTA" -> ota(args)
            "SPEED" -> speed = args.firstOrNull()?.toIntOrNull() ?: speed
            "FORWARD" -> reverse = false
            "REVERSE" -> reverse = true
            "STOP" -> { speed = 0; tool = 0; stopPath() }
            "STEER" -> steer(args)
            "CALIBRATE" -> calibrate(args)
            "TOOL" -> tool = args.getOrNull(1)?.toIntOrNull() ?: tool
            "VEHICLE" -> { powered = args.firstOrNull() == "ON"; if (!powered) speed = 0 }
            "PATH" -> path(args)
            "FOLLOW" -> follow(args)
            "CAMERA" -> camera(args)
            "UPDATE" -> update()
            "RESTART" -> { speed = 0; tool = 0; steer = 0f; stopPath() }
        }
    }

    private fun device(args: List<String>, line: String) {
        when (args.firstOrNull()) {
            "GET" -> send(deviceLine())
            "SET" -> {
                val open = line.indexOf('(')
                val close = line.lastIndexOf(')')
                val head = if (open >= 0 && close > open) line.substring(0, open) else line
                val numbers = head.split(' ').filter { it.isNotEmpty() }.drop(4).map { it.toFloatOrNull() }
                if (numbers.size < values.size || numbers.any { it == null }) return
                numbers.take(values.size).forEachIndexed { i, v -> values[i] = v!! }
                if (open >= 0 && close > open) name = line.substring(open + 1, close)
            }
            "FACTORY" -> {
                DEFAULT_VALUES.copyInto(values)
                name = "GR-Vehicle"
                send("GR DEVICE FACTORY RESET OK")
            }
        }
    }

    fun deviceLine() = "GR DEVICE SET $protocolVersion ${values.joinToString(" ") { fmt(it) }} ($name)"

    private fun ota(args: List<String>) {
        when (args.firstOrNull()) {
            "GET" -> {
                send("GR OTA STATE ${otaSsid.ifEmpty { "-" }} $otaLastCheck")
                if (stagedVersion > 0) send("GR OTA READY $stagedVersion")
            }
            "INSTALL" -> if (stagedVersion > 0) {
                firmwareVersion = stagedVersion
                firmwareUpdated = System.currentTimeMillis() / 1000
                stagedVersion = 0
                send("GR OTA RESULT 0")
            } else {
                send("GR OTA RESULT 1")
            }
        }
    }

    private fun steer(args: List<String>) {
        val direction = args.getOrNull(0)?.toIntOrNull() ?: return
        val fraction = args.getOrNull(1)?.toFloatOrNull() ?: return
        // Left is 1, right -1; the stand-in keeps left negative.
        steer = if (direction == 1) -fraction else if (direction == -1) fraction else 0f
        if (calibrating) trim = steer * 100f
        compass = ((compass + steer * 10f) % 360f + 360f) % 360f
    }

    private fun calibrate(args: List<String>) {
        val on = args.getOrNull(1) == "1"
        when (args.firstOrNull()) {
            "STRAIGHT" -> calibrating = on
            "DISTANCE" -> if (on) {
                // Travel per motor turn: the wheel's circumference over the gear ratio.
                values[MEASURED] = (Math.PI * values[WHEEL_DIAMETER] / values[GEAR_RATIO]).toFloat()
                send(deviceLine())
            }
        }
    }

    private fun path(args: List<String>) {
        val name = args.firstOrNull() ?: return
        if (name == "STOP") { stopPath(); return }
        val value = args.getOrNull(1)?.toFloatOrNull() ?: return
        path = name
        speed = 20
        // The path takes its value in seconds.
        handler.removeCallbacks(pathDone)
        handler.postDelayed(pathDone, (value * 1000).toLong())
    }

    private fun stopPath() {
        handler.removeCallbacks(pathDone)
        if (path != null) speed = 0
        path = null
    }

    private fun follow(args: List<String>) {
        when (args.firstOrNull()) {
            "LOCK" -> followLocked = true
            "UNLOCK" -> followLocked = false
            "GET" -> send("GR FOLLOW ${if (followPaired) 1 else 0} ${if (followLocked) 1 else 0}" +
                if (followPaired) " (GR-Follower)" else "")
        }
    }

    private fun camera(args: List<String>) {
        if (args.firstOrNull() != "WIFI") return
        if (!cameraPresent) { send("GR CAMERA 0 0 - - -"); return }
        if (args.getOrNull(1) == "1") {
            val cam = camera ?: StandInCamera().also { camera = it }
            StandInAir.open(StandInAir.AccessPoint(CAMERA_SSID, CAMERA_PASSWORD, emptyMap()))
            send("GR CAMERA 1 1 $CAMERA_SSID $CAMERA_PASSWORD 127.0.0.1:${cam.port}")
        } else {
            StandInAir.close(CAMERA_SSID)
            send("GR CAMERA 1 0 - - -")
        }
    }

    /** The camera server while the camera's Wi-Fi has been on. */
    val cameraServer get() = camera

    private fun update() {
        if (!answersUpdates) return
        if (updateWifiFails) { send("GR UPDATE FAILED"); return }
        val ep = endpoint ?: StandInUpdateEndpoint(flashCapacity) { image ->
            handler.post {
                installedImage = image
                firmwareVersion = StandInFirmware.version(image) ?: firmwareVersion
                firmwareUpdated = System.currentTimeMillis() / 1000
                StandInAir.close(UPDATE_SSID)
            }
        }.also { endpoint = it }
        // The endpoint answers on the vehicle's port 80.
        StandInAir.open(StandInAir.AccessPoint(UPDATE_SSID, UPDATE_PASSWORD, mapOf(80 to ep.port)))
        send("GR UPDATE READY $UPDATE_SSID $UPDATE_PASSWORD 127.0.0.1")
    }

    /** Stops its servers and closes its access points. */
    fun shutDown() {
        setConnected(false)
        handler.removeCallbacks(pathDone)
        camera?.close()
        endpoint?.close()
        StandInAir.close(CAMERA_SSID)
        StandInAir.close(UPDATE_SSID)
    }

    private fun fmt(v: Float): String =
        if (v == Math.round(v).toFloat()) Math.round(v).toString() else String.format(Locale.US, "%.2f", v)

    companion object {
        const val CAMERA_SSID = "GRCAM"
        const val CAMERA_PASSWORD = "camera-pass"
        const val UPDATE_SSID = "GRUPDATE"
        const val UPDATE_PASSWORD = "update-pass"
        private const val WHEEL_DIAMETER = 5
        private const val GEAR_RATIO = 7
        private const val MEASURED = 14
        // Control UART, natural direction, rotate 0, lead, master left, 200 mm wheels, camera
        // upright, gear 10, 80 % top speed, 500 mm track, 600 mm base, 1500 mm turns, no hinges,
        // nothing measured, reserved, a VESC tool.
        val DEFAULT_VALUES = floatArrayOf(1f, 0f, 0f, 0f, 0f, 200f, 1f, 10f, 80f, 500f, 600f, 1500f,
            0f, 0f, 0f, 0f, 1f)
    }
}
