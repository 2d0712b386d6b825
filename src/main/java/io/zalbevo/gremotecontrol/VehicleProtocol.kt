/*
 * Holds the BLE UUIDs for three vehicle channels and the text commands as plain constants, with no
 * logic.
 */
package io.zalbevo.gremotecontrol

import java.util.UUID

/**
 * BLE identifiers and text commands for the vehicle: three channels, each
 * with a service UUID and its TX and RX characteristics.
 */
object VehicleProtocol {

    /**
     * A plain class, not a data class, so two Channels compare by identity, not by their UUIDs.
     */
    class Channel(val service: UUID, val tx: UUID, val rx: UUID)

    /**
     * Has three entries in a fixed order, each pairing a service with its TX and RX characteristic
     * UUIDs.
     */
    val CHANNELS = listOf(
        Channel(
            UUID.fromString("57f6cc8d-c6d6-4cb8-abc5-540322aafd9b"),
            UUID.fromString("563fe465-aae2-41f8-a4e4-477792b9ebc0"),
            UUID.fromString("3c53ad0c-4940-4218-867f-f62ead8776a9"),
        ),
        Channel(
            UUID.fromString("0c61249a-de5f-4334-b4a0-f6f321c88a3d"),
            UUID.fromString("bb4ff0cc-881d-400d-bbc1-7c462dccb4f1"),
            UUID.fromString("025f1a14-7813-4e75-b765-6bd44d0e6fda"),
        ),
        Channel(
            UUID.fromString("02b5bc72-3ea0-4399-9cff-992e137c7d18"),
            UUID.fromString("9c596e7a-6f0e-4c1e-97f9-1d42cb84fd8e"),
            UUID.fromString("01756d80-f7d3-41ca-8b41-f38a3e2e337c"),
        ),
    )

    /**
     * One descriptor UUID shared by all channels rather than stored per Channel.
     */
    val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Each command is a plain string made of the "GR " prefix and a verb.
     */
    const val CMD_FORWARD = "GR FORWARD"
    const val CMD_REVERSE = "GR REVERSE"
    const val CMD_STOP = "GR STOP"
}
