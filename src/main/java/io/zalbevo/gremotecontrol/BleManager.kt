package io.zalbevo.gremotecontrol

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

import kotlin.collections.ArrayDeque

/**
 * Talks to a GRNav vehicle over Bluetooth LE.
 *
 * The vehicle's channel is picked by GATT service UUID when connecting (see
 * VehicleProtocol.kt). Everything else on this side is shared.
 */
class BleManager(context: Context) {

    interface Listener {
        fun onConnectionChanged(connected: Boolean)
        /** One trimmed, non-empty line from the vehicle. Arrives on the main thread. */
        fun onLine(line: String)
        /** A device found by startScan, with its advertised name if known. */
        fun onScanResult(device: BluetoothDevice, name: String?)
        fun onStatus(text: String)

        /** A STATUS line was parsed; the values are also kept in statusValues. */
        fun onVehicleStatus(values: FloatArray) {}
        /** Vehicle details changed, from a matching DEVICE SET line or an INFO line. */
        fun onDeviceInfo() {}
        /** The vehicle's DEVICE SET reply uses a protocol this app cannot read. Only fires
         * when a mismatch starts, not again while it lasts. */
        fun onProtocolMismatch(deviceVersion: Int, oldestSupported: Int) {}
        /** A DEVICE FACTORY RESET command was acknowledged from the vehicle. */
        fun onFactoryResetAck() {}
        /** New Follow and Me state is in followPaired, followLocked and followName. */
        fun onFollowState() {}
        /** A CAMERA line arrived; fields the vehicle left out are empty. */
        fun onCameraRelay(present: Boolean, wifiOn: Boolean, ssid: String, password: String, address: String) {}
        /** A PATH COMPLETE line arrived. */
        fun onPathComplete() {}
        /** otaSsid and otaLastCheck were updated from the vehicle's OTA state. */
        fun onOtaState() {}
        /** A newer or different staged firmware was announced and the vehicle is not
         * driving; never fires mid-drive. */
        fun onOtaReady() {}
        /** Result of a firmware install, as parsed by GRNavLib.parseOtaResult. */
        fun onOtaResult(result: Int) {}
        /** A one-button firmware update progress message, or null when none is shown
         * (see onUpdateFinished for the outcome). */
        fun onUpdateStatus(status: String?) {}
        /** A one-button firmware update ended. */
        fun onUpdateFinished(success: Boolean, message: String) {}
    }

    private val appContext = context.applicationContext
    // Network work for firmware updates runs here, off the main thread.
    private val worker = Executors.newSingleThreadExecutor()
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private val prefs = appContext.getSharedPreferences("", Context.MODE_PRIVATE)

    private var gatt: BluetoothGatt? = null
    private var scanCallback: ScanCallback? = null
    // Most recent advertised device name per address, for labeling later callbacks.
    private val scanNames = mutableMapOf<String, String>()
    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var draining = false
    // Poll Follow and Me state while connected.
    private val followPoll = object : Runnable {
        override fun run() {
            if (isConnected) writeCommand("GR FOLLOW GET")
            handler.postDelayed(this, 30_000)
        }
    }
    // Lines received from the vehicle, newest last; trimmed once it grows past
    // 100,000 characters.
    val logText = StringBuilder()
    var autoReconnect = true
    // From the latest STATUS and matching DEVICE SET lines.
    var statusValues: FloatArray? = null
        private set
    var deviceValues: FloatArray? = null
        private set
    // Protocol version from the last matching DEVICE SET, and whether the last DEVICE SET
    // did not match. A DEVICE SET repeated with the same mismatch does not re-fire.
    var protocolVersion = 0
        private set
    var protocolMismatch = false
        private set
    // From the vehicle's INFO line; zero/empty until heard.
    var firmwareVersion = 0
        private set
    var firmwareUpdated = 0L
        private set
    private var infoModule = ""
    private var infoBoard = ""
    private var infoChip = 0
    private var infoName = ""
    private var haveInfo = false
    // State of an in-progress one-button update, from installUpdate until the upload
    // finishes or fails.
    var updating = false
        private set
    private var updateImage: ByteArray? = null
    private var uploading = false
    private var updateCheckReply: String? = null
    // The update WiFi network currently being joined, kept so it can be released when
    // the update finishes or fails.
    private var updateNetworkCallback: ConnectivityManager.NetworkCallback? = null
    // Follow and Me: pairing state and any active vehicle-side lock, plus the
    // name of the paired peer as reported in the FOLLOW line.
    var followPaired = false
        private set
    var followLocked = true
        private set
    var followName = ""
        private set
    // Firmware updates through the vehicle's own WiFi, from its OTA replies; empty/zero
    // until a reply is heard. otaStagedVersion is the version the vehicle has staged, or 0
    // when nothing is staged.
    var otaSsid = ""
        private set
    var otaLastCheck = 0
        private set
    var otaStagedVersion = 0
        private set
    // A staged update was announced while the vehicle was driving; ask once the
    // vehicle stops. Cleared by asking.
    private var otaPromptPending = false
    // True after a nonzero GR SPEED command is sent, until GR SPEED 0 or GR STOP.
    var driving = false
        private set

