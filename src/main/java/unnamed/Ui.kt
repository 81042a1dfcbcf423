/*
 * Gathers the main activity's small UI pieces: the display-mode and talk-panel enums, plain event
 * classes, and listener classes. Each listener takes an integer id at construction and forwards to
 * MainActivity, DeviceManager, Session or Config; only the ids its when block handles do anything,
 * and any other id makes it a no-op. DialogBuilder wraps AlertDialog.Builder and InfoPopup shows
 * lines of text. LevelDrawable draws a bar meter and polls a LevelSource every 200 ms while it is
 * being drawn.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.benshikj.ht.R
import com.dw.ht.uim.MainActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationBarView
import org.greenrobot.eventbus.EventBus

/** The main screen's modes; id is the bottom navigation item, shared by the two radio pages. */
enum class DisplayMode(val id: Int, val showAppBar: Boolean, val showPtt: Boolean, val retainFragment: Boolean) {
    DevScan(R.id.nav_device, true, false, false),
    DeviceControl(R.id.nav_device, true, true, true),
    II(R.id.nav_ii, true, true, true),
    Settings(R.id.nav_settings, false, false, false),
    Map(R.id.nav_map, true, true, true);

    /**
     * DevScan and DeviceControl share nav_device, and firstOrNull returns the first match, so that
     * item maps to DevScan. Any unknown id also falls back to DevScan.
     */
    companion object { fun fromId(id: Int) = values().firstOrNull { it.id == id } ?: DevScan }
}

/** The talk panel and its page in MMFragment's pager. */
enum class TalkPanel(val page: Int) { Null(0), TalkList(0), Contacts(1) }

class MapFocusEvent(val item: MapItem, val center: Boolean)

class SendEvent(val status: Int, val task: Task) {
    class Task(val target: Target)
    class Target(val name: String)
}

interface BottomActionCallback { fun onBottomAction(id: Int): Boolean }

object ModelNames { fun getName(type: Int) = "Model $type" }

object SatelliteSupport { var available = true }

/**
 * One class serves several buttons, told apart by id. The current device is fetched on every
 * click, and device commands are silently skipped when none is selected.
 */
class ActivityClickListener(private val activity: MainActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val device = activity.deviceManager.getCurrentDevice()
        when (id) {
            0 -> {
                // The SOS command goes out before the dialog is shown; stopping it later goes
                // through DialogButtonListener, from the dialog's button or its cancel listener.
                device?.sendCommand(DeviceCommand.SOS_START)
                activity.showSosDialog()
            }
            1 -> activity.exitSearchMode()
            2 -> AccountAvatar.signIn(activity)
            // Without fine location, posts message_need_loc_permission, which leads to a
            // permission request (EventsTest checks this), and sends nothing; with it,
            // SEND_LOCATION goes to the device.
            3 -> if (!activity.hasPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)))
                EventBus.getDefault().post(LocationMessage.message_need_loc_permission)
            else device?.sendCommand(DeviceCommand.SEND_LOCATION)
            4 -> toggle(TalkPanel.TalkList)
            5 -> toggle(TalkPanel.Contacts)
        }
    }

    /**
     * Tapping the open panel's button closes it (Null), and tapping the other button switches to
     * it. E.g. with TalkList open, Contacts gives Contacts, and Contacts again gives Null.
     */
    private fun toggle(panel: TalkPanel) = activity.setTalkMode(if (activity.talkMode == panel) TalkPanel.Null else panel)
}

class NavigationItemListener(private val id: Int, private val activity: MainActivity) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Only id 2 reacts, mapping the item through DisplayMode.fromId; returning true always
        // lets the bar show the item as selected.
        when (id) { 2 -> activity.setDisplayMode(DisplayMode.fromId(item.itemId)) }
        return true
    }
}

/**
 * The id is unused. Release and cancel both clear PTT, so a gesture taken over by a parent never
 * leaves it held. Consuming every event keeps the later UP coming to this view.
 */
class PttTouchListener(private val id: Int) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> Session.setPttPressed(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Session.setPttPressed(false)
        }
        return true
    }
}

