/*
 * Process-wide helpers with no UI of their own. Config reads and writes the app's
 * SharedPreferences, mostly on each access. It keeps a Settings snapshot that reload refreshes and
 * saveSettings writes back, plus the set of bound radio addresses that StartupTasks reconnects.
 * Session holds flags for the life of the process, IIService holds the one client, and
 * AddressUtils converts six-byte addresses to colon-separated text and back. The window helpers
 * set up drawing behind the system bars and choose the bar icon colour. Nearly everything reaches
 * the context through Main.instance, so Application.onCreate must have run first.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.benshikj.ii.IIClient
import com.benshikj.ii.ReceiveStatus
import com.dw.ht.Main
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object Prefs {
    /**
     * Each read opens the file again through getSharedPreferences, which the platform caches, so
     * no handle is held that could go stale.
     */
    val preferences: SharedPreferences get() = open(Context.MODE_PRIVATE)
    /**
     * The name is the package name plus "_preferences", the same file the package's default
     * SharedPreferences use.
     */
    fun open(mode: Int): SharedPreferences = Main.instance.getSharedPreferences(Main.instance.packageName + "_preferences", mode)
}

/** The app's settings, kept in its SharedPreferences. */
object Config {
    class Settings {
        var runAtSystemStartup = false
        var simpleUI = true
        var simpleUIBind = false
        var simpleUIRouting = false
    }

    /**
     * A snapshot. Changing its fields changes nothing on disk until saveSettings runs. reload
     * builds a new object, which discards unsaved changes.
     */
    var settings = Settings()
        private set
    private val prefs get() = Prefs.preferences
    var mapLayer: MapLayer
        get() = MapLayer.values()[prefs.getInt("map_layer", 0)]
        set(value) {
            prefs.edit().putInt("map_layer", value.ordinal).apply()
            // Posting the layer itself lets EventBus subscribers that take a MapLayer react to the
            // switch.
            EventBus.getDefault().post(value)
        }
    val pttKeyCode get() = prefs.getInt("ptt_key_code", 0)
    val logLevel get() = prefs.getInt("log_level", 0)
    val keepScreenOn get() = prefs.getBoolean("keep_screen_on", false)
    var pendingDeviceId: Long
        get() = prefs.getLong("pending_device_id", 0L)
        set(value) = prefs.edit().putLong("pending_device_id", value).apply()

    fun reload() {
        settings = Settings().apply {
            // These defaults match the ones in Settings, so a missing key reads the same as a
            // value that was never changed.
            runAtSystemStartup = prefs.getBoolean("runAtSystemStartup", false)
            simpleUI = prefs.getBoolean("simpleUI", true)
            simpleUIBind = prefs.getBoolean("simpleUIBind", false)
            simpleUIRouting = prefs.getBoolean("simpleUIRouting", false)
        }
    }

    fun saveSettings() {
        prefs.edit().putBoolean("runAtSystemStartup", settings.runAtSystemStartup)
            .putBoolean("simpleUI", settings.simpleUI).putBoolean("simpleUIBind", settings.simpleUIBind)
            .putBoolean("simpleUIRouting", settings.simpleUIRouting).apply()
    }

    /**
     * Only debug output depends on this. A log level of 0, the default, turns AppLog.debug off,
     * and 1 or more turns it on. Until this runs, AppLog.enabled stays true.
     */
    fun applySettings() { AppLog.enabled = logLevel > 0 }

    fun applyConfiguration(context: Context) {
        reload()
        applySettings()
    }

    fun getLastDeviceId() = prefs.getLong("last_device_id", 0L)
    fun setLastDeviceId(id: Long) = prefs.edit().putLong("last_device_id", id).apply()
    fun getStringSet(mode: Int, key: String): Set<String> =
        Prefs.open(mode).getStringSet(key, null) ?: emptySet()
    fun addBoundDevice(id: Long) =
        prefs.edit().putStringSet("dev.bound", getStringSet(Context.MODE_PRIVATE, "dev.bound") + AddressUtils.formatAddress(id)).apply()
}

/** Map layers; the odd ones are dark. */
enum class MapLayer { Standard, StandardNight, Terrain, TerrainNight, Satellite, SatelliteNight }

/** State that lives as long as the process. */
object Session {
    var pendingRestart = false
    var locationPermissionAsked = false
    var bluetoothPermissionAsked = false
    var phonePermissionAsked = false

    /**
     * Goes to whichever device the manager has active. With none active, the press is dropped.
     */
    fun setPttPressed(pressed: Boolean) { DeviceManager.getInstance().getCurrentDevice()?.transmit(pressed) }
}

