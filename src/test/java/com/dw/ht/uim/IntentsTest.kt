/*
 * Feeds MainActivity the intents and activity results it handles and checks the outcome. It covers
 * the call-handling action, KML import to the map, channel links and showing a map item. It also
 * saves a shared channel into a radio slot, both when the radio is ready and when it still has to
 * connect.
 */
package com.dw.ht.uim

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.benshikj.ii.IIChannel
import com.benshikj.ht.R
import com.dw.android.app.FragmentShowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.ChannelRole
import unnamed.Database
import unnamed.DeviceCommand
import unnamed.DisplayMode
import unnamed.IIChannelDevice
import unnamed.IIService
import unnamed.KmlUtils
import unnamed.MapItem
import unnamed.RadioChannel
import java.io.File
import java.util.concurrent.TimeUnit

class IntentsTest : AppTest() {
    @Test
    fun incomingCallNotification() {
        start()
        radio.ringing = true
        radioDevice.link.connect()
        // The call record's row id becomes both a notification tag and the intent's UID, linking
        // the call to the radio's address.
        val callId = Database.db.insert("call_record", null, android.content.ContentValues().apply { put("device_id", radio.address) })
        val nm = a.getSystemService(NotificationManager::class.java)!!
        val notification = android.app.Notification()
        // One notification is tagged with the call id and one with the intent's title. Handling
        // the call clears both, stops the ringing and selects the radio.
        nm.notify(callId.toString(), R.drawable.ic_stat_alarm, notification)
        nm.notify("Call", R.drawable.ic_stat_call, notification)
        c.newIntent(Intent("ACTION_HANDLE_CALL").putExtra("android.intent.extra.UID", callId).putExtra("android.intent.extra.TITLE", "Call"))
        idle()
        assertEquals(0, shadowOf(nm).size())
        assertFalse(radio.ringing)
        assertTrue(DeviceCommand.STOP_RINGING in radio.taken)
        assertSame(radioDevice, a.currentDevice)
    }

    @Test
    fun kmlImport() {
        val kml = File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "t.kml")
        // KML coordinates are longitude,latitude, so the expected Bounds lists latitude 45.0 and
        // longitude 10.5, then 46.5 and 11.0.
        kml.writeText("<kml><Placemark><name>Peak</name><LineString><coordinates>10.5,45.0 11.0,46.5</coordinates></LineString></Placemark></kml>")
        start(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(kml), "application/vnd.google-earth.kml+xml"))
        assertEquals("Peak has been imported", ShadowToast.getTextOfLatestToast())
        assertEquals(DisplayMode.Map, a.displayMode)
        assertEquals(KmlUtils.Bounds(45.0, 10.5, 46.5, 11.0), a.mapFragment!!.camera)

        // A file that fails to parse shows the parsing-failed toast and leaves the II page in
        // place, with no switch to the map.
        kml.writeText("not kml")
        a.selectDevice(0)
        a.setDisplayMode(DisplayMode.II)
        c.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(kml), "application/vnd.google-earth.kml+xml"))
        assertEquals(a.getString(R.string.fileParsingFailed), ShadowToast.getTextOfLatestToast())
        assertEquals(DisplayMode.II, a.displayMode)
    }

    @Test
    fun channelLinks() {
        start()
        // An iich link opens FragmentShowActivity with cid as a Long and passcode as an Int inside
        // an args bundle.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/iich?cid=12&passcode=34")))
        val join = shadowOf(a).nextStartedActivity
        assertEquals(FragmentShowActivity::class.java.name, join.component!!.className)
        assertEquals(12L, join.getBundleExtra("args")!!.getLong("cid"))
        assertEquals(34, join.getBundleExtra("args")!!.getInt("passcode"))

        IIService.ii!!.channelManager.channels[12] = IIChannel(12, "Hikers", false, ChannelRole.MEMBER)
        // A channel link with a known cid selects that channel's device and shows its name as the
        // title.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/ii/ch?cid=12")))
        idle()
        assertEquals(12L, (a.currentDevice as IIChannelDevice).channelId)
        assertEquals("Hikers", a.views!!.title.text)

        // A non-numeric cid starts nothing: the check drains every started activity and requires
        // that none has a component.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/iich?cid=x&passcode=1")))
        assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.component != null })
    }

    @Test
    fun showItemInMap() {
        start()
        MapItem.items[7] = MapItem(7, "Camp", null)
        // showItemInMap carries a MapItem id, and handling it switches to Map.
        val i = Intent().putExtra("showItemInMap", 7L)
        c.newIntent(i)
        idle()
        assertEquals(DisplayMode.Map, a.displayMode)
    }

    @Test
    fun saveSharedChannelIntoReadyRadio() {
        // Slot 0 has a name and slot 1 only a frequency. The picker lists 16 slots numbered from
        // 1, showing a name if there is one, otherwise the MHz to four decimals (433500000 as
        // 433.5000), and Empty for unused slots.
        radio.channels[0] = RadioChannel("Home", 145500000)
        radio.channels[1] = RadioChannel(null, 433500000)
        start()
        connectFromScan()
        // A cancelled result opens no dialog.
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_CANCELED, null)
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.parse("https://example.org/ii/ch?name=Relay&freq=438000000")))
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val items = picker.listView.adapter
        assertEquals(16, items.count)
        assertEquals("1: Home", items.getItem(0))
        assertEquals("2: 433.5000", items.getItem(1))
        assertEquals("3: Empty", items.getItem(2))
        // Picking the third row writes Relay into slot 2.
        picker.listView.performItemClick(null, 2, 2)
        assertEquals("Relay", radio.channels[2]!!.getName())
    }

    @Test
    fun saveSharedChannelWaitsForTheRadio() {
        start()
        // The radio's device exists but its link is not connected, so the result first shows a
        // waiting dialog.
        dm.getDevice(radio.address)
        shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.parse("https://example.org/ii/ch?name=Relay&freq=438000000")))
        val connecting = ShadowDialog.getLatestDialog() as AlertDialog
        // After one second the dialog is still waiting; once the link connects, the next
        // one-second poll replaces it with the slot picker.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(connecting.isShowing)
        radioDevice.link.connect()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(connecting.isShowing)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(picker !== connecting && picker.isShowing)
    }
}