    val isConnected: Boolean
        get() = rxCharacteristic != null
    // Whether a previous vehicle has been remembered for automatic reconnection.
    val hasPreferredDevice: Boolean
        get() = prefs.getString("lastAddress", null) != null
    val lastDeviceName: String?
        // Saved when connecting and when the vehicle reports its name, so it is
        // available before any scan result arrives.
        get() = prefs.getString("lastName", null)

    fun setFollowLock(locked: Boolean) {
        followLocked = locked
        writeCommand(if (locked) "GR FOLLOW LOCK" else "GR FOLLOW UNLOCK")
        handler.postDelayed({ writeCommand("GR FOLLOW GET") }, 500)
    }

    fun installStagedUpdate() {
        writeCommand(GRNavLib.formatOtaInstall())
        otaStagedVersion = 0
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @SuppressLint("MissingPermission")
    fun startScan() {
        stopScan()
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        if (adapter == null || !adapter.isEnabled) {
            notifyStatus("Bluetooth is off")
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            notifyStatus("No BLE scanner available")
            return
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Prefer the name in this advertisement over the device's cached name.
                val name = result.scanRecord?.deviceName ?: result.device.name
                // Post first and notify in the same handler callback as the listener
                // loop, so this device's mapping is always in place before any
                // listener queries the name.
                handler.post {
                    if (name != null) scanNames[result.device.address] = name
                    listeners.forEach { it.onScanResult(result.device, name) }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                notifyStatus("Scan failed (error $errorCode)")
            }
        }
        scanCallback = callback
        // Only report devices advertising a known vehicle service; any one service
        // matches.
        val filters = VehicleProtocol.CHANNELS.map { c ->
            ScanFilter.Builder().setServiceUuid(ParcelUuid(c.service)).build()
        }
        scanner.startScan(
            filters,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback
        )
        notifyStatus("Scanning…")
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        val callback = scanCallback ?: return
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        adapter?.bluetoothLeScanner?.stopScan(callback)
        scanCallback = null
    }

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        stopScan()
        release()
        autoReconnect = true
        connecting = true
        val name = scanNames[device.address] ?: device.name
        prefs.edit().apply {
            putString("lastAddress", device.address)
            putString("lastName", name)
            apply()
        }
        notifyStatus(
            "Connecting to ${if (name == null) device.address else name}"
        )
        val newGatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        gatt = newGatt
        // Give up on an attempt that has not connected within ten seconds.
        handler.postDelayed({
            if (connecting && gatt === newGatt && !isConnected) release()
        }, 10_000)
    }

