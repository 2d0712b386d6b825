/*
 * Drives a camera module reached over BLE and over a Wi-Fi network the module hosts.
 * startStreaming picks one of three paths: it resumes polling on a network that is still joined,
 * re-joins with remembered credentials, or sends a BLE request and waits up to 12 s for
 * onCameraRelay to deliver the SSID, password and address. Joining uses a ConnectivityManager
 * request bound to a WifiNetworkSpecifier. Once that network is available, JPEG frames are fetched
 * one at a time on a single background thread. Network and fetch results are posted back through
 * handler before they touch any field, and all output goes through callback.
 */
package io.zalbevo.gremotecontrol

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Owns the whole phone side of the camera:
 *
 *   AVAILABLE -> start -> AWAITING_WIFI (asked the module to bring its network up)
 *   AWAITING_WIFI -> module relayed SSID/password/address -> JOINING (user confirms the
 *   system dialog) -> joined: JPEG polling loop over the module network.
 *   Failures fall back to the camera-ready state.
 *
 * Pausing keeps the module network so a resume is instant; stopping leaves the
 * network and turns the module's Wi-Fi back off.
 */
class CamManager(context: Context, private val ble: BleManager) : BleManager.Listener {

    /**
     * onFrame receives each decoded frame, and onCameraStatus receives a caption together with the
     * streaming flag as it stands at the moment of the call.
     */
    interface Callback {
        fun onFrame(frame: Bitmap)
        /** message == null clears any caption. */
        fun onCameraStatus(message: String?, streaming: Boolean)
    }

    /**
     * Both calls use the safe-call operator, so with no callback set, frames and captions are
     * dropped.
     */
    var callback: Callback? = null

    private val appContext = context.applicationContext
    /**
     * Main-looper handler that runs the credential timeout, the retry backoff and every posted
     * network or fetch result.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so fetches never overlap; fetchInFlight also keeps a second fetch from
     * being queued behind the first.
     */
    private val fetcher = Executors.newSingleThreadExecutor()
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Vehicle advertises a camera. */
    var cameraAvailable = false
        /**
         * Repeated values are ignored, so a status record that repeats the same flag posts no
         * caption. Losing the camera while streaming runs a full stop before the caption is
         * cleared.
         */
        private set(value) {
            if (field == value) return
            field = value
            if (!value && streaming) stopStreaming()
            report(if (value) "Camera ready — tap to view" else null)
        }

    var streaming = false
        private set

    // Module network credentials + base URL (from the camera relay).
    private var ssid = ""
    private var password = ""
    /**
     * leaveModuleNetwork nulls this while ssid and password stay set, so after a stop or give-up
     * the next start asks the module for credentials again.
     */
    private var baseUrl: String? = null

    private var network: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set by moduleNetworkJoined, cleared by onLost and leaveModuleNetwork.
     */
    private var joined = false           // module network is up

    private var awaitingCredentials = false
    private var resumeOnReturn = false   // streaming was active when we left the screen
    /**
     * Set before a fetch is queued and cleared only in frameFetched.
     */
    private var fetchInFlight = false
    /**
     * Counts consecutive missed frames and is reset by any success or a new join.
     */
    private var failures = 0
    /**
     * Chooses the give-up rule: the time-based grace window before the first frame, and the miss
     * count after it.
     */
    private var everReceivedFrame = false
    private var startedAt = 0L

    /**
     * Cancelled by onCameraRelay, stopStreaming and a disconnect. The awaitingCredentials check
     * makes a run after any of those do nothing.
     */
    private val credentialTimeout = Runnable {
        if (awaitingCredentials) {
            awaitingCredentials = false
            report("Camera did not respond")
            // Defensive: turn the module's Wi-Fi back off in case it did start.
            if (ble.isConnected) ble.writeCommand("GR CAMERA WIFI 0")
        }
    }

    init {
        ble.addListener(this)
    }

    private fun report(message: String?) {
        callback?.onCameraStatus(message, streaming)
    }

    // region streaming control --------------------------------------------------------

