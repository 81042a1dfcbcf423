/*
 * The device model. Every device has a 64-bit id and a listener list. DeviceManager creates the
 * right kind of device for an id on first request and caches it, so one id always maps to one
 * object. A RadioDevice reads everything live from the radio held by its RadioLink and falls back
 * to defaults when none is held. Link changes, name changes, refreshes and reports from the radio
 * reach each DeviceListener directly, and reach other code through EventBus. IIChannelDevice
 * represents an II channel looked up in the client's channel cache. VirtualDevice is the audio
 * entry.
 */
package unnamed

import com.dw.ht.Main
import com.dw.ht.entitys.ChannelBond
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.atomic.AtomicInteger

/** What DeviceListener callbacks receive. */
interface DeviceSource

interface DeviceListener {
    fun onDeviceChanged(device: DeviceSource?)
    fun onLinkStateChanged(device: DeviceSource?, newState: LinkState, oldState: LinkState?)
    fun onConnectionChanged(device: DeviceSource?)
    fun onDeviceMessage(device: DeviceSource?, message: DeviceMessage?)
    fun onSettingsChanged(device: DeviceSource?)
    fun onNameChanged(device: DeviceSource?)
    /**
     * These three have empty defaults, so implementers such as DeviceFragment need not override
     * them; the six above must be implemented.
     */
    fun onRadioStateChanged(device: Device?, newState: DeviceState, oldState: DeviceState?) {}
    fun onDeviceUpdated(device: Device?) {}
    fun onDeviceStatusChanged(device: Device?) {}
}

enum class LinkState { Disconnected, Connected }
enum class DeviceCommand { STOP_RINGING, SOS_START, SOS_STOP, SEND_LOCATION }
enum class DeviceManagerEvent { DEVICE_CHANGED }
enum class DeviceEvent { RX_ON, DEVICE_STATUS_CHANGED }
enum class DeviceInfoType { DEVICE_NAME_UPDATED }
enum class LinkEvent { LinkStatusChanged }
enum class BssEvent { BSS_CHANNEL_ID_CHANGED, BSS_LOGIN_STATUS_CHANGED }
enum class LocationMessage { message_need_loc_permission }
class DeviceMessage(val text: String)
class DeviceInfoEvent(val type: DeviceInfoType, val device: Device)
class DeviceUpdateEvent(val device: Device)
class SelectDeviceEvent(val deviceId: Long)

class DeviceConfig(private var held: Boolean = false, private var channels: Int = 0, var isIR: Boolean = false) {
    fun isHeld() = held
    fun setHeld(b: Boolean) { held = b }
    fun channelCount() = channels
}
class DeviceState(val enabled: Boolean, val ready: Boolean, val id: Int)
class ChannelSettings(var firstChannel: Int, var secondChannel: Int, var mode: Int)
class Features(private val supported: Set<Int>) { fun supports(n: Int) = n in supported }
class Identity(private val callsign: String, val ssid: Int) { fun getCallsign() = callsign }
class RadioChannel(private val name: String?, private val rxFreq: Long) {
    fun getName() = name
    /** The frequency in MHz with freqMode decimals. */
    fun formatFrequency(freqMode: Int) = String.format(java.util.Locale.US, "%.${freqMode}f", rxFreq / 1e6)
}
fun interface LevelSource { fun getLevel(): Int }

class BssPacket {
    var callsign: String? = null
    var ssid = 0
    var type = 0
    var payload: ByteArray? = null
    var sequence: Short = 0

    /**
     * One counter shared by all packets in the process. It is an AtomicInteger, so increments from
     * several threads are not lost.
     */
    companion object { val SEQUENCE = AtomicInteger() }
}

open class Device(val id: Long) : DeviceSource {
    private val listeners = ArrayList<DeviceListener>()
    var monitorEnabled = false
    open var audioState = 0
    open val config = DeviceConfig()
    open val channelSettings = ChannelSettings(0, 0, 1)
    /**
     * Fixed defaults. RadioDevice replaces them with the radio's values while a radio is held.
     */
    open val state = DeviceState(true, true, 0)

