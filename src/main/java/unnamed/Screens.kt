/*
 * Holds the main screen's page fragments. UimDeviceScanFragment builds its ListView in code and
 * fills it from StandInBluetooth.scan() once the view exists. Tapping a row connects that radio's
 * link and posts a SelectDeviceEvent on EventBus. DeviceControlFragment passes the current
 * device's id to its child level card whenever the device switches. MainMapFragment keeps the
 * camera bounds and map layer itself, so a MapView created later starts from the last zoom.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.benshikj.ht.R
import com.dw.ht.fragments.DeviceFragment
import org.greenrobot.eventbus.EventBus

/** Scans for radios; picking one connects it and selects it. */
class UimDeviceScanFragment : PageFragment() {
    private var list: ListView? = null
    /**
     * Rows in the same order as the adapter, so a click position indexes straight into this list;
     * turning scanning off keeps it.
     */
    private var found = emptyList<StandInRadio>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).also { lv ->
            list = lv
            // The device is looked up by address and cast to RadioDevice, so every listed address
            // must resolve to a RadioDevice in DeviceManager or the click throws.
            lv.setOnItemClickListener { _, _, position, _ ->
                val addr = found[position].address
                (DeviceManager.getInstance().getDevice(addr) as RadioDevice).link.connect()
                // connect() has already been called on the link by the time subscribers receive
                // the selection.
                EventBus.getDefault().post(SelectDeviceEvent(addr))
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = setScanning(true)

    fun setScanning(scanning: Boolean) {
        // Returns quietly before onCreateView has run, since there is no list to fill yet.
        val lv = list ?: return
        // Turning scanning off leaves the last results on screen rather than clearing them; the
        // adapter is rebuilt on every call either way.
        found = if (scanning) StandInBluetooth.scan() else found
        lv.adapter = ArrayAdapter(lv.context, android.R.layout.simple_list_item_1,
            found.map { "${it.name}  ${AddressUtils.formatAddress(it.address)}" })
    }
}

/** The connected radio's page, with its level card. */
class DeviceControlFragment : DeviceFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_device_control, container, false)

    /**
     * Applies the current device source straight away, with null as the old device, so the level
     * card is set even if no switch event ever follows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = onDeviceSwitched(null, getDeviceEventSource())

    override fun onDeviceSwitched(oldDevice: Device?, newDevice: Device?) {
        // Switches can arrive while there is no view, and the child level card is only reachable
        // through the view. Without a new device, id 0 is passed on.
        if (view == null) return
        (childFragmentManager.findFragmentById(R.id.level_card) as DeviceFragment).setDeviceId(newDevice?.id ?: 0L)
    }
}

class IIChannelListFragment : PageFragment()
class SettingsFragment : PageFragment()
class SatelliteManagerFragment : BaseFragment()
class JoinChannelFragment : BaseFragment()
class CreateTeamFragment : DeviceFragment()
class JoinTeamFragment : DeviceFragment()
class SignalGeneratorFragment : DeviceFragment()
class HandMicSettingsFragment : DeviceFragment()

/** The map; its renderer is the stand-in MapView, which keeps the camera. */
class MainMapFragment : BaseFragment() {
    var controlsHidden = false
    /**
     * The last bounds zoomed to, kept here so that a MapView made by a later onCreateView starts
     * at them.
     */
    var camera: KmlUtils.Bounds? = null
        private set
    var layer = MapLayer.Standard
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapView(requireContext()).also { it.camera = camera }

    fun prepare() {
        // Missing arguments read as controls shown; controlsHidden reflects newInstance's flag
        // only after this has been called.
        controlsHidden = arguments?.getBoolean("controls_hidden") ?: false
        layer = Config.mapLayer
    }

    /**
     * Stores the bounds even when there is no view, applies them to the live MapView if there is
     * one, then runs the callback synchronously.
     */
    fun zoomTo(bounds: KmlUtils.Bounds, callback: Runnable?) {
        camera = bounds
        (view as MapView?)?.camera = bounds
        callback?.run()
    }

    companion object {
        fun newInstance(controlsHidden: Boolean) = MainMapFragment().apply {
            arguments = Bundle().apply { putBoolean("controls_hidden", controlsHidden) }
        }
    }
}
