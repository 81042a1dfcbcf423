/*
 * Provides two simple-UI toggle buttons that bind the current device's main channels to the link
 * network channel and optionally route through it, and keeps the stored ChannelBond records in
 * line with those settings. The buttons get LinkControlClickListener handlers with indices 0 and
 * 1, and refreshLinkButtons picks their icons from Config.settings.simpleUIBind and
 * simpleUIRouting. EventBus events arrive only between onResume and onPause. On device name and
 * status changes, binding is forced off for a held device, then updateSimpleUiLinks and
 * refreshLinkButtons run in that order.
 */
package com.dw.ht.uim.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.benshikj.ht.R
import com.dw.ht.entitys.ChannelBond
import com.dw.widget.ActionButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AppLog
import unnamed.BaseFragment
import unnamed.ChannelBondMeta
import unnamed.ChannelCache
import unnamed.ChannelRole
import unnamed.Config
import unnamed.Database
import unnamed.DeviceEvent
import unnamed.DeviceInfoEvent
import unnamed.DeviceInfoType
import unnamed.DeviceManager
import unnamed.ExceptionHelper
import unnamed.LinkControlClickListener
import unnamed.ThreeViewBinding
import unnamed.ViewLookup

class LinkControlFragment : BaseFragment() {
    var binding : ThreeViewBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_link_control, container, false)
        // Resolve the required views, remembering the id of the first one that is missing.
        var missingId = R.id.bind
        val bind = ViewLookup.findChild(R.id.bind, view) as ActionButton?
        if (bind != null) {
            val layout = view as ConstraintLayout
            val routing = ViewLookup.findChild(R.id.routing, view) as ActionButton?
            if (routing != null) {
                binding = ThreeViewBinding(layout, bind, routing)
                return layout
            }
            missingId = R.id.routing
        }
        ExceptionHelper.throwNullPointer("Missing required view with ID: " + view.resources.getResourceName(missingId))
        return null
    }

    override fun onPause() {
        // Registering in onResume and unregistering in onPause limits event delivery to the period
        // when the fragment is resumed.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onResume() {
        EventBus.getDefault().register(this)
        super.onResume()
        // Resyncs on every resume, because the settings or the current device may have changed
        // while the fragment was paused.
        updateSimpleUiLinks()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Nothing is wired up when view lookup did not produce a binding.
        val binding = binding ?: return

        binding.primaryView.setOnClickListener(LinkControlClickListener(this, 0))
        binding.secondaryView.setOnClickListener(LinkControlClickListener(this, 1))

        refreshLinkButtons()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(e: DeviceInfoEvent) {
        when (e.type) {
            DeviceInfoType.DEVICE_NAME_UPDATED -> {
                DeviceManager.getInstance().getCurrentDevice()?.let { device ->
                    if(e.device == device) {
                        // A held device cannot keep the bind setting; turning it off before the
                        // resync makes updateSimpleUiLinks delete that device's stored bonds.
                        if (device.config.isHeld()) {
                            Config.settings.simpleUIBind = false
                        }
                        updateSimpleUiLinks()
                        refreshLinkButtons()
                    }
                }
            }
            else -> {}
        }
    }

    fun updateSimpleUiLinks() {
        // The whole sync is skipped outside simple UI mode, and also below when there is no
        // current device or it is not active.
        if(!Config.settings.simpleUI) {
            return
        }

        val device = DeviceManager.getInstance().getCurrentDevice() ?: return

        val channelCount = device.config.channelCount()
        val channelSettings = device.channelSettings
        if(!device.isActive()) {
            return
        }

        val delete = ArrayList<ChannelBond>(channelCount)
        val add = ArrayList<ChannelBond>(channelCount)
        // mains holds the device's main channels: firstChannel always, plus secondChannel unless
        // channelSettings.mode is 1.
        val mains = ArrayList<Int>()
        mains.add(channelSettings.firstChannel)
        if(channelSettings.mode != 1) {
            mains.add(channelSettings.secondChannel)
        }

        // With binding off, every bond stored for this device id is deleted and none are created.
        if(!Config.settings.simpleUIBind) {
            val builder = Database.channelBonds().query()
            builder.equal(ChannelBondMeta.deviceId, device.id)
            builder.build().remove()
            return
        }

        // Without a link channel nothing changes; existing bonds to other channels also stay.
        val linkChannel = DeviceManager.getInstance().getLinkChannel() ?: return
        val routeUid = linkChannel.channelId
        var intercept = Config.settings.simpleUIRouting

        if(intercept) {
            val channel = ChannelCache.get(routeUid)
            // A channel missing from ChannelCache also fails this check, so routing is switched
            // off, the user is told by a toast, and the icons are refreshed.
            if (!(channel?.isOwner() == true || channel?.role() == ChannelRole.ADMIN)) {
                // 不是管理员则不允许拦截。
                Config.settings.simpleUIRouting = false
                Toast.makeText(requireContext(), "退出链路模式（因为您不是当前网络信道的管理员）", Toast.LENGTH_LONG)
                    .show()
                refreshLinkButtons()
                intercept = false
            }
        }

        // Each main channel ends with one bond to routeUid. A matching bond with the right routing
        // flag is skipped, a matching bond with the wrong flag is updated and re-saved, and a bond
        // to another network channel is deleted and replaced. For example, with mains 3 and 5 and
        // intercept true, bond 3→routeUid with routing=false is flipped to true; bond 5→other goes
        // into delete, and a new bond 5→routeUid with routing=true joins add.
        for(channel in mains) {
            val bond = device.getChannelBond(channel)

            if(bond != null){
                if(bond.getChannelId() == routeUid) {
                    if(bond.isRouting() == intercept) {
                        continue
                    }
                    bond.setRouting(intercept)
                    add.add(bond)
                    continue
                } else {
                    delete.add(bond)
                }
            }
            // Reached when there was no bond or the bond pointed elsewhere; the new bond records
            // routeUid, device id, channel, the routing flag and the device state id.
            add.add(ChannelBond(0, routeUid, device.id, channel, intercept, false, device.state.id))
        }

        // Both calls run even when the lists are empty; only the log lines below depend on the
        // lists having entries.
        Database.channelBonds().remove(delete)
        Database.channelBonds().put(add)

        if(delete.isNotEmpty()) {
            AppLog.log("LinkControlFragment", "删除网络信道绑定:" + TextUtils.join(",", delete))
        }

        if(add.isNotEmpty()) {
            AppLog.log("LinkControlFragment", "添加网络信道绑定:" + TextUtils.join(",", add))
        }
    }

    fun refreshLinkButtons() {
        // The icons mirror the stored flags, so this must run after anything that changes
        // simpleUIBind or simpleUIRouting.
        val binding = binding ?: return
        (binding.primaryView as ActionButton).setImageResource(
            if(Config.settings.simpleUIBind) R.drawable.ic_baseline_link_24
            else R.drawable.ic_baseline_link_off_24);
        (binding.secondaryView as ActionButton).setImageResource(
            if(Config.settings.simpleUIRouting) R.drawable.ic_routing
            else R.drawable.ic_routing_off
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(e: DeviceEvent) {
        // Status changes are applied to the current device whichever device the event concerns.
        val device = DeviceManager.getInstance().getCurrentDevice()
        when (e) {
            DeviceEvent.DEVICE_STATUS_CHANGED -> {
                // Applies the same held-device rule as the name-update path.
                if(device?.config?.isHeld() == true) {
                    Config.settings.simpleUIBind = false
                }

                updateSimpleUiLinks()
                refreshLinkButtons()
            }
            else -> {
            }
        }
    }
}