    /**
     * The base name is the formatted address, for example "00:00:00:00:12:34" for id 0x1234.
     */
    open fun getName(): String? = AddressUtils.formatAddress(id)
    open fun getSubtitle(): String? = null
    /**
     * Adding a listener twice keeps one entry, so it gets each callback once.
     */
    fun addListener(l: DeviceListener) { if (l !in listeners) listeners.add(l) }
    fun removeListener(l: DeviceListener) { listeners.remove(l) }
    /**
     * Iterates over a copy, so a listener can add or remove listeners, itself included, during a
     * callback without a ConcurrentModificationException.
     */
    fun notifyListeners(call: (DeviceListener) -> Unit) = ArrayList(listeners).forEach(call)
    open fun refresh(force: Boolean) {}
    open fun isRinging() = false
    open fun sendCommand(command: DeviceCommand) {}
    open fun canTransmit() = false
    /** The push-to-talk state: the device transmits while it is on. */
    open fun transmit(on: Boolean) {}
    open fun connectAudio(userAction: Boolean) {}
    open fun disconnectAudio(userAction: Boolean) {}
    open fun setMonitor(on: Boolean) { monitorEnabled = on }
    open fun isAudioLinked() = false
    open fun features() = Features(emptySet())
    open fun getIdentity() = Identity("", 0)
    open fun sendPacket(packet: BssPacket) {}
    open fun isActive() = true
    /**
     * Returns the first bond for this device and channel by row id, or null when none is stored.
     * It reads the database on every call.
     */
    fun getChannelBond(channel: Int): ChannelBond? = Database.channelBonds().query()
        .equal(ChannelBondMeta.deviceId, id).equal(ChannelBondMeta.channel, channel).build().list().firstOrNull()
}

/** The link to a radio over Bluetooth; the radio on the other side is the stand-in of stubs/. */
class RadioLink(private val device: RadioDevice) {
    var radio: StandInRadio? = null
        private set
    /**
     * Derived from whether a radio is held, so it changes the moment radio is set or cleared.
     */
    val state get() = if (radio != null) LinkState.Connected else LinkState.Disconnected

    fun isConnected() = radio != null

    fun connect() {
        // When already connected, nothing happens. A failed connect (null) returns before any
        // state change or notification.
        if (radio != null) return
        radio = StandInBluetooth.connect(device.id, device) ?: return
        // Saved as a bound device so that StartupTasks.reconnect connects it again later.
        Config.addBoundDevice(device.id)
        // Disconnected is passed as the old state. Listeners see Connected as the new state
        // because state is read from radio.
        changed(LinkState.Disconnected)
        // Reads the channels and name at once, which sends the name and update notifications.
        device.refresh(true)
    }

    fun disconnect() {
        val r = radio ?: return
        // Detaches the radio from this device before dropping it.
        r.device = null
        radio = null
        changed(LinkState.Connected)
    }

    private fun changed(old: LinkState) {
        // Each listener gets both callbacks in turn, and the EventBus event goes out once, after
        // all listeners.
        device.notifyListeners { it.onLinkStateChanged(device, state, old); it.onConnectionChanged(device) }
        EventBus.getDefault().post(LinkEvent.LinkStatusChanged)
    }
}

open class RadioDevice(id: Long) : Device(id) {
    val link = RadioLink(this)
    /**
     * Every refresh clears this.
     */
    val pendingReads = HashSet<Int>()
    var channels = arrayOfNulls<RadioChannel>(0)
    private var name: String? = null
    private val radio get() = link.radio

    /**
     * With no radio held, these fall back to Device's defaults. state instead becomes a new
     * disabled, not-ready state on each read.
     */
    override val config get() = radio?.config ?: super.config
    override val channelSettings get() = radio?.channelSettings ?: super.channelSettings
    override val state get() = radio?.state ?: DeviceState(false, false, 0)

    /**
     * The last name read from the radio survives a disconnect. Until a name is read, the formatted
     * address is used.
     */
    override fun getName() = name ?: super.getName()
    override fun getSubtitle() = link.state.name
    /**
     * The lambda reads radio on each call, so one source keeps working across reconnects and
     * returns 0 while disconnected.
     */
    fun getRssiSource() = LevelSource { radio?.rssi ?: 0 }
    /**
     * Uses 4 decimals when no radio is held.
     */
    fun getFreqMode() = radio?.freqMode ?: 4
    override fun isActive() = link.isConnected()
    override fun canTransmit() = link.isConnected()
    /**
     * This and most actions below do nothing while disconnected, because of the safe call on
     * radio.
     */
    override fun transmit(on: Boolean) { radio?.transmitting = on }
    override fun isRinging() = radio?.ringing == true
    override fun sendCommand(command: DeviceCommand) { radio?.take(command) }
    override fun sendPacket(packet: BssPacket) { radio?.take(packet) }
    override fun connectAudio(userAction: Boolean) { radio?.audioConnected = true }
    override fun disconnectAudio(userAction: Boolean) { radio?.audioConnected = false }
    override fun setMonitor(on: Boolean) { super.setMonitor(on); radio?.monitor = on }
    override fun isAudioLinked() = radio?.audioConnected == true
    override fun features() = Features(radio?.features ?: emptySet())
    override fun getIdentity() = radio?.let { Identity(it.callsign, it.ssid) } ?: super.getIdentity()