    private val hasScanPermission: Boolean
        get() {
            val perm = if (Build.VERSION.SDK_INT >= 31) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }
            return appContext.checkSelfPermission(perm) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    @SuppressLint("MissingPermission")
    fun reconnectToPreferred() {
        val address = prefs.getString("lastAddress", null) ?: return
        if (!hasScanPermission || !autoReconnect || isConnected || connecting
            || scanCallback != null
        ) return
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        if (adapter == null || !adapter.isEnabled) return
        val scanner = adapter.bluetoothLeScanner ?: return
        // Connects to the remembered vehicle as soon as it is seen advertising,
        // bypassing the device list.
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (result.device.address != address) return
                handler.post {
                    if (!isConnected && !connecting) {
                        connect(result.device)
                    }
                }
            }
        }
        scanCallback = callback
        val filters = VehicleProtocol.CHANNELS.map { c ->
            ScanFilter.Builder().setServiceUuid(ParcelUuid(c.service)).build()
        }
        scanner.startScan(
            filters,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback
        )
        notifyStatus("Reconnecting to ${lastDeviceName ?: "last device"}")
        handler.postDelayed({ if (scanCallback === callback) stopScan() }, 4_000)
    }
    // Clear every stored preference and drop the live connection, so the app returns
    // to its first-run state.
    @SuppressLint("MissingPermission")
    fun forgetEverything() {
        disconnect()
        stopScan()
        prefs.edit().clear().apply()
        appContext.getSharedPreferences("controls", Context.MODE_PRIVATE).edit().clear().apply()
        logText.setLength(0)
        statusValues = null
        deviceValues = null
        protocolMismatch = false
        protocolVersion = 0
        firmwareVersion = 0
        firmwareUpdated = 0
        haveInfo = false
        followPaired = false
        followLocked = true
        followName = ""
        otaSsid = ""
        otaLastCheck = 0
        otaStagedVersion = 0
        otaPromptPending = false
        driving = false
    }

    fun disconnect() {
        autoReconnect = false
        release()
    }

    // True from connect() until the GATT connection is up or has failed.
    private var connecting = false

    @SuppressLint("MissingPermission")
    private fun release() {
        connecting = false
        handler.removeCallbacks(followPoll)
        followPaired = false
        writeQueue.clear()
        val current = gatt
        gatt = null
        rxCharacteristic = null
        if (current != null) {
            current.disconnect()
            current.close()
            notifyConnectionChanged(false)
            notifyStatus("Disconnected")
        }
    }

    // Update progress for listeners; null when there is none to show.
    private fun setUpdateStatus(status: String?) {
        listeners.forEach { it.onUpdateStatus(status) }
    }

    /**
     * Asks the update server whether a newer firmware exists for the connected vehicle.
     * [completion] receives the server's trimmed reply or an "ERROR ..." describing a
     * failure; parsing for display is up to the caller.
     */
    fun checkForUpdate(completion: (String) -> Unit) {
        if (!haveInfo) {
            completion("ERROR the vehicle has not said what it is yet")
            return
        }
        // Capture what is known now. Reads after the vehicle's next INFO line must not change
        // this request.
        val module = infoModule
        val board = infoBoard
        val firmware = firmwareVersion
        val chip = infoChip
        val name = infoName
        setUpdateStatus("Checking for updates...")
        worker.execute {
            val reply = try {
                val query = "module=${URLEncoder.encode(module, "UTF-8")}" +
                    "&board=${URLEncoder.encode(board, "UTF-8")}" +
                    "&version=$firmware&chip=$chip" +
                    "&name=${URLEncoder.encode(name, "UTF-8")}&via=app"
                val connection = URL("https://updates.example/update/check_update.php?$query")
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                try {
                    connection.inputStream.bufferedReader().readText().trim()
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                "ERROR ${e.message ?: e.javaClass.simpleName}"
            }
            handler.post {
                updateCheckReply = reply
                setUpdateStatus(null)
                completion(reply)
            }
        }
    }

    /**
     * Acts on the last check-for-update reply: downloads the new firmware in the
     * background, asks the vehicle to start its update WiFi, then joins that network and
     * uploads the image to it. Progress is reported through onUpdateStatus; completion
     * (or failure) through onUpdateFinished.
     */
    fun installUpdate() {
        val reply = updateCheckReply ?: return
        val parts = reply.split(" ")
        if (updating || parts.size < 3 || parts[0] != "UPDATE") return
        val url = parts[2]
        updating = true
        setUpdateStatus("Downloading the new firmware...")
        worker.execute {
            val image = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 60_000
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.use { it.readBytes() }
                    } else {
                        null
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null
            }
            handler.post {
                if (image == null || image.isEmpty()) {
                    failUpdate("Could not download the new firmware")
                    return@post
                }
                // Without the link the request could not be sent.
                if (!isConnected) {
                    failUpdate("Lost the connection to the vehicle")
                    return@post
                }
                updateImage = image
                setUpdateStatus("Asking the vehicle to start its update WiFi...")
                // The vehicle answers with its update WiFi details (see handleLine), within 30 s.
                writeCommand(GRNavLib.formatUpdate((System.currentTimeMillis() / 1000).toInt()) + "\n")
                handler.postDelayed({
                    if (updating && !uploading && updateImage === image) {
                        failUpdate("The vehicle did not answer the update request")
                    }
                }, 30_000)
            }
        }
    }
    @SuppressLint("MissingPermission")
    private fun joinUpdateNetwork(ssid: String, password: String, ip: String) {
        if (!updating || uploading || updateImage == null) return
        uploading = true
        setUpdateStatus("Joining $ssid...")
        if (Build.VERSION.SDK_INT < 29) {
            failUpdate("Installing an update needs Android 10 or newer")
            return
        }
        val specifier = WifiNetworkSpecifier.Builder().apply {
            setSsid(ssid)
            if (password.isNotEmpty()) setWpa2Passphrase(password)
        }.build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // The vehicle's AP has no internet access.
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    if (updateNetworkCallback === this) uploadUpdate(network, ip)
                }
            }

            override fun onUnavailable() {
                handler.post {
                    if (updateNetworkCallback === this) {
                        failUpdate("Could not join $ssid")
                    }
                }
            }
        }
        updateNetworkCallback = callback
        try {
            connectivity.requestNetwork(request, callback, handler, 30_000)
        } catch (e: Exception) {
            failUpdate("Could not join $ssid: ${e.message ?: e.javaClass.simpleName}")
        }
    }
    @SuppressLint("MissingPermission")
    private fun uploadUpdate(network: Network, ip: String) {
        val image = updateImage ?: return
        setUpdateStatus("Sending the new firmware to the vehicle...")
        worker.execute {
            val error: String? = try {
                val boundary = "GRUpdate${java.lang.Long.toHexString(System.nanoTime())}"
                val head = "--$boundary\r\nContent-Disposition: form-data; name=\"update\"; " +
                    "filename=\"firmware.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                val tail = "\r\n--$boundary--\r\n"
                val body = head.toByteArray() + image + tail.toByteArray()
                val connection = network.openConnection(
                    URL("http://$ip:80/update")
                ) as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 15_000
                connection.readTimeout = 180_000
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connection.setFixedLengthStreamingMode(body.size)
                try {
                    connection.outputStream.use { it.write(body) }
                    val code = connection.responseCode
                    if (code == HttpURLConnection.HTTP_OK) null else "HTTP $code"
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            handler.post {
                if (error == null) {
                    finishUpdate()
                } else {
                    failUpdate("The vehicle did not accept the firmware ($error)")
                }
            }
        }
    }

    private fun finishUpdate() {
        leaveUpdateNetwork()
        updating = false
        uploading = false
        updateImage = null
        updateCheckReply = null
        setUpdateStatus(null)
        listeners.forEach {
            it.onUpdateFinished(
                true,
                "The update was sent. The vehicle is restarting and will reconnect in a moment."
            )
        }
    }

    private fun leaveUpdateNetwork() {
        updateNetworkCallback?.let {
            try {
                connectivity.unregisterNetworkCallback(it)
            } catch (_: IllegalArgumentException) {
                // Already unregistered.
            }
        }
        updateNetworkCallback = null
    }

    private fun failUpdate(reason: String) {
        if (!updating) return
        leaveUpdateNetwork()
        updating = false
        uploading = false
        updateImage = null
        setUpdateStatus(null)
        listeners.forEach { it.onUpdateFinished(false, reason) }
    }
    // Tell listeners about a pending staged update once the vehicle is not driving.
    private fun askAboutUpdateIfStopped() {
        if (driving || !otaPromptPending) return
        otaPromptPending = false
        listeners.forEach { it.onOtaReady() }
    }

    fun writeCommand(command: String) {
        if (!isConnected) return
        // Track whether the vehicle was told to drive, so a staged-update prompt waits
        // for a stop.
        if (command.startsWith("GR SPEED ")) {
            val speed = command.removePrefix("GR SPEED ").substringBefore(' ').toFloatOrNull() ?: 0f
            driving = speed != 0f
            askAboutUpdateIfStopped()
        } else if (command == VehicleProtocol.CMD_STOP) {
            driving = false
            askAboutUpdateIfStopped()
        }
        // Queue writes and send them one at a time, 12 ms apart.
        writeQueue.addLast(command)
        if (!draining) {
            draining = true
            drainQueue()
        }
    }

    private val writeQueue = ArrayDeque<String>()

    private fun drainQueue() {
        val next = writeQueue.removeFirstOrNull() ?: run {
            draining = false
            return
        }
        writeNow(next)
        handler.postDelayed({ drainQueue() }, 12)
    }

    @SuppressLint("MissingPermission")
    private fun writeNow(command: String) {
        val g = gatt ?: return
        val rx = rxCharacteristic ?: return
        val value = command.toByteArray()
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(rx, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            run {
                rx.value = value
                rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                g.writeCharacteristic(rx)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    notifyStatus("Finding vehicle service…")
                    // Request a larger MTU; discover services directly if the request
                    // cannot be made.
                    if (!g.requestMtu(247)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    handler.post {
                        if (gatt !== g) return@post
                        connecting = false
                        handler.removeCallbacks(followPoll)
                        // An update still waiting on the vehicle cannot go on without
                        // the connection.
                        if (updating && !uploading) {
                            failUpdate("Lost the connection to the vehicle")
                        }
                        followPaired = false
                        gatt = null
                        rxCharacteristic = null
                        notifyConnectionChanged(false)
                        notifyStatus("Disconnected")
                    }
                    g.close()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Use the first known vehicle channel this device offers (see VehicleProtocol.kt).
            val channel = VehicleProtocol.CHANNELS.firstOrNull { g.getService(it.service) != null }
            val service = channel?.let { g.getService(it.service) }
            val rx = channel?.let { service?.getCharacteristic(it.rx) }
            val tx = channel?.let { service?.getCharacteristic(it.tx) }
            if (rx == null || tx == null) {
                handler.post {
                    connecting = false
                    notifyStatus("Vehicle service not found on this device")
                }
                g.disconnect()
                return
            }
            g.setCharacteristicNotification(tx, true)
            tx.getDescriptor(VehicleProtocol.CCCD_UUID)?.let { cccd ->
                if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        g.writeDescriptor(cccd)
                    }
                }
            }
            handler.post {
                connecting = false
                rxCharacteristic = rx
                protocolMismatch = false
                notifyConnectionChanged(true)
                notifyStatus("Connected")

                // Ask the vehicle what it is, staggered.
                handler.postDelayed({ writeCommand("GR DEVICE GET\n") }, 400)
                handler.postDelayed({ writeCommand("GR INFO APP\n") }, 500)
                handler.postDelayed({ writeCommand(GRNavLib.formatOtaGet()) }, 600)

                // Fresh connection, fresh state: lock by default and ask where it stands.
                followLocked = true
                handler.removeCallbacks(followPoll)
                handler.postDelayed(followPoll, 800)
            }
        }

        // New API (Android 13 / API 33).
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            receive(value)
        }

        // Pre-33 API.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            receive(characteristic.value ?: return)
        }
    }

    private fun receive(bytes: ByteArray) {
        val text = bytes.toString(Charsets.UTF_8)
        handler.post {
            // Split into lines and handle each non-empty one.
            text.split(*charArrayOf()).forEach { raw ->
                val line = raw.trimEnd(*charArrayOf())
                if (line.isEmpty()) return@forEach
                logText.append(line).append('\n')
                if (logText.length > 100_000) logText.delete(0, 20_000)
                handleLine(line)
                listeners.forEach { it.onLine(line) }
            }
        }
    }

    // Updates cached state from one received line and tells listeners. Runs on the
    // main thread (receive posts there).
    private fun handleLine(line: String) {
        val t = if (line.startsWith("")) {
            line.substring(3)
        } else {
            line
        }
        if (t.startsWith("STATUS ")) {
            val stat = GRNavLib.parseStatus(line)
            if (stat != null) {
                statusValues = stat
                listeners.forEach { it.onVehicleStatus(stat) }
            }
            return
        }
        if (t.startsWith("DEVICE SET ")) {
            // Parsed by GRNavLib: 1 is a match, 0 is ignored, anything else is a mismatch
            // (below -1 it carries the vehicle's protocol version).
            when (val result = GRNavLib.parseDevice(line)) {
                0 -> return
                1 -> {
                    protocolMismatch = false
                    deviceValues = GRNavLib.deviceValues()
                    protocolVersion = GRNavLib.deviceProtocolVersion()
                    GRNavLib.deviceName().takeIf { it.isNotEmpty() }?.let {
                        prefs.edit().putString("lastName", it).apply()
                    }
                    listeners.forEach { it.onDeviceInfo() }
                }
                else -> {
                    val already = protocolMismatch
                    protocolMismatch = true
                    val deviceVersion = if (result < -1) -result else 0
                    if (!already) {
                        listeners.forEach {
                            it.onProtocolMismatch(deviceVersion, GRNavLib.oldestProtocolVersion())
                        }
                    }
                }
            }
            return
        }
        GRNavLib.parseUpdateReady(line)?.let { (ssid, password, ip) ->
            joinUpdateNetwork(ssid, password, ip)
            return
        }
        if (GRNavLib.parseUpdateFailed(line)) {
            failUpdate("The vehicle could not start its update WiFi")
            return
        }
        if (t.startsWith("INFO ")) {
            // Fields by position: 1 module, 2 board, 3 version, 4 chip, 7 update time;
            // the version name follows in parentheses.
            val parts = t.split(" ")
            if (parts.size >= 8) {
                infoModule = parts[1]
                infoBoard = parts[2]
                infoChip = parts[4].toIntOrNull() ?: 0
                infoName = t.substringAfter('(', "").substringBeforeLast(')')
                haveInfo = true
                firmwareVersion = parts[3].toIntOrNull() ?: 0
                firmwareUpdated = parts[7].toLongOrNull() ?: 0
                listeners.forEach { it.onDeviceInfo() }
            }
        } else if (t.startsWith("DEVICE FACTORY RESET OK")) {
            listeners.forEach { it.onFactoryResetAck() }
        } else if (t.startsWith("FOLLOW ")) {
            // FOLLOW <hasPeer> <hasVehicleLock> [(<peer name>)]
            val parts = t.split(" ")
            if (parts.size >= 3) {
                followPaired = (parts[1].toIntOrNull() ?: 0) != 0
                followLocked = (parts[2].toIntOrNull() ?: 0) == 1
                // The peer name rides in a trailing parenthesized span; only used
                // while paired.
                val open = t.indexOf('(')
                val close = t.lastIndexOf(')')
                followName = if (followPaired && open >= 0 && close > open) {
                    t.substring(open + 1, close)
                } else {
                    ""
                }
                listeners.forEach { it.onFollowState() }
            }
        } else if (t.startsWith("CAMERA ")) {
            // CAMERA <present> <wifiOn> <ssid|"-"> <password|"-"> <ip|"-">
            val parts = t.split(" ")
            if (parts.size >= 3) {
                val present = (parts[1].toIntOrNull() ?: 0) != 0
                val wifiOn = (parts[2].toIntOrNull() ?: 0) != 0
                listeners.forEach {
                    it.onCameraRelay(
                        present,
                        wifiOn,
                        optionalField(parts, 3),
                        optionalField(parts, 4),
                        optionalField(parts, 5)
                    )
                }
            }
        } else if (t.startsWith("PATH COMPLETE")) {
            listeners.forEach { it.onPathComplete() }
        } else if (t.startsWith("")) {
            val ready = GRNavLib.parseOtaReady(line)
            if (ready >= 0) {
                // A repeat of the already-announced version never re-opens the prompt.
                if (ready != otaStagedVersion) {
                    otaStagedVersion = ready
                    otaPromptPending = true
                    askAboutUpdateIfStopped()
                }
            } else {
                GRNavLib.parseOtaState(line)?.let { (ssid, last) ->
                    otaSsid = ssid
                    otaLastCheck = last.toIntOrNull() ?: 0
                    listeners.forEach { it.onOtaState() }
                } ?: run {
                    GRNavLib.parseOtaResult(line).takeIf { it >= 0 }?.let { result ->
                        listeners.forEach { it.onOtaResult(result) }
                    }
                }
            }
        }
    }

    // A parsed token slot: blank slots ride over the wire as "-" so that positions
    // hold.
    private fun optionalField(parts: List<String>, index: Int): String =
        if (index < parts.size && parts[index] != "-") parts[index] else ""

    private fun notifyStatus(text: String) {
        handler.post { listeners.forEach { it.onStatus(text) } }
    }

    private fun notifyConnectionChanged(connected: Boolean) =
        listeners.forEach { it.onConnectionChanged(connected) }
}
