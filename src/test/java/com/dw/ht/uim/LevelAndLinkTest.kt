/*
 * Robolectric tests for the level card on the device page and for the link strip. Each test starts
 * the app, usually connects the radio from the scan list, and then drives the radio or the
 * settings. It then checks visibility, lit bars, icons, saved settings and the stored channel
 * bonds. The helpers look each fragment up again on every call, so later assertions see the
 * instance that is current after page changes. Bonds are read back as strings such as
 * address/0->8, with " routing" appended when routing is set.
 */
package com.dw.ht.uim

import android.graphics.Color
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import com.benshikj.ii.IIChannel
import com.benshikj.ht.R
import com.dw.ht.uim.fragments.AudioRssiLevelFragment
import com.dw.ht.uim.fragments.LinkControlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.ChannelRole
import unnamed.Config
import unnamed.Database
import unnamed.DeviceControlFragment
import unnamed.DeviceEvent
import unnamed.DeviceManager
import unnamed.DeviceState
import unnamed.DisplayMode
import unnamed.IIService
import unnamed.Prefs
import unnamed.ThemeUtils

class LevelAndLinkTest : AppTest() {
    /**
     * Both casts are unchecked. The call throws unless the current page is a DeviceControlFragment
     * holding a level card, which is why it is only used after connectFromScan.
     */
    private fun card() = (page() as DeviceControlFragment).childFragmentManager.findFragmentById(R.id.level_card) as AudioRssiLevelFragment
    private fun link() = a.supportFragmentManager.findFragmentById(R.id.dev_status) as LinkControlFragment
    /**
     * Only bonds whose device_id is this radio's address are returned, each turned into its string
     * form so that whole lists can be compared.
     */
    private fun bonds() = Database.channelBonds().query().equal("device_id", radio.address).build().list().map { it.toString() }
    /**
     * Robolectric records the resource id a drawable was created from. Comparing that id checks
     * which icon a button shows without comparing images.
     */
    private fun icon(id: Int) = shadowOf((link().view!!.findViewById<ImageView>(id)).drawable).createdFromResId

    @Test
    fun levelCardFollowsTheRadio() {
        start()
        connectFromScan()
        val card = card()
        assertEquals(View.VISIBLE, card.view!!.visibility)
        // A state whose second flag is false hides the whole card, and reporting it true again
        // brings the card back.
        radio.report(DeviceState(true, false, 1))
        assertEquals(View.GONE, card.view!!.visibility)
        radio.report(DeviceState(true, true, 1))
        assertEquals(View.VISIBLE, card.view!!.visibility)
        // With the config's isIR flag on, an RX_ON event hides only the primary view inside the
        // card, while the card itself stays visible.
        radio.config.isIR = true
        post(DeviceEvent.RX_ON)
        assertEquals(View.GONE, card.binding!!.primaryView.visibility)
        assertEquals(View.VISIBLE, card.view!!.visibility)
    }

    @Test
    fun levelBars() {
        start()
        connectFromScan()
        val card = card()
        // The asserts prove the card's drawables are the very objects set on the image views, so
        // bar counts read from them match what is on screen.
        assertSame(card.rssiDrawable, card.view!!.findViewById<ImageView>(R.id.level_rssi).drawable)
        assertSame(card.speakerDrawable, card.view!!.findViewById<ImageView>(R.id.level_spk).drawable)
        // 0x7FFF (32767) lights 20 bars, but half of it, 16383, lights 9 rather than 10.
        radio.rssi = 0x7FFF
        assertEquals(20, card.rssiDrawable.litBars())
        radio.rssi = 0x7FFF / 2
        assertEquals(9, card.rssiDrawable.litBars())
        val am = a.getSystemService(AudioManager::class.java)!!
        // At the music stream's maximum volume the speaker drawable lights 100 bars. Bar 60 is red
        // and bar 59 takes the theme colour, so 60 is the first red bar.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        assertEquals(100, card.speakerDrawable.litBars())
        assertEquals(Color.RED, card.speakerDrawable.barColor(60))
        assertEquals(ThemeUtils.getThemeColor(a), card.speakerDrawable.barColor(59))

        // With the card on the audio id there is no RSSI and no lit bars. Going back to the radio
        // shows 9 again, so the bars are recomputed from the chosen device rather than kept.
        card.setDeviceId(DeviceManager.AUDIO_ID)
        assertEquals(0, card.rssiDrawable.litBars())
        card.setDeviceId(radio.address)
        assertEquals(9, card.rssiDrawable.litBars())
        // Once the page is removed, later reports and refreshes must leave binding null and must
        // not try to update the view.
        a.supportFragmentManager.beginTransaction().remove(page()!!).commitNow()
        radio.report(DeviceState(true, false, 1)) // no view: nothing changes, nothing throws
        radioDevice.refresh(true)
        assertEquals(null, card.binding)
    }

