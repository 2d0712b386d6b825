/*
 * Stand-in for a joined Wi-Fi network (a Robolectric shadow, not the app's code):
 * Network.openConnection opens the URL on this machine, through the port map of the access point
 * that WifiJoinShadow joined.
 */
package io.zalbevo.gremotecontrol.standin

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

@Implements(Network::class)
class StandInNetworkShadow : ShadowNetwork() {

    @Implementation
    fun openConnection(url: URL): URLConnection {
        val ap = joined[netId] ?: throw java.io.IOException("Network $netId is not joined")
        val port = if (url.port >= 0) url.port else url.defaultPort
        return URL(url.protocol, "127.0.0.1", ap.ports[port] ?: port, url.file).openConnection()
    }

    companion object {
        val joined = ConcurrentHashMap<Int, StandInAir.AccessPoint>()
    }
}