/** Keeps the map's content below the app bar. */
class GlobalLayoutListener(
    private val views: UimActivityMainBinding, private val activity: MainActivity, private val id: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        when (id) {
            // Runs on every layout pass, so the padding follows the app bar's bottom edge; a bar
            // that is INVISIBLE or GONE gives no top padding.
            2 -> views.bmap.setPadding(0, if (views.appbar.visibility == View.VISIBLE) views.appbar.bottom else 0, 0, 0)
        }
    }
}

class VisibilityCallback(private val id: Int, private val activity: MainActivity) : FloatingActionButton.OnVisibilityChangedListener() {
    override fun onHidden(fab: FloatingActionButton?) {
        // When the watched button finishes hiding, the PTT button is set GONE so it takes no
        // layout space; with no views, nothing happens.
        when (id) { 21 -> activity.views?.pttButton?.visibility = View.GONE }
    }
}

/** Reapplies the display mode once the resume is done, in case the link changed meanwhile. */
class PostedTask(private val id: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        when (id) { 10 -> activity.currentDisplayMode() }
    }
}

/** Waits for the radio to be ready, then lets the user pick the slot for the shared channel. */
class DelayedAction(
    private val dialog: AlertDialog, private val device: RadioDevice, private val activity: MainActivity,
    private val channel: ChannelShare, private val id: Int
) : Runnable {
    override fun run() {
        when (id) {
            // Reposts itself on the toolbar every second until the radio has no pending reads and
            // a connected link, then swaps the waiting dialog for the slot picker. A dismissed
            // dialog or a missing toolbar ends the loop.
            4 -> if (!dialog.isShowing) return
            else if (device.pendingReads.isEmpty() && device.link.isConnected()) {
                dialog.dismiss()
                activity.showChannelSavePicker(channel, device)
            } else activity.views?.toolbar?.postDelayed(this, 1000)
        }
    }
}

/** Writes the shared channel into the picked slot. */
class DialogChoiceListener(
    private val device: RadioDevice, private val channel: ChannelShare, private val id: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (id) {
            1 -> {
                // which is the picked list position, used directly as the slot index: in
                // IntentsTest the third row (position 2) lands in channels[2].
                device.writeChannel(which, RadioChannel(channel.name, channel.freq))
                dialog.dismiss()
            }
        }
    }
}

/** Stops the SOS. */
class DialogButtonListener(private val id: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which is ignored, so any button wired to id 0 stops SOS on whichever device is current
        // at click time.
        when (id) { 0 -> DeviceManager.getInstance().getCurrentDevice()?.sendCommand(DeviceCommand.SOS_STOP) }
    }
}

class DialogCancelListener : DialogInterface.OnCancelListener {
    /**
     * Cancelling the dialog acts exactly like pressing its stop button.
     */
    override fun onCancel(dialog: DialogInterface?) = DialogButtonListener(0).onClick(dialog, 0)
}

class LinkControlClickListener(
    private val fragment: com.dw.ht.uim.fragments.LinkControlFragment, private val id: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val settings = Config.settings
        when (id) {
            // Each id flips one simple-UI setting. After any click, even with an unknown id, the
            // settings are saved and both link views are refreshed.
            0 -> settings.simpleUIBind = !settings.simpleUIBind
            1 -> settings.simpleUIRouting = !settings.simpleUIRouting
        }
        Config.saveSettings()
        fragment.refreshLinkButtons()
        fragment.updateSimpleUiLinks()
    }
}

/** The speaker level, 0..100. */
class FragmentLevelSource(private val id: Int, private val fragment: Fragment) : LevelSource {
    override fun getLevel(): Int {
        // Gives 0 when the fragment has no context or there is no audio service.
        val am = fragment.context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager? ?: return 0
        return when (id) {
            // Integer division rounds down: volume 7 of max 15 gives 700 / 15 = 46.
            2 -> am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            else -> 0
        }
    }
}