    fun startStreaming() {
        if (streaming) return
        // Checked before the other guards, so repeated taps during startup only refresh the
        // caption.
        if (awaitingCredentials) {
            report("Still starting camera…")
            return
        }
        if (!cameraAvailable) {
            report("No camera detected")
            return
        }
        if (!ble.isConnected) {
            report("Not connected to vehicle")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            report("The camera needs Android 10 or newer")
            return
        }
        // Example: after pauseStreaming the network stays joined and baseUrl is kept, so a tap
        // restarts polling with no BLE round trip or system dialog.
        if (joined && baseUrl != null) {
            // Network already up (we paused but didn't stop) — just keep polling.
            streaming = true
            report(null)
            fetchNextFrame()
            return
        }
        // This path is taken after a declined, timed-out or lost join, where baseUrl survives, so
        // a retry tap skips asking the module again.
        if (baseUrl != null && ssid.isNotEmpty()) {
            joinModuleNetwork()         // credentials remembered from an earlier request
            return
        }
        awaitingCredentials = true
        report("Starting camera…")
        ble.writeCommand("GR CAMERA WIFI 1")
        // The timeout is removed before it is posted, so there is never more than one pending.
        handler.removeCallbacks(credentialTimeout)
        handler.postDelayed(credentialTimeout, CREDENTIAL_TIMEOUT)
    }

    /** Presentational pause: keep the network so resume is instant, poll intent off. */
    fun pauseStreaming() {
        // Cleared even when not streaming, so an explicit pause also cancels a pending resume.
        resumeOnReturn = false
        if (!streaming) return
        streaming = false
        report(null)
        // Module Wi-Fi left running.
    }

    /** Leaving the screen: pause but remember to resume on return. */
    fun suspendForDeparture() {
        // A departure while idle sets nothing, so returning to the screen starts nothing.
        if (!streaming) return
        resumeOnReturn = true
        streaming = false
        report(null)
    }

    fun resumeAfterReturn() {
        if (!resumeOnReturn) return
        resumeOnReturn = false
        startStreaming()
    }

    /** Full release: leave the module network and turn the module's Wi-Fi off. */
    fun stopStreaming() {
        // The timeout is cancelled and the flags are cleared before the network is released; the
        // module is told to switch Wi-Fi off only when BLE is connected.
        handler.removeCallbacks(credentialTimeout)
        awaitingCredentials = false
        streaming = false
        resumeOnReturn = false
        leaveModuleNetwork()
        if (ble.isConnected) ble.writeCommand("GR CAMERA WIFI 0")
        report(if (cameraAvailable) "Camera ready — tap to view" else null)
    }

    // endregion

    // region module network join --------------------------------------------------------

