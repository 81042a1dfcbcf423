/*
 * Shows a card with two level meters for the radio: an RSSI meter fed by the current RadioDevice's
 * RSSI source, and a speaker meter fed by a FragmentLevelSource bound to this fragment.
 * onCreateView inflates the layout and throws unless every required view exists. onViewCreated
 * configures both LevelDrawables and puts them into the binding's views. Device callbacks (state,
 * status, switch, update, resume and RX_ON events) rebind the RSSI source when a new device is
 * involved, then re-run updateRssiVisibility, which does nothing while binding is null.
 */
package com.dw.ht.uim.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import com.benshikj.ht.R
import com.dw.ht.fragments.DeviceFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.Device
import unnamed.DeviceEvent
import unnamed.DeviceState
import unnamed.ExceptionHelper
import unnamed.FourViewBinding
import unnamed.FragmentLevelSource
import unnamed.LevelDrawable
import unnamed.RadioDevice
import unnamed.ThemeUtils
import unnamed.ViewLookup

class AudioRssiLevelFragment : DeviceFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; every method that touches views returns
     * early while it is null.
     */
    var binding : FourViewBinding? = null
    /**
     * The drawables belong to the fragment rather than the view, so they keep their level sources
     * when the view is recreated; onViewCreated reapplies their settings each time.
     */
    val rssiDrawable = LevelDrawable()
    val speakerDrawable = LevelDrawable()

    override fun onRadioStateChanged(device: Device?, newState: DeviceState, oldState: DeviceState?) {
        // A non-radio device leaves the previous RSSI source in place here, unlike
        // onDeviceSwitched, which clears it.
        if(device is RadioDevice) {
            val rssi = device.getRssiSource()
            rssiDrawable.setLevelSource(rssi)
        }
        updateRssiVisibility()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_audio_rssi_level, container, false)
        // Resolve the required views, remembering the id of the first one that is missing.
        var missingId = R.id.group_rssi
        val rssiGroup = ViewLookup.findChild(R.id.group_rssi, view) as Group?
        if (rssiGroup != null) {
            missingId = R.id.group_spk
            if ((ViewLookup.findChild(R.id.group_spk, view) as Group?) != null) {
                missingId = R.id.icon_rssi
                if ((ViewLookup.findChild(R.id.icon_rssi, view) as AppCompatImageView?) != null) {
                    missingId = R.id.icon_spk
                    if ((ViewLookup.findChild(R.id.icon_spk, view) as AppCompatImageView?) != null) {
                        missingId = R.id.level_rssi
                        val rssiLevel = ViewLookup.findChild(R.id.level_rssi, view) as AppCompatImageView?
                        if (rssiLevel != null) {
                            missingId = R.id.level_spk
                            val speakerLevel = ViewLookup.findChild(R.id.level_spk, view) as AppCompatImageView?
                            if (speakerLevel != null) {
                                missingId = R.id.status_icon
                                // group_spk, icon_rssi, icon_spk and status_icon are only checked
                                // for existence; they are not passed into the binding.
                                if ((ViewLookup.findChild(R.id.status_icon, view) as AppCompatImageView?) != null) {
                                    val root = view as CardView
                                    binding = FourViewBinding(root, rssiGroup, rssiLevel, speakerLevel, 20)
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup failed; the null return below runs only if this helper
        // returns instead of throwing.
        ExceptionHelper.throwNullPointer("Missing required view with ID: " + view.resources.getResourceName(missingId))
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is detached when the fragment is destroyed, not when its view is destroyed.
        getDeviceEventSource()?.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDeviceUpdated(device: Device?) {
        refreshDevice()
        updateRssiVisibility()
    }

    override fun onResume() {
        super.onResume()
        updateRssiVisibility()
    }

    override fun onDeviceSwitched(oldDevice: Device?, newDevice: Device?) {
        super.onDeviceSwitched(oldDevice, newDevice)
        if(newDevice is RadioDevice) {
            rssiDrawable.setLevelSource(newDevice.getRssiSource())
        } else {
            // Clearing the source for a non-radio device stops the meter from reading the previous
            // radio's RSSI.
            rssiDrawable.setLevelSource(null)
        }
        updateRssiVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return
        rssiDrawable.mode = 2
        rssiDrawable.paint.setColor(ThemeUtils.getThemeColor(requireContext()))
        // RSSI levels span 0..0x7FFF (32767) drawn in 20 steps, so each step covers about 1638
        // units.
        rssiDrawable.setMax(0x7FFF)
        rssiDrawable.levelCount = 20
        (binding.tertiaryView as AppCompatImageView).setImageDrawable(rssiDrawable)
        speakerDrawable.mode = 2
        speakerDrawable.setMax(100)
        // The speaker meter has one step per unit of its 0..100 range; the colour stops pair 0
        // with the theme colour and 60 with red.
        speakerDrawable.levelCount = 100
        speakerDrawable.setColorStops(
                intArrayOf(0, 60),
                intArrayOf(ThemeUtils.getThemeColor(requireContext()), Color.RED)
        )

        speakerDrawable.setLevelSource(FragmentLevelSource(2, this))
        (binding.secondaryView as AppCompatImageView).setImageDrawable(speakerDrawable)
        // Callbacks that arrived before the binding existed returned early, so the card's
        // visibility is computed here once.
        updateRssiVisibility()
    }

    override fun onDeviceStatusChanged(device: Device?) {
        updateRssiVisibility()
    }

    fun updateRssiVisibility() {
        val binding = this.binding ?: return
        val card = binding.root

        val dev = getRadioDevice()
        // The card is shown only for a connected radio whose state is both enabled and ready;
        // every other case, including no radio device, falls through to GONE.
        if (dev != null && dev.link.isConnected()) {
            val state = dev.state
            if (state.enabled && state.ready) {
                card.visibility = View.VISIBLE
                // Only primaryView depends on isIR; the card itself stays visible for an IR
                // config.
                binding.primaryView.visibility =
                    if (!dev.config.isIR) View.VISIBLE
                    else View.GONE
                return
            }
        }
        card.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(e: DeviceEvent) {
        when (e) {
            // Only RX_ON triggers a recheck; all other DeviceEvent values are ignored.
            DeviceEvent.RX_ON -> updateRssiVisibility()
            else -> {
            }
        }
    }
}