    /** Reads the channels and name from the radio. */
    override fun refresh(force: Boolean) {
        val r = radio ?: return
        // copyOf makes this array separate from the radio's, so later changes to the radio's array
        // appear here only at the next refresh.
        channels = r.channels.copyOf()
        pendingReads.clear()
        // Name listeners and the name event fire only on a real change. Going from null to "A"
        // fires them; a second refresh that still reads "A" sends nothing.
        if (name != r.name) {
            name = r.name
            notifyListeners { it.onNameChanged(this) }
            EventBus.getDefault().post(DeviceInfoEvent(DeviceInfoType.DEVICE_NAME_UPDATED, this))
        }
        // The update notification and event go out on every refresh, whether or not the name
        // changed.
        notifyListeners { it.onDeviceUpdated(this) }
        EventBus.getDefault().post(DeviceUpdateEvent(this))
    }

    fun writeChannel(index: Int, channel: RadioChannel) {
        val r = radio ?: return
        // index must be within the radio's channel array, or this throws. The write goes to the
        // radio's array, and refresh then copies it into channels.
        r.channels[index] = channel
        refresh(true)
    }

    /** Called by the radio when it reports a new state, a status change or reception. */
    fun onStateReported(old: DeviceState) = notifyListeners { it.onRadioStateChanged(this, state, old) }
    fun onStatusReported() {
        notifyListeners { it.onDeviceStatusChanged(this) }
        EventBus.getDefault().post(DeviceEvent.DEVICE_STATUS_CHANGED)
    }
    /**
     * Reception is posted only to EventBus; listeners are not called.
     */
    fun onRxReported() = EventBus.getDefault().post(DeviceEvent.RX_ON)
}

/**
 * The id is II_BASE plus the channel id, so getDevice can tell channels apart from radio
 * addresses, which lie below II_BASE.
 */
class IIChannelDevice(val channelId: Long) : Device(DeviceManager.II_BASE + channelId) {
    /**
     * Without a cached channel, the name is "#" followed by the channel id, for example "#5".
     */
    override fun getName() = ChannelCache.get(channelId)?.getDisplayName() ?: "#$channelId"
    override fun canTransmit() = true
    /**
     * True only for the channel's owner or an ADMIN. False when there is no client or no cached
     * channel.
     */
    fun canSetSpeakLevel() = ChannelCache.get(channelId)?.let { it.isOwner() || it.role() == ChannelRole.ADMIN } == true
}

/** The audio entry: the phone's own audio. */
class VirtualDevice(id: Long) : Device(id) {
    override fun getName() = "Audio"
}

class DeviceManager {
    /**
     * Keeps insertion order, so the lookups below pick the earliest-created matching device.
     */
    val devices = LinkedHashMap<Long, Device>()
    private var current: Device? = null
    private var linkChannel: IIChannelDevice? = null
    var foreground = false
        private set

    /**
     * Creates the device the first time an address is requested and returns the same object
     * afterwards. AUDIO_ID is tested first because it lies below II_BASE and would otherwise
     * become a RadioDevice. Addresses from II_BASE up become channel devices, so II_BASE + 5 gives
     * channel 5. Everything else becomes a radio.
     */
    fun getDevice(addr: Long): Device = devices.getOrPut(addr) {
        when {
            addr == AUDIO_ID -> VirtualDevice(addr)
            addr >= II_BASE -> IIChannelDevice(addr - II_BASE)
            else -> RadioDevice(addr)
        }
    }

    /**
     * Returns the first radio with a live link. The next line falls back to the first radio of any
     * state, and gives null when there is none.
     */
    fun getRadio() = devices.values.firstOrNull { it is RadioDevice && it.link.isConnected() } as RadioDevice?
    fun getDefaultRadio() = getRadio() ?: devices.values.firstOrNull { it is RadioDevice } as RadioDevice?
    fun getCurrentDevice() = current
    /**
     * The cast holds for any channel id of 0 or more, because getDevice makes an IIChannelDevice
     * for every address from II_BASE up.
     */
    fun getChannelDevice(cid: Long) = getDevice(II_BASE + cid) as IIChannelDevice
    fun getLinkChannel() = linkChannel
    fun setForeground(b: Boolean) { foreground = b }

    fun activate(device: Device?) {
        current = device
        // linkChannel keeps the last channel device activated. Activating a radio, or null, leaves
        // it unchanged.
        if (device is IIChannelDevice) linkChannel = device
        // Stored for the next start; when there is no device, 0 is stored.
        Config.setLastDeviceId(device?.id ?: 0L)
        EventBus.getDefault().post(DeviceManagerEvent.DEVICE_CHANGED)
    }

    companion object {
        const val AUDIO_ID = 281474976710657L
        /**
         * 2 shifted left by 48, which is above every six-byte address that formatAddress writes.
         */
        const val II_BASE = 2L shl 48
        fun getInstance() = Main.instance.deviceManager
    }
}
