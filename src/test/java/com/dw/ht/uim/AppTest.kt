/*
 * Base for the Robolectric UI tests. Before each test it resets the process-wide singletons and
 * session flags and puts the one radio in range for scans. It also marks the runtime permissions
 * as already asked, so startup doesn't stop on prompts. Tests launch MainActivity through start(),
 * drive it, and call idle() so that posted events and runnables run before they assert. close()
 * tears the activity down after each test and can also be called mid-test to start again.
 */
package com.dw.ht.uim

import android.content.Intent
import android.os.Looper
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.dw.ht.fragments.DeviceFragment
import unnamed.DeviceManager
import unnamed.HandMic
import unnamed.IIService
import unnamed.RadioDevice
import unnamed.Session
import unnamed.StandInBluetooth
import unnamed.StandInRadio
import unnamed.StartupTasks

/** Starts the app from its launcher as Start does, on a fresh process state, with a fresh stand-in radio. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var c: ActivityController<MainActivity>
    val a: MainActivity get() = c.get()
    /**
     * Created anew with each test instance, so no radio state carries over between tests.
     */
    val radio = StandInRadio(0x0012A1B2C3D4L, "Radio")
    val dm get() = DeviceManager.getInstance()
    val radioDevice get() = dm.getDevice(radio.address) as RadioDevice

    @Before
    fun freshProcess() {
        StandInBluetooth.inRange.apply { clear(); add(radio) }
        IIService.ii = null
        HandMic.active = null
        StartupTasks.instance.started = false
        Session.locationPermissionAsked = true
        Session.bluetoothPermissionAsked = true
        Session.phonePermissionAsked = true
        MainActivity.showSosOnCreate = false
    }

    /** Runs what is queued first: EventBus's main-thread poster would stay stuck on a dropped message. */
    @After
    fun close() {
        idle()
        // A test that never started an activity has no controller, so teardown is skipped.
        if (::c.isInitialized) c.pause().stop().destroy()
        idle()
    }

    fun start(intent: Intent? = null): MainActivity {
        // The class is set on the given intent, so any action or data intent launches
        // MainActivity.
        c = if (intent == null) Start.launch() else Start.launch(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        return a
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun post(event: Any) {
        EventBus.getDefault().post(event)
        idle()
    }

    /** Picks the stand-in radio on the scan page, as a user would. */
    fun connectFromScan() {
        // Assumes the scan page is showing, with its list as the container's first child and the
        // radio in the first row.
        val list = a.views!!.container.getChildAt(0) as android.widget.ListView
        list.performItemClick(list.getChildAt(0), 0, 0)
        idle()
    }

    fun page() = a.supportFragmentManager.findFragmentById(com.benshikj.ht.R.id.container)
    fun DeviceFragment.device() = getDeviceEventSource()
}
