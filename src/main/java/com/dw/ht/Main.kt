/*
 * The application object. It owns the process-wide device manager and a database that opens on
 * first use. It exposes itself through instance, which the singletons elsewhere use to reach the
 * context. exit and reinitialize tear down and rebuild the client and the radio links.
 */
package com.dw.ht

import android.app.Application
import android.content.pm.PackageManager
import unnamed.Config
import unnamed.Database
import unnamed.DeviceManager
import unnamed.IIService
import unnamed.RadioDevice
import unnamed.Services
import unnamed.StartupTasks

class Main : Application() {
    val deviceManager = DeviceManager()
    val database by lazy { Database(this) }

    override fun onCreate() {
        super.onCreate()
        // This must run before Config.reload, because Config opens its preferences through
        // Main.instance.
        instance = this
        Config.reload()
    }

    companion object {
        lateinit var instance: Main
        val REQUIRED_PERMISSIONS = arrayOf("android.permission.RECORD_AUDIO")

        /** Stops the app's services and radio links; the process stays. */
        fun exit() {
            IIService.ii = null
            // The as? cast skips channel and audio devices, since they have no link.
            for (d in instance.deviceManager.devices.values) (d as? RadioDevice)?.link?.disconnect()
        }

        fun reinitialize() {
            // exit clears the client, so ensureStarted then builds a fresh one before the bound
            // radios are reconnected.
            exit()
            Services.ensureStarted()
            StartupTasks.instance.reconnect()
        }

        fun hasBluetooth() = instance.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    }
}
