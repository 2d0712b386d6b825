/*
 * Stand-in for the phone's Wi-Fi join (a Robolectric shadow, not the app's code): a request for a
 * Wi-Fi network by SSID and passphrase becomes available when StandInAir has a matching access
 * point, and unavailable otherwise. The Network that it hands over is a StandInNetworkShadow.
 */
package io.zalbevo.gremotecontrol.standin

import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import java.util.concurrent.atomic.AtomicInteger

@Implements(ConnectivityManager::class)
class WifiJoinShadow : ShadowConnectivityManager() {

    @Implementation
    override fun requestNetwork(
        request: NetworkRequest,
        callback: ConnectivityManager.NetworkCallback,
        handler: Handler,
        timeoutMs: Int
    ) {
        val specifier = request.networkSpecifier as? WifiNetworkSpecifier
        val ssid = specifier?.ssidPatternMatcher?.path ?: ""
        // The configuration carries a WPA2 passphrase in quotes.
        val password = specifier?.wifiConfiguration?.preSharedKey?.removeSurrounding("\"") ?: ""
        val ap = StandInAir.join(ssid, password)
        if (ap == null) {
            handler.post { callback.onUnavailable() }
            return
        }
        val network = ShadowNetwork.newInstance(nextNetId.incrementAndGet())
        StandInNetworkShadow.joined[network.netId] = ap
        handler.post { callback.onAvailable(network) }
    }

    @Implementation
    override fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {}

    companion object {
        private val nextNetId = AtomicInteger(100)
    }
}
