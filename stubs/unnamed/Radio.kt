/*
 * Stand-in for the Bluetooth radio and hand microphone, which are devices that are not here.
 * StandInBluetooth is the air around the phone: the radios in range that a scan finds and a link
 * connects to. A StandInRadio keeps what a real radio would: its state, channels, RSSI, and what it
 * was told (commands, packets, PTT, audio, monitor), and reports changes to the connected device.
 */
package unnamed

object StandInBluetooth {
    val inRange = arrayListOf(StandInRadio(0x0012A1B2C3D4L, "Radio"))

    fun scan(): List<StandInRadio> = ArrayList(inRange)

    fun connect(address: Long, device: RadioDevice): StandInRadio? =
        inRange.firstOrNull { it.address == address }?.also { it.device = device }
}

class StandInRadio(val address: Long, var name: String) {
    var device: RadioDevice? = null
    val config = DeviceConfig(false, 16)
    val channelSettings = ChannelSettings(0, 1, 0)
    var state = DeviceState(true, true, 1)
        private set
    val channels = arrayOfNulls<RadioChannel>(16)
    val features = setOf(17, 23)
    var callsign = "N0CALL"
    var ssid = 7
    var freqMode = 4
    var rssi = 0
    var ringing = false
    var transmitting = false
    var audioConnected = false
    var monitor = false
    var sos = false
    val taken = ArrayList<Any>()

    fun take(what: Any) {
        taken.add(what)
        when (what) {
            DeviceCommand.STOP_RINGING -> ringing = false
            DeviceCommand.SOS_START -> sos = true
            DeviceCommand.SOS_STOP -> sos = false
        }
    }

    fun report(newState: DeviceState) {
        val old = state
        state = newState
        device?.onStateReported(old)
    }

    fun hold(held: Boolean) {
        config.setHeld(held)
        device?.onStatusReported()
    }

    fun receive() { device?.onRxReported() }

    fun rename(newName: String) {
        name = newName
        device?.refresh(true)
    }
}

/** Stand-in for a Bluetooth hand microphone; set while one is connected. */
class HandMic(val type: Int, private val device: Long) {
    fun getDeviceId() = device

    companion object {
        @JvmField var active: HandMic? = null
        fun getActive() = active
    }
}
