/*
 * Robolectric tests of the options menu. They cover which items show with no device, with a
 * connected radio and hand mic, on an II channel and on the audio device. They also cover what the
 * radio receives for each action, speak-level changes on a channel, which items open screens in
 * FragmentShowActivity, and exit.
 */
package com.dw.ht.uim

import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder
import com.benshikj.ii.IIChannel
import com.benshikj.ht.R
import com.dw.android.app.FragmentShowActivity
import com.dw.ht.fragments.DeviceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.BssPacket
import unnamed.ChannelRole
import unnamed.CreateTeamFragment
import unnamed.DeviceManager
import unnamed.DisplayMode
import unnamed.HandMic
import unnamed.IIService
import unnamed.SatelliteSupport
import unnamed.SettingsFragment

class MenuTest : AppTest() {
    /**
     * Each call builds a new MenuBuilder and runs create and then prepare. A menu therefore
     * reflects only the state at the time it was built, which is why m is rebuilt after every
     * change.
     */
    private fun menu(): Menu = MenuBuilder(a).also { a.onCreateOptionsMenu(it); a.onPrepareOptionsMenu(it) }
    private fun Menu.shown(id: Int) = findItem(id).isVisible
    /**
     * The item is dispatched from a freshly built menu, so its visibility and checked state are
     * current.
     */
    private fun select(id: Int) = a.onOptionsItemSelected(menu().findItem(id))

    @Test
    fun visibilityRules() {
        // The flag is cleared before start so that the satellite item hides along with the device
        // items when nothing is connected. It is set back before the radio checks.
        SatelliteSupport.available = false
        start()
        var m = menu()
        assertFalse(m.shown(R.id.signal_gen) || m.shown(R.id.hm_settings) || m.shown(R.id.connect_audio) ||
            m.shown(R.id.speak_level) || m.shown(R.id.dev_settings) || m.shown(R.id.search) || m.shown(R.id.satelliteManager) ||
            m.shown(R.id.start_monitor))
        assertTrue(m.shown(R.id.nearby_people) && m.shown(R.id.team))
        SatelliteSupport.available = true

        // With a type 3 hand mic active, the hand mic item's title is built from that type: "Model
        // 3 - Settings".
        HandMic.active = HandMic(3, radio.address)
        connectFromScan()
        m = menu()
        assertEquals("Model 3 - Settings", m.findItem(R.id.hm_settings).title)
        assertTrue(m.shown(R.id.hm_settings) && m.shown(R.id.dev_settings) && m.shown(R.id.connect_audio) && m.shown(R.id.start_monitor))
        assertFalse(m.shown(R.id.disconnect_audio) || m.shown(R.id.stop_monitor) || m.shown(R.id.speak_level))
        // Connecting audio and starting the monitor swap each item for its opposite.
        radioDevice.connectAudio(true)
        radioDevice.setMonitor(true)
        m = menu()
        assertTrue(m.shown(R.id.disconnect_audio) && m.shown(R.id.stop_monitor))
        assertFalse(m.shown(R.id.connect_audio) || m.shown(R.id.start_monitor))

        // On an owned channel in Map mode, the speak level and search items show and "everyone" is
        // checked. The team, nearby and device settings items are hidden.
        IIService.ii!!.channelManager.channels[5] = IIChannel(5, "Club", true, ChannelRole.MEMBER)
        a.selectDevice(DeviceManager.II_BASE + 5)
        a.setDisplayMode(DisplayMode.Map)
        m = menu()
        assertTrue(m.shown(R.id.speak_level) && m.shown(R.id.search) && m.findItem(R.id.everyone).isChecked)
        assertFalse(m.shown(R.id.team) || m.shown(R.id.nearby_people) || m.shown(R.id.dev_settings))

        // Once the audio device is current, nearby, team and start monitor are all hidden.
        a.onBottomAction(R.id.audio)
        idle()
        m = menu()
        assertFalse(m.shown(R.id.nearby_people) || m.shown(R.id.team) || m.shown(R.id.start_monitor))
    }

    @Test
    fun actionsOnTheCurrentDevice() {
        start()
        connectFromScan()
        select(R.id.connect_audio)
        assertTrue(radio.audioConnected)
        select(R.id.disconnect_audio)
        assertFalse(radio.audioConnected)
        select(R.id.start_monitor)
        assertTrue(radio.monitor && radio.audioConnected)
        select(R.id.stop_monitor)
        assertFalse(radio.monitor)
        // The nearby request must carry the SEQUENCE value read before it plus one, as a short,
        // with the radio's callsign and ssid (N0CALL, 7) and type 3.
        val next = BssPacket.SEQUENCE.get() + 1
        select(R.id.nearby_people)
        val packet = radio.taken.last() as BssPacket
        assertEquals("N0CALL", packet.callsign)
        assertEquals(7, packet.ssid)
        assertEquals(3, packet.type)
        assertEquals(next.toShort(), packet.sequence)
    }

    @Test
    fun speakLevel() {
        start()
        IIService.ii!!.channelManager.channels[5] = IIChannel(5, "Club", false, ChannelRole.ADMIN)
        a.selectDevice(DeviceManager.II_BASE + 5)
        // As ADMIN of a channel it does not own, choosing owner sets the channel's minimum speak
        // level to 2, and the rebuilt menu then checks owner.
        select(R.id.owner)
        assertEquals(2, IIService.ii!!.channelManager.get(5)!!.getAuth().getMiniSpeakLevel())
        assertTrue(menu().findItem(R.id.owner).isChecked)
        select(R.id.manager)
        assertTrue(menu().findItem(R.id.manager).isChecked)
    }

    @Test
    fun screensOpenInFragmentShowActivity() {
        start()
        connectFromScan()
        // Drains every activity started so far, so each opened() reads only the intent of the
        // select just before it.
        generateSequence { shadowOf(a).nextStartedActivity }.count()
        // Every screen opens in FragmentShowActivity. The fragment class goes in the "class"
        // extra, its arguments in "args" and its title in "title".
        fun opened() = shadowOf(a).nextStartedActivity.also { assertEquals(FragmentShowActivity::class.java.name, it.component!!.className) }
        select(R.id.create_a_team)
        opened().let {
            assertEquals(CreateTeamFragment::class.java.name, it.getStringExtra("class"))
            assertEquals(radio.address, it.getBundleExtra("args")!!.getLong(DeviceFragment.DEVICE_ID))
        }
        select(R.id.dev_settings)
        assertEquals("Device settings", opened().getStringExtra("title"))
        select(R.id.settings)
        assertEquals(SettingsFragment::class.java.name, opened().getStringExtra("class"))
        // The hand mic settings pass the hand mic's own device id, 42, not the radio's address.
        HandMic.active = HandMic(1, 42)
        select(R.id.hm_settings)
        assertEquals(42L, opened().getBundleExtra("args")!!.getLong(DeviceFragment.DEVICE_ID))
        // These items only have to open FragmentShowActivity; their extras are not checked.
        for (id in intArrayOf(R.id.join_a_team, R.id.signal_gen, R.id.satelliteManager)) {
            select(id)
            opened()
        }
    }

    @Test
    fun exit() {
        start()
        connectFromScan()
        // Exit finishes the activity, drops the radio link and clears IIService.ii.
        select(R.id.exit)
        assertTrue(a.isFinishing)
        assertFalse(radioDevice.link.isConnected())
        assertNull(IIService.ii)
    }
}