    private fun joinModuleNetwork() {
        // Repeats the version guard from startStreaming because onCameraRelay also calls this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        report("Joining $ssid…")

        // Any earlier request is unregistered first, so only the newest callback matches
        // networkCallback.
        leaveNetworkCallback()
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .apply { if (password.isNotEmpty()) setWpa2Passphrase(password) }
            .build()
        // Removing INTERNET lets the request match a network that has no internet access.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Each handler checks that it is still the current networkCallback, so events from a
        // replaced or released request are ignored.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                handler.post {
                    if (networkCallback !== this) return@post
                    network = net
                    moduleNetworkJoined()
                }
            }

            override fun onUnavailable() {
                handler.post {
                    if (networkCallback !== this) return@post
                    report("Wi-Fi join declined or timed out — tap to retry")
                }
            }

            // baseUrl and the credentials are kept, so a retry tap takes the re-join path.
            override fun onLost(net: Network) {
                handler.post {
                    if (networkCallback !== this) return@post
                    joined = false
                    network = null
                    if (streaming) {
                        streaming = false
                        report("Camera Wi-Fi connection lost — tap to retry")
                    }
                }
            }
        }
        networkCallback = cb
        try {
            // The timeout is in milliseconds; onUnavailable fires if the network isn't provided
            // within 30 s.
            connectivity.requestNetwork(request, cb, handler, JOIN_TIMEOUT.toInt())
        } catch (e: Exception) {
            // Clearing the field makes the identity checks reject any events that still arrive for
            // this request.
            networkCallback = null
            report("Wi-Fi join failed (${e.javaClass.simpleName}) — tap to retry")
        }
    }

    /**
     * Counters restart on every join, so the 25 s first-frame window is measured from this moment.
     */
    private fun moduleNetworkJoined() {
        joined = true
        failures = 0
        everReceivedFrame = false
        startedAt = System.currentTimeMillis()
        streaming = true
        report(null)
        fetchNextFrame()
    }

    private fun leaveNetworkCallback() {
        networkCallback?.let {
            try {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that
                // isn't registered; that case is ignored here.
                connectivity.unregisterNetworkCallback(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        networkCallback = null
    }

    private fun leaveModuleNetwork() {
        leaveNetworkCallback()
        network = null
        joined = false
        baseUrl = null
    }

    // endregion

    // region frame polling --------------------------------------------------------------

    private fun fetchNextFrame() {
        // Returns quietly unless an address and network exist, streaming is on and no fetch is
        // pending. The polling chain continues only from frameFetched.
        val url = baseUrl ?: return
        val net = network ?: return
        if (!streaming || fetchInFlight) return
        fetchInFlight = true
        fetcher.execute {
            var bitmap: Bitmap? = null
            try {
                // Network.openConnection routes the request over the module network rather than
                // the device's default network.
                val connection = net.openConnection(URL("$url/frame.jpg")) as HttpURLConnection
                connection.connectTimeout = 3000
                connection.readTimeout = 5000
                try {
                    // A non-200 response, an empty body or bytes that decodeByteArray can't decode
                    // all leave bitmap null, which counts as a miss.
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val bytes = connection.inputStream.use { it.readBytes() }
                        if (bytes.isNotEmpty()) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any failure counts as a missed frame.
            }
            handler.post { frameFetched(bitmap) }
        }
    }

    private fun frameFetched(bitmap: Bitmap?) {
        // Cleared before the streaming check, so a dropped result still frees the next start to
        // fetch.
        fetchInFlight = false
        if (!streaming) return
        if (bitmap == null) {
            failures++
            val giveUp = if (everReceivedFrame) failures >= MAX_FAILURES_LIVE
            else System.currentTimeMillis() - startedAt >= FIRST_FRAME_GRACE
            if (giveUp) {
                // Give up: drop back to the ready state.
                streaming = false
                leaveModuleNetwork()
                report("Could not reach camera — tap to retry")
                return
            }
            report(if (everReceivedFrame) "Waiting for frames…" else "Connecting to camera…")
            // Small backoff, then retry.
            handler.postDelayed({ fetchNextFrame() }, 500)
            return
        }
        // On success the next fetch is queued at once, so the frame rate follows the request round
        // trip.
        failures = 0
        everReceivedFrame = true
        callback?.onFrame(bitmap)
        fetchNextFrame()
    }

    // endregion

    // region BleManager.Listener ------------------------------------------------------------

    override fun onVehicleStatus(values: FloatArray) {
        // cam flag rides at index 5 of the status record.
        cameraAvailable = values.size > 5 && values[5] != 0f
    }

    override fun onCameraRelay(present: Boolean, wifiOn: Boolean, ssid: String, password: String, address: String) {
        // Availability is updated on every relay, but credentials are used only while a request is
        // pending, so a relay nobody asked for starts no join.
        cameraAvailable = present
        if (!awaitingCredentials) return
        // An empty password is accepted and produces a specifier with no passphrase.
        if (wifiOn && ssid.isNotEmpty() && address.isNotEmpty()) {
            handler.removeCallbacks(credentialTimeout)
            awaitingCredentials = false
            this.ssid = ssid
            this.password = password
            baseUrl = "http://$address"
            joinModuleNetwork()
        } else {
            handler.removeCallbacks(credentialTimeout)
            awaitingCredentials = false
            report("Camera Wi-Fi did not start — tap to retry")
        }
    }

    override fun onConnectionChanged(connected: Boolean) {
        if (connected) return
        // If streaming, the setter's stopStreaming skips the BLE write because the link is down.
        // The steps after it clear the remaining state either way.
        cameraAvailable = false
        handler.removeCallbacks(credentialTimeout)
        awaitingCredentials = false
        streaming = false
        leaveModuleNetwork()
        report(null)
    }

    override fun onStatus(text: String) {}
    override fun onLine(line: String) {}
    override fun onScanResult(device: BluetoothDevice, name: String?) {}

    // endregion

    companion object {
        /**
         * Milliseconds, except MAX_FAILURES_LIVE, which is a count of consecutive misses.
         */
        private const val CREDENTIAL_TIMEOUT = 12000L
        private const val JOIN_TIMEOUT = 30000L
        private const val MAX_FAILURES_LIVE = 6
        private const val FIRST_FRAME_GRACE = 25000L
    }
}
