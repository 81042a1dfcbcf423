/*
 * Robolectric tests of the main screen. They cover the scan list, connecting and losing the link,
 * bottom navigation between pages, device selection from events, launch extras and stored
 * settings, the PTT button and key, the bottom sheet and search on the map. Each test starts the
 * app, acts as the user or as the radio would, and then asserts on the display mode, the current
 * page and the views. Tests call idle() after actions whose effect is only checked once pending
 * main-thread work has run.
 */
package com.dw.ht.uim

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.benshikj.ht.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import unnamed.AddressUtils
import unnamed.Config
import unnamed.DeviceControlFragment
import unnamed.DeviceManager
import unnamed.DisplayMode
import unnamed.IIChannelListFragment
import unnamed.SelectDeviceEvent
import unnamed.SettingsFragment
import unnamed.UimDeviceScanFragment
import unnamed.VirtualDevice

class MainScreenTest : AppTest() {
    @Test
    fun scanConnectAndDisconnect() {
        start()
        // At start the page is a ListView with exactly one row.
        assertEquals(1, (a.views!!.container.getChildAt(0) as ListView).count)
        connectFromScan()
        assertEquals(DisplayMode.DeviceControl, a.displayMode)
        assertTrue(page() is DeviceControlFragment)
        assertEquals(R.id.nav_device, a.views!!.bottomNavigation.selectedItemId)
        // Connecting stores the radio's formatted address in the dev.bound set. lastDeviceAtStart
        // shows that a device is only restored at start once its address is in that set.
        assertTrue(Config.getStringSet(Context.MODE_PRIVATE, "dev.bound").contains(AddressUtils.formatAddress(radio.address)))
        assertSame(radioDevice, a.currentDevice)
        // Losing the link sends the screen back to DevScan with the scan page.
        radioDevice.link.disconnect()
        idle()
        assertEquals(DisplayMode.DevScan, a.displayMode)
        assertTrue(page() is UimDeviceScanFragment)
    }

    @Test
    fun bottomNavigationSwitchesPages() {
        start()
        val scan = page()
        a.views!!.bottomNavigation.selectedItemId = R.id.nav_ii
        assertTrue(page() is IIChannelListFragment)
        assertFalse(scan!!.isAdded) // DevScan does not retain its page
        val ii = page()!!
        a.views!!.bottomNavigation.selectedItemId = R.id.nav_settings
        assertTrue(page() is SettingsFragment)
        assertTrue(ii.isAdded && ii.isHidden) // II retains its page, hidden
        // The settings page hides the app bar. Map mode shows it again, hides the fragment
        // container and shows the bmap view in its place.
        assertEquals(View.GONE, a.views!!.appbar.visibility)
        post(DisplayMode.Map)
        assertEquals(View.GONE, a.views!!.container.visibility)
        assertEquals(View.VISIBLE, a.views!!.bmap.visibility)
        assertEquals(View.VISIBLE, a.views!!.appbar.visibility)
        a.views!!.bottomNavigation.selectedItemId = R.id.nav_ii
        // Returning to II reuses the retained page and unhides it instead of creating a new one.
        assertSame(ii, page())
        assertFalse(ii.isHidden)

        // After recreation the II display mode and its page come back.
        c.recreate()
        idle()
        assertEquals(DisplayMode.II, a.displayMode)
        assertTrue(page() is IIChannelListFragment)
    }

