/*
 * Fragment pages bound to one device. DeviceFragment resolves a device id, from setDeviceId or
 * from its arguments, through the DeviceManager. It moves its listener registration from the old
 * device to the new one and reports the switch through onDeviceSwitched. It registers with
 * EventBus only while started, and only if its class has @Subscribe methods. The other fragments
 * build on it: a status view that can collapse, a bottom button that forwards clicks to the
 * activity, and a pager over the talk panels.
 */
package com.dw.ht.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.CSViewPager
import androidx.viewpager.widget.PagerAdapter
import com.benshikj.ht.R
import com.dw.android.app.FragmentShowActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import unnamed.BottomActionCallback
import unnamed.Device
import unnamed.DeviceListener
import unnamed.DeviceManager
import unnamed.DeviceMessage
import unnamed.DeviceSource
import unnamed.LinkState
import unnamed.PageFragment
import unnamed.RadioDevice
import unnamed.TalkPanel

/** A page about one device: it listens to the device and gets its callbacks. */
open class DeviceFragment : PageFragment(), DeviceListener {
    private var address = 0L
    private var device: Device? = null
    private val hasSubscribers by lazy { javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) } }

    /**
     * An id of 0 means no device. The manager caches devices by address, so setting the same id
     * again yields the same object and returns before any listener change or onDeviceSwitched
     * call. refreshDevice therefore acts only when the manager hands back a different object.
     */
    fun setDeviceId(id: Long) {
        val old = device
        address = id
        device = if (id == 0L) null else DeviceManager.getInstance().getDevice(id)
        if (old === device) return
        // The old device is detached before the new one is attached, so this fragment never gets
        // callbacks from both.
        old?.removeListener(this)
        device?.addListener(this)
        onDeviceSwitched(old, device)
    }

    fun getRadioDevice() = device as? RadioDevice
    fun getDeviceEventSource() = device
    fun refreshDevice() = setDeviceId(address)
    open fun onDeviceSwitched(oldDevice: Device?, newDevice: Device?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An id set by setDeviceId before onCreate wins, because the arguments are read only while
        // address is still 0. A missing bundle or key gives 0, which means no device.
        if (address == 0L) setDeviceId(arguments?.getLong(DEVICE_ID) ?: 0L)
    }

    /**
     * Shows the device's name, or empty text when there is no device.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        TextView(requireContext()).apply { text = device?.getName() }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop, so subscriber methods receive events only
        // while the fragment is started.
        if (hasSubscribers) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (hasSubscribers) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * These callbacks are empty by default, so a subclass overrides only the ones it uses.
     */
    override fun onDeviceChanged(device: DeviceSource?) {}
    override fun onLinkStateChanged(device: DeviceSource?, newState: LinkState, oldState: LinkState?) {}
    override fun onConnectionChanged(device: DeviceSource?) {}
    override fun onDeviceMessage(device: DeviceSource?, message: DeviceMessage?) {}
    override fun onSettingsChanged(device: DeviceSource?) {}
    override fun onNameChanged(device: DeviceSource?) {}

    companion object {
        const val DEVICE_ID = "device_id"
        /**
         * Builds the bundle that onCreate reads back under DEVICE_ID.
         */
        fun createArguments(id: Long) = Bundle().apply { putLong(DEVICE_ID, id) }
        /**
         * Opens FragmentShowActivity, which builds cls with these arguments. Any DeviceFragment
         * subclass passed as cls therefore opens on deviceId.
         */
        fun showForDevice(activity: Activity, title: String?, cls: Class<*>, deviceId: Long) =
            FragmentShowActivity.showWithArgs(activity, title, cls, createArguments(deviceId))
    }
}

class DeviceStatusFragment : DeviceFragment() {
    var expanded = true

    /**
     * Collapsing hides the whole root view with GONE, so it takes no space. Before the view exists
     * this does nothing.
     */
    fun refreshLayout() { view?.visibility = if (expanded) View.VISIBLE else View.GONE }
}

/** The bottom bar; its buttons go to the activity's BottomActionCallback. */
class BottomActionFragment : DeviceFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        Button(requireContext()).apply {
            id = R.id.audio
            text = "Audio"
            // A click passes the button's id, R.id.audio, to the activity. An activity that is not
            // a BottomActionCallback receives nothing.
            setOnClickListener { (activity as? BottomActionCallback)?.onBottomAction(it.id) }
        }
}

/** The talk panel: a pager with the talk list and the contacts. */
class MMFragment : DeviceFragment() {
    class Binding(val viewPager: CSViewPager)

    var binding: Binding? = null
    var currentPage = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val pager = CSViewPager(requireContext())
        // drop(1) leaves out the first TalkPanel constant, so position 0 is TalkPanel.values()[1].
        val pages = TalkPanel.values().drop(1)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // instantiateItem returns the page view itself as its key. That is why identity is the
            // match test and why destroyItem can cast the key back to a View.
            override fun isViewFromObject(view: View, o: Any) = view === o
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                TextView(container.context).apply { text = pages[position].name; container.addView(this) }
            override fun destroyItem(container: ViewGroup, position: Int, o: Any) = container.removeView(o as View)
        }
        // Opens at currentPage without animation. currentPage is read only when the view is built.
        pager.setCurrentItem(currentPage, false)
        binding = Binding(pager)
        return pager
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed.
        binding = null
    }
}
