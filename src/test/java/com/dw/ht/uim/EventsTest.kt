/*
 * Drives MainActivity through EventBus events, clicks and lifecycle calls, then checks what a user
 * would see. It covers the receive and send popups, the title and status bar, permission requests,
 * the SOS dialog, the talk panel, and the restart on a configuration change.
 */
package com.dw.ht.uim

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import com.benshikj.ii.IIChannel
import com.benshikj.ii.ReceiveStatus
import com.benshikj.ht.R
import com.dw.ht.fragments.MMFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.BssEvent
import unnamed.ChannelRole
import unnamed.Config
import unnamed.DeviceCommand
import unnamed.DeviceManager
import unnamed.DisplayMode
import unnamed.IIService
import unnamed.LocationMessage
import unnamed.MapLayer
import unnamed.Prefs
import unnamed.SendEvent
import unnamed.Session
import unnamed.TalkPanel

class EventsTest : AppTest() {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    @Test
    fun receivingPopup() {
        start()
        IIService.ii!!.channelManager.channels[5] = IIChannel(5, "Club", false, ChannelRole.MEMBER)
        // One receive is on a known channel and shows as channel | sender; the other is on unknown
        // channel 9 and shows only the sender. Each gets its own line.
        IIService.ii!!.receive(ReceiveStatus(1, true, 5, "Bob"))
        IIService.ii!!.receive(ReceiveStatus(2, true, 9, "Ann"))
        idle()
        assertEquals("Club | Bob\nAnn", a.receivePopup!!.textView.text.toString())
        // Ending a receive removes its line, and ending the last one hides the popup.
        post(ReceiveStatus(1, false, 5, "Bob"))
        assertEquals("Ann", a.receivePopup!!.textView.text.toString())
        post(ReceiveStatus(2, false, 9, "Ann"))
        assertFalse(a.receivePopup!!.isShowing)
        // A receive that starts with no sender, then a pause and resume: the resume clears every
        // status and leaves the popup hidden.
        post(ReceiveStatus(3, true, 5, null))
        c.pause().resume()
        assertTrue(a.receivingStatuses.isEmpty())
        assertFalse(a.receivePopup!!.isShowing)
    }

    @Test
    fun sendingPopup() {
        start()
        // Status 0 shows the target over Sending…, and status 1 for the same target hides the
        // popup.
        post(SendEvent(0, SendEvent.Task(SendEvent.Target("BG7ABC"))))
        assertEquals("BG7ABC\nSending…", a.sendingPopup!!.textView.text.toString())
        assertTrue(a.sendingPopup!!.isShowing)
        post(SendEvent(1, SendEvent.Task(SendEvent.Target("BG7ABC"))))
        assertFalse(a.sendingPopup!!.isShowing)
    }

    @Test
    fun refreshes() {
        start()
        // An II channel device's id is II_BASE plus the channel id. Until the channel is known the
        // title reads #5, and BSS_CHANNEL_ID_CHANGED reloads the name.
        a.selectDevice(DeviceManager.II_BASE + 5)
        assertEquals("#5", a.views!!.title.text)
        IIService.ii!!.channelManager.channels[5] = IIChannel(5, "Club", false, ChannelRole.MEMBER)
        post(BssEvent.BSS_CHANNEL_ID_CHANGED)
        assertEquals("Club", a.views!!.title.text)

        val bars = WindowInsetsControllerCompat(a.window, a.window.decorView)
        post(DisplayMode.Map)
        // Changing Config.mapLayer while the map shows updates the status bar once the looper
        // runs: TerrainNight turns light status bars off and Satellite turns them on.
        Config.mapLayer = MapLayer.TerrainNight
        idle()
        assertFalse(bars.isAppearanceLightStatusBars)
        Config.mapLayer = MapLayer.Satellite
        idle()
        assertTrue(bars.isAppearanceLightStatusBars)
    }

    @Test
    fun locationPermissionMessage() {
        start()
        post(LocationMessage.message_need_loc_permission)
        assertArrayEquals(arrayOf(fine), shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun sos() {
        start()
        connectFromScan()
        a.views!!.sos.performClick()
        assertTrue(radio.sos)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Back does not cancel the SOS dialog; only its positive button stops the SOS on the
        // radio.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(radio.sos)
        close()
        // With showSosOnCreate set, a new launch shows a new dialog rather than the old one.
        MainActivity.showSosOnCreate = true
        start()
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun talkPanel() {
        start()
        post(DisplayMode.Map)
        // TalkList opens the right container, Contacts moves its pager to page 1, and Contacts
        // again closes it.
        a.views!!.viewTalkList.performClick()
        idle()
        val mm = a.supportFragmentManager.findFragmentById(R.id.right_container) as MMFragment
        assertEquals(View.VISIBLE, a.views!!.rightContainer.visibility)
        a.views!!.viewContacts.performClick()
        assertEquals(1, mm.binding!!.viewPager.currentItem)
        a.views!!.viewContacts.performClick()
        assertEquals(View.GONE, a.views!!.rightContainer.visibility)

        a.setDisplayMode(DisplayMode.II)
        // send_aprs_message from the II page switches to Map with the talk list open, reusing the
        // same MMFragment back on page 0.
        a.onFragmentAction(null, R.id.send_aprs_message, 0, 0, null)
        assertEquals(DisplayMode.Map, a.displayMode)
        assertEquals(TalkPanel.TalkList, a.talkMode)
        assertSame(mm, a.mmFragment)
        assertEquals(0, mm.binding!!.viewPager.currentItem)
    }

    @Test
    fun otherButtons() {
        start()
        connectFromScan()
        a.views!!.accountIcon.performClick()
        // Tapping the account icon while signed out ends in a toast.
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast())
        // The first tap without fine location asks for it; once the permission is granted, the
        // next tap sends SEND_LOCATION to the radio.
        a.views!!.sendMyLoc.performClick()
        idle()
        assertArrayEquals(arrayOf(fine), shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(a.application).grantPermissions(fine)
        a.views!!.sendMyLoc.performClick()
        assertEquals(DeviceCommand.SEND_LOCATION, radio.taken.last())
    }

    @Test
    fun permissionsAndResume() {
        // Built directly rather than through start(), so startup stops on RECORD_AUDIO with no
        // views until the grant result arrives, then shows DevScan.
        c = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        assertNull(a.views)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(100, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(DisplayMode.DevScan, a.displayMode)

        shadowOf(a.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        Session.locationPermissionAsked = false
        Session.bluetoothPermissionAsked = false
        Session.phonePermissionAsked = false
        // Each pause and resume asks for the next missing group, one group per resume, in the
        // order checked below.
        val asked = { c.pause().resume(); shadowOf(a).lastRequestedPermission.requestedPermissions.toList() }
        assertEquals(listOf(fine), asked())
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked())
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), asked())

        connectFromScan()
        val ii = IIService.ii
        // pendingRestart makes the next resume replace the II service while the radio stays
        // connected, and keep_screen_on reaches the window.
        Session.pendingRestart = true
        Prefs.preferences.edit().putBoolean("keep_screen_on", true).commit()
        c.pause().resume()
        assertNotSame(ii, IIService.ii)
        assertTrue(radioDevice.link.isConnected())
        assertTrue(a.window.decorView.keepScreenOn)
    }

    @Test
    fun configurationChangeRestarts() {
        start()
        // Any configuration change finishes the activity and starts its own intent again.
        a.onConfigurationChanged(Configuration(a.resources.configuration))
        assertTrue(a.isFinishing)
        assertEquals(a.intent, shadowOf(a).nextStartedActivity)
    }
}