    @Test
    fun deviceSelection() {
        start()
        radioDevice.link.connect()
        // A SelectDeviceEvent for the connected radio makes it current and fills the title with
        // its name and the subtitle with "Connected". A later rename updates the title at once.
        post(SelectDeviceEvent(radio.address))
        assertSame(radioDevice, a.currentDevice)
        assertEquals("Radio", a.views!!.title.text)
        assertEquals("Connected", a.views!!.subTitle.text)
        radio.rename("Base")
        assertEquals("Base", a.views!!.title.text)

        a.views!!.bottomNavigation.selectedItemId = R.id.nav_ii
        // Selecting a device while on the II page switches to Map mode, not to DeviceControl.
        a.selectDevice(radio.address)
        assertEquals(DisplayMode.Map, a.displayMode)

        // The audio bottom action returns true. After idling, a VirtualDevice is current both on
        // the screen and in dm.getCurrentDevice().
        assertTrue(a.onBottomAction(R.id.audio))
        idle()
        assertTrue(a.currentDevice is VirtualDevice)
        assertTrue(dm.getCurrentDevice() is VirtualDevice)

        // Selecting id 0 leaves no current device.
        a.selectDevice(0)
        assertNull(a.currentDevice)

        // A pending device id is applied on resume and then reset to 0, so it takes effect only
        // once.
        Config.pendingDeviceId = radio.address
        c.pause().resume()
        idle()
        assertSame(radioDevice, a.currentDevice)
        assertEquals(0L, Config.pendingDeviceId)
    }

    @Test
    fun launchExtraSelectsTheDeviceOnce() {
        // The extra carries the formatted address and selects the radio at start. After a pause
        // and resume the audio choice made since is kept, so the extra is not applied a second
        // time.
        start(Intent().putExtra("com.dw.ht.intent.extras.DEV_ADDRESS", AddressUtils.formatAddress(radio.address)))
        assertSame(radioDevice, a.currentDevice)
        assertTrue(a.onBottomAction(R.id.audio))
        c.pause().resume()
        idle()
        assertTrue(a.currentDevice is VirtualDevice) // the user's choice stays
    }

    @Test
    fun lastDeviceAtStart() {
        Config.setLastDeviceId(DeviceManager.AUDIO_ID) // the audio entry is never restored
        assertNull(start().currentDevice)
        close()
        Config.setLastDeviceId(radio.address) // not bound: falls back to no device
        assertNull(start().currentDevice)
        close()
        // Each start is preceded by close(). Only after the address is added to the bound set does
        // a fresh start restore the radio.
        Config.addBoundDevice(radio.address)
        assertSame(radioDevice, start().currentDevice)
    }

    @Test
    fun pttFollowsModeAndTransmits() {
        start()
        connectFromScan()
        val ptt = a.views!!.pttButton
        assertEquals(View.VISIBLE, ptt.visibility)
        // Touch down on the PTT button makes the radio transmit and touch up stops it. Key code
        // 136 does the same through onKeyDown and onKeyUp.
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(radio.transmitting)
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertFalse(radio.transmitting)
        a.onKeyDown(136, KeyEvent(KeyEvent.ACTION_DOWN, 136))
        assertTrue(radio.transmitting)
        a.onKeyUp(136, KeyEvent(KeyEvent.ACTION_UP, 136))
        assertFalse(radio.transmitting)

        // The PTT button is hidden on the settings page.
        a.views!!.bottomNavigation.selectedItemId = R.id.nav_settings
        idle()
        assertEquals(View.GONE, ptt.visibility)
    }

    @Test
    fun bottomSheetMovesThePttAnchor() {
        start()
        // lp is read only once, so the anchor asserts pass only if the existing layout params
        // object is changed in place. State 3 anchors the button to the sheet, and state 5 anchors
        // it to pttButton_help.
        val lp = a.views!!.pttButton.layoutParams as CoordinatorLayout.LayoutParams
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(a.views!!.bottomSheet).state = 3
        idle()
        assertEquals(R.id.bottom_sheet, lp.anchorId)
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(a.views!!.bottomSheet).state = 5
        idle()
        assertEquals(R.id.pttButton_help, lp.anchorId)
    }

    @Test
    fun searchInMap() {
        start()
        post(DisplayMode.Map)
        // The search item shows the search bar and hides the title. Clicking the bar's first child
        // leaves search mode and reverses both.
        a.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.search))
        val bar = a.findViewById<View>(R.id.search_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(View.GONE, a.views!!.title.visibility)
        (bar as android.view.ViewGroup).getChildAt(0).performClick()
        assertFalse(a.isSearchMode())
        assertEquals(View.GONE, bar.visibility)
        assertEquals(View.VISIBLE, a.views!!.title.visibility)
    }
}