object AppLog {
    var enabled = true
    /**
     * Only debug is gated by enabled; log and error always write.
     */
    fun debug(tag: String, msg: String) { if (enabled) Log.d(tag, msg) }
    fun log(tag: String, msg: String) { Log.i(tag, msg) }
    fun error(tag: String, msg: String, e: Throwable?) { Log.e(tag, msg, e) }
}

object InstanceCounter { var count = 0 }

class ActivityTracker {
    /**
     * A weak reference, so tracking an activity does not keep it alive after it is destroyed.
     */
    var activityRef: WeakReference<Activity>? = null

    companion object { val instance = ActivityTracker() }
}

/**
 * Every Executor call goes to a fixed pool with the given number of threads.
 */
class TaskExecutor(threads: Int) : Executor by Executors.newFixedThreadPool(threads)

object PermissionUtils {
    fun check(ctx: Context, permission: String) =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}

object PathUtils { fun startsWith(path: String?, prefix: String) = path?.startsWith(prefix) == true }

object AddressUtils {
    /**
     * Writes the low six bytes, highest first, as two-digit uppercase hex, and drops any higher
     * bits. 0x1234 gives "00:00:00:00:12:34", and II_BASE + 5 gives "00:00:00:00:00:05".
     */
    fun formatAddress(addr: Long) = (5 downTo 0).joinToString(":") {
        String.format(Locale.US, "%02X", (addr shr (it * 8)) and 0xFF)
    }

    /**
     * The inverse of formatAddress: it removes the colons and reads the rest as hex. Text that is
     * not hex throws NumberFormatException.
     */
    fun parseAddress(text: String) = text.replace(":", "").toLong(16)
}

object IIService { var ii: IIClient? = null }

object Services {
    /**
     * Builds a client only when none is held, so repeated calls keep the same client until exit
     * clears it.
     */
    fun ensureStarted() { if (IIService.ii == null) IIService.ii = IIClient() }
}

class StartupTasks {
    var started = false

    /** Once per process: reconnects the radios that were connected before. */
    fun start(activity: Activity) {
        // The flag turns later calls into no-ops for the life of this object, and instance keeps
        // one object per process.
        if (started) return
        started = true
        reconnect()
    }

    fun reconnect() {
        // Looks up every address saved by addBoundDevice. Ids that are not a RadioDevice are
        // skipped, and a link that is already connected ignores connect.
        for (addr in Config.getStringSet(Context.MODE_PRIVATE, "dev.bound")) {
            (DeviceManager.getInstance().getDevice(AddressUtils.parseAddress(addr)) as? RadioDevice)?.link?.connect()
        }
    }

    companion object { val instance = StartupTasks() }
}

enum class ChannelRole { MEMBER, ADMIN }

/**
 * Null when no client exists.
 */
object ChannelCache { fun get(cid: Long) = IIService.ii?.channelManager?.get(cid) }

/**
 * A status with no speaker gives an empty string.
 */
object ReceiveStatusFormatter { fun describe(status: ReceiveStatus) = status.speaker ?: "" }

object WindowSetup {
    /**
     * With false, content draws behind the system bars, and InsetsLayout pads it back out of them.
     */
    fun apply(activity: Activity) = WindowCompat.setDecorFitsSystemWindows(activity.window, false)
}

class KeyboardController(val view: View)

open class InsetsControllerImpl(window: Window, keyboard: KeyboardController) {
    private val compat = WindowInsetsControllerCompat(window, keyboard.view)
    /**
     * true asks for dark icons, for use on a light bar background.
     */
    fun setLightStatusBars(light: Boolean) { compat.isAppearanceLightStatusBars = light }
    fun setLightNavigationBars(light: Boolean) { compat.isAppearanceLightNavigationBars = light }
}

/**
 * The API-named subclasses add nothing; each behaves as InsetsControllerImpl.
 */
class InsetsControllerApi20(window: Window, keyboard: KeyboardController) : InsetsControllerImpl(window, keyboard)
class InsetsControllerApi23(window: Window, keyboard: KeyboardController) : InsetsControllerImpl(window, keyboard)
class InsetsControllerApi26(window: Window, keyboard: KeyboardController) : InsetsControllerImpl(window, keyboard)
class InsetsControllerApi30(window: Window, keyboard: KeyboardController) : InsetsControllerImpl(window, keyboard)
class InsetsControllerApi35(window: Window, keyboard: KeyboardController) : InsetsControllerImpl(window, keyboard)

object ThemeUtils {
    fun getThemeColor(ctx: Context) = TypedValue().also {
        // Passing true resolves references, so data holds the final colour value when colorPrimary
        // is a colour.
        ctx.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true)
    }.data
}