    @Test
    fun linkButtonsFlipAndSaveTheSettings() {
        start()
        // Binding starts off, shown by the link-off icon. A click stores simpleUIBind in the
        // preferences and shows the link icon, while the routing button's state goes to
        // Config.settings.
        assertEquals(R.drawable.ic_baseline_link_off_24, icon(R.id.bind))
        link().view!!.findViewById<View>(R.id.bind).performClick()
        assertTrue(Prefs.preferences.getBoolean("simpleUIBind", false))
        assertEquals(R.drawable.ic_baseline_link_24, icon(R.id.bind))
        link().view!!.findViewById<View>(R.id.routing).performClick()
        assertTrue(Config.settings.simpleUIRouting)
        assertEquals(R.drawable.ic_routing, icon(R.id.routing))
    }

    @Test
    fun channelBonds() {
        start()
        // Channel 7 is owned (third argument true) and channel 8 is not. Activating 8 before
        // connecting is what makes both radio channels bind to 8 once binding is on.
        IIService.ii!!.channelManager.channels[7] = IIChannel(7, "Net", true, ChannelRole.MEMBER)
        IIService.ii!!.channelManager.channels[8] = IIChannel(8, "Other", false, ChannelRole.MEMBER)
        dm.activate(dm.getChannelDevice(8))
        connectFromScan()
        Config.settings.simpleUIBind = true
        radio.rename("Base") // the current device's name update recomputes the links
        idle()
        // There is one bond per radio channel index, 0 and 1, and both point to channel 8.
        assertEquals(listOf("${radio.address}/0->8", "${radio.address}/1->8"), bonds())

        // With owned channel 7 activated, routing on and mode 1, index 0 moves to 7 and is marked
        // routing, while index 1 keeps 8 and stays first in the list.
        dm.activate(dm.getChannelDevice(7))
        dm.activate(radioDevice)
        Config.settings.simpleUIRouting = true
        radio.channelSettings.mode = 1
        link().updateSimpleUiLinks()
        assertEquals(listOf("${radio.address}/1->8", "${radio.address}/0->7 routing"), bonds())
        // A second update gives the same list, so the update replaces the bonds rather than adding
        // duplicates.
        link().updateSimpleUiLinks()
        assertEquals(listOf("${radio.address}/1->8", "${radio.address}/0->7 routing"), bonds())

        dm.activate(dm.getChannelDevice(8))
        dm.activate(radioDevice)
        link().updateSimpleUiLinks() // not the owner of 8: routing is cleared
        // Routing is switched off in the settings, a toast is shown, and index 0 goes back to
        // channel 8 without routing.
        assertFalse(Config.settings.simpleUIRouting)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertEquals(listOf("${radio.address}/1->8", "${radio.address}/0->8"), bonds())

        radio.hold(true) // a held config turns binding off, which removes every bond
        idle()
        assertFalse(Config.settings.simpleUIBind)
        assertEquals(emptyList<String>(), bonds())
    }

    @Test
    fun stripShowsOnlyInMapOutOfSearch() {
        start()
        // The status strip is hidden on the start page, shown in Map mode and hidden again while
        // search mode is active.
        assertEquals(View.GONE, a.views!!.devStatus.visibility)
        post(DisplayMode.Map)
        assertEquals(View.VISIBLE, a.views!!.devStatus.visibility)
        a.enterSearchMode()
        assertEquals(View.GONE, a.views!!.devStatus.visibility)
    }
}
