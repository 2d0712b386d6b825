/*
 * Stand-in for the Wi-Fi around the phone (a host part for Robolectric, not the app's code): the
 * access points that the stand-in vehicle opens, keyed by SSID. A network joined through
 * WifiJoinShadow reaches this machine, where each access point maps the ports that its clients
 * ask for to the loopback port of the server that answers them.
 */
package io.zalbevo.gremotecontrol.standin

import java.util.concurrent.ConcurrentHashMap

object StandInAir {

    class AccessPoint(val ssid: String, val password: String, val ports: Map<Int, Int>)

    private val accessPoints = ConcurrentHashMap<String, AccessPoint>()

    /** While set, every Wi-Fi join fails, as when the phone declines or cannot reach the network. */
    @Volatile var joinsFail = false

    fun open(ap: AccessPoint) { accessPoints[ap.ssid] = ap }

    fun close(ssid: String) { accessPoints.remove(ssid) }

    /** The access point that [ssid] and [password] join, or null when they join none. */
    fun join(ssid: String, password: String): AccessPoint? =
        accessPoints[ssid]?.takeIf { !joinsFail && it.password == password }

    fun reset() {
        accessPoints.clear()
        joinsFail = false
    }
}
