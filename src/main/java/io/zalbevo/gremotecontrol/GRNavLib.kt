/*
 * The vehicle's text protocol: builds the command lines the app writes and parses the lines the
 * vehicle sends back. Every line starts with "GR "; numbers are plain decimals separated by single
 * spaces, and a name, when present, rides last in parentheses.
 */
package io.zalbevo.gremotecontrol

import java.util.Locale

object GRNavLib {

    /** The protocol version this app writes; it reads every version from OLDEST_PROTOCOL_VERSION. */
    const val PROTOCOL_VERSION = 10
    const val OLDEST_PROTOCOL_VERSION = 9
    /** Number of values in a DEVICE SET line; see VehicleFragment for what each one means. */
    const val DEVICE_VALUE_COUNT = 17
    /** Number of values in a STATUS line: motor id, volts, RPM left/right, compass, camera, trim. */
    const val STATUS_VALUE_COUNT = 7

    // From the last DEVICE SET line that parseDevice accepted.
    private var lastDeviceValues = FloatArray(0)
    private var lastDeviceVersion = 0
    private var lastDeviceName = ""

    fun formatSpeed(speed: Int, source: String) = "GR SPEED $speed $source"

    /** [direction] is 1 for left, -1 for right and 0 for centre; [fraction] runs 0..1. */
    fun formatSteer(direction: Int, fraction: Float, source: String) =
        "GR STEER $direction ${String.format(Locale.US, "%.4f", fraction)} $source"

    fun formatCalibrate(what: String, on: Boolean) = "GR CALIBRATE $what ${if (on) 1 else 0}"

    fun formatTool(tool: Int, percent: Int) = "GR TOOL $tool $percent"

    fun formatOtaGet() = "GR OTA GET"

    fun formatOtaInstall() = "GR OTA INSTALL"

    /** Asks the vehicle to open its update Wi-Fi; [time] is the phone's clock in Unix seconds. */
    fun formatUpdate(time: Int) = "GR UPDATE $time"

    /** A DEVICE SET line carrying [values] and [name] in protocol [version]. */
    fun formatDevice(values: FloatArray, name: String, version: Int = PROTOCOL_VERSION): String =
        "GR DEVICE SET $version ${values.joinToString(" ") { number(it) }}" +
            if (name.isEmpty()) "" else " ($name)"

    /** "GR STATUS <motor id> <volts> <rpm left> <rpm right> <compass> <camera> <trim>". */
    fun parseStatus(line: String): FloatArray? {
        val fields = fieldsAfter(line, "STATUS") ?: return null
        if (fields.size < STATUS_VALUE_COUNT) return null
        return floats(fields)
    }

    /**
     * "GR DEVICE SET <protocol version> <17 values> [(<name>)]". Returns 1 when the line was read
     * (see deviceValues, deviceProtocolVersion, deviceName), 0 when it carries no values (an
     * acknowledgement), minus the vehicle's version when that version cannot be read here, and -1
     * when the values themselves cannot be read.
     */
    fun parseDevice(line: String): Int {
        val open = line.indexOf('(')
        val close = line.lastIndexOf(')')
        val hasName = open >= 0 && close > open
        val head = if (hasName) line.substring(0, open) else line
        val fields = fieldsAfter(head, "DEVICE SET") ?: return 0
        val version = fields.firstOrNull()?.toIntOrNull() ?: return 0
        if (version < OLDEST_PROTOCOL_VERSION || version > PROTOCOL_VERSION) {
            return if (version > 1) -version else -1
        }
        val values = floats(fields.drop(1))
        if (values == null || values.size < DEVICE_VALUE_COUNT) return -1
        lastDeviceValues = values
        lastDeviceVersion = version
        lastDeviceName = if (hasName) line.substring(open + 1, close) else ""
        return 1
    }

    fun deviceValues(): FloatArray = lastDeviceValues.copyOf()

    fun deviceProtocolVersion() = lastDeviceVersion

    fun deviceName() = lastDeviceName

    fun oldestProtocolVersion() = OLDEST_PROTOCOL_VERSION

    /** "GR UPDATE READY <ssid> <password|-> <ip>": the vehicle's update Wi-Fi is up. */
    fun parseUpdateReady(line: String): Triple<String, String, String>? {
        val fields = fieldsAfter(line, "UPDATE READY") ?: return null
        if (fields.size < 3) return null
        return Triple(fields[0], if (fields[1] == "-") "" else fields[1], fields[2])
    }

    /** "GR UPDATE FAILED": the vehicle could not open its update Wi-Fi. */
    fun parseUpdateFailed(line: String) = fieldsAfter(line, "UPDATE FAILED") != null

    /** "GR OTA READY <version>": the version the vehicle has staged, or -1 for other lines. */
    fun parseOtaReady(line: String): Int =
        fieldsAfter(line, "OTA READY")?.firstOrNull()?.toIntOrNull() ?: -1

    /** "GR OTA STATE <ssid|-> <last check>": the vehicle's update network and its last check. */
    fun parseOtaState(line: String): Pair<String, String>? {
        val fields = fieldsAfter(line, "OTA STATE") ?: return null
        if (fields.size < 2) return null
        return Pair(if (fields[0] == "-") "" else fields[0], fields[1])
    }

    /** "GR OTA RESULT <code>": 0 installed, above 0 a failure code; -1 for other lines. */
    fun parseOtaResult(line: String): Int =
        fieldsAfter(line, "OTA RESULT")?.firstOrNull()?.toIntOrNull()?.takeIf { it >= 0 } ?: -1

    // The space-separated fields after "GR <keyword>", or null when the line is another one.
    private fun fieldsAfter(line: String, keyword: String): List<String>? {
        val prefix = "GR $keyword"
        val text = line.trim()
        if (text != prefix && !text.startsWith("$prefix ")) return null
        return text.substring(prefix.length).split(' ').filter { it.isNotEmpty() }
    }

    private fun floats(fields: List<String>): FloatArray? {
        val values = FloatArray(fields.size)
        fields.forEachIndexed { i, f -> values[i] = f.toFloatOrNull() ?: return null }
        return values
    }

    private fun number(value: Float): String =
        if (value == Math.round(value).toFloat()) Math.round(value).toString()
        else value.toString()
}
