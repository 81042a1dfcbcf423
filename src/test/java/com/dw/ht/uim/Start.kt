/*
 * Boots MainActivity under Robolectric as the launcher would and checks that it opens on the
 * device scan page with the device tab selected. launch() creates the activity, grants any
 * permission request made during create, then drives it to resumed and visible and runs pending
 * main-looper work. The test prints the mode, tab, title and page before asserting, so a failure
 * comes with the state that was actually reached.
 */
package com.dw.ht.uim

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.benshikj.ht.R
import unnamed.DisplayMode

/** Starts the app as Android would, with Robolectric as the host: `mvn -B test -Dtest=Start`. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val a = launch().get()
        println("display mode: ${a.displayMode}")
        println("bottom navigation: ${a.resources.getResourceEntryName(a.views!!.bottomNavigation.selectedItemId)}")
        println("title: ${a.views!!.title.text}, page: ${a.supportFragmentManager.findFragmentById(R.id.container)}")
        assertEquals(DisplayMode.DevScan, a.displayMode)
        assertEquals(R.id.nav_device, a.views!!.bottomNavigation.selectedItemId)
    }

    companion object {
        /** The launcher intent; the required permissions granted as a user tapping Allow; run to resumed. */
        fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)): ActivityController<MainActivity> {
            val c = Robolectric.buildActivity(MainActivity::class.java, intent).create()
            // The grant happens between create and start, so a request made during create is
            // answered before the activity starts. When nothing was asked, the activity simply
            // continues.
            val asked = shadowOf(c.get()).lastRequestedPermission
            if (asked != null) {
                shadowOf(c.get().application).grantPermissions(*asked.requestedPermissions)
                c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            c.start().resume().visible()
            // Running posted start-up work here means callers see the settled screen.
            shadowOf(Looper.getMainLooper()).idle()
            return c
        }
    }
}