/** Hands on to AlertDialog.Builder. */
class DialogBuilder(private val ctx: Context) {
    /**
     * Title, message, cancelable and the cancel listener wait here and reach the builder only in
     * create(), so they can still change after setup; buttons and items go to the builder at once.
     */
    class Params {
        var title: CharSequence? = null
        var message: CharSequence? = null
        var cancelable = true
        var onCancelListener: DialogInterface.OnCancelListener? = null
    }

    val params = Params()
    private val builder = AlertDialog.Builder(ctx)

    fun setMessage(id: Int) = apply { params.message = ctx.getString(id) }
    fun setPositiveButton(id: Int, l: DialogInterface.OnClickListener?) = apply { builder.setPositiveButton(id, l) }
    fun setNegativeButton(id: Int, l: DialogInterface.OnClickListener?) = apply { builder.setNegativeButton(id, l) }
    fun setSingleChoiceItems(items: Array<CharSequence>, checked: Int, l: DialogInterface.OnClickListener) =
        apply { builder.setSingleChoiceItems(items, checked, l) }

    /**
     * Each call builds a new dialog from the same builder, with the current params applied.
     */
    fun create(): AlertDialog = builder.setTitle(params.title).setMessage(params.message)
        .setCancelable(params.cancelable).setOnCancelListener(params.onCancelListener).create()

    fun show() = create().also { it.show() }
}

/** A popup of text lines; style 2 is what is received, 3 what is sent. */
class InfoPopup(activity: Activity, style: Int) :
    PopupWindow(TextView(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    /**
     * The content view is the TextView given to the superclass constructor, so this cast always
     * holds.
     */
    val textView = contentView as TextView

    init {
        textView.setPadding(24, 16, 24, 16)
        textView.setTextColor(0xFFFFFFFF.toInt())
        // Any style other than 2 gets the second background.
        textView.setBackgroundColor(if (style == 2) 0xE02E7D32.toInt() else 0xE01565C0.toInt())
    }
}

/** Bars lit up to the source's level, each lit bar in the colour of the highest stop at or below its level. */
class LevelDrawable : Drawable() {
    var mode = 0
    val paint = Paint()
    /**
     * Number of bars across the bounds; also the divisor that maps levels to bars.
     */
    var levelCount = 10
    private var max = 100
    private var stops = IntArray(0)
    /**
     * Parallel to stops: colors[i] belongs to stops[i]. barColor takes the last index whose stop
     * is reached, so stops must be in ascending order.
     */
    private var colors = IntArray(0)
    private var source: LevelSource? = null

    fun setMax(max: Int) { this.max = max }
    fun setColorStops(levels: IntArray, colors: IntArray) { stops = levels; this.colors = colors }
    fun setLevelSource(source: LevelSource?) { this.source = source; invalidateSelf() }

    /**
     * Scales in Long so level times levelCount can't overflow, rounding down: level 55 with max
     * 100 and 10 bars lights 5 bars. No source counts as level 0.
     */
    fun litBars() = ((source?.getLevel() ?: 0).toLong() * levelCount / max).toInt()

    fun barColor(bar: Int): Int {
        // Bar i stands for level i*max/levelCount; with max 100 and 10 bars, bar 3 is level 30, so
        // stops {0, 30, 70} give colors[1]. Below the first stop, the paint's own colour is used.
        val level = bar.toLong() * max / levelCount
        val stop = stops.indices.lastOrNull { stops[it] <= level } ?: return paint.color
        return colors[stop]
    }

    override fun draw(canvas: Canvas) {
        // Each slot is w wide and its bar fills 70% of it, leaving a gap. The paint colour is
        // saved and restored around the loop, so barColor's fallback always reads the base colour.
        val w = bounds.width().toFloat() / levelCount
        val color = paint.color
        for (i in 0 until litBars()) {
            paint.color = barColor(i)
            canvas.drawRect(bounds.left + i * w, bounds.top.toFloat(), bounds.left + (i + 0.7f) * w, bounds.bottom.toFloat(), paint)
        }
        paint.color = color
        // The source is polled: look again shortly while shown
        scheduleSelf({ invalidateSelf() }, android.os.SystemClock.uptimeMillis() + 200)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
