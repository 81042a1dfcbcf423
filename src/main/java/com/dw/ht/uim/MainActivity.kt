/*
 * Runs the app's main screen, where a map fragment sits under a container that shows one page
 * fragment for each display mode, with a PTT button, a right-hand talk panel, a device status area
 * and a toolbar titled from the current device. Mode requests go through resolveDisplayMode, which
 * switches between DeviceControl and DevScan depending on whether the radio's link is connected.
 * onDisplayModeChanged then applies the chosen mode with a fragment transaction and refreshes the
 * PTT button, panels, link control, system bars, menu and title. setCurrentDevice moves the
 * DeviceListener registration and passes device ids to child fragments. EventBus events, received
 * only between onStart and onStop, drive device selection, mode switches and the receive and send
 * popups. initViews runs only when the required permissions are held, either from onCreate or
 * later from onPermissionsGranted.
 */
package com.dw.ht.uim

import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentContainerView

import com.benshikj.ht.R
import com.benshikj.ii.ReceiveStatus
import com.dw.android.app.FragmentShowActivity
import com.dw.android.widget.SearchBar
import com.dw.ht.Main
import com.dw.ht.alarms.AlarmService
import com.dw.ht.fragments.BottomActionFragment
import com.dw.ht.fragments.DeviceFragment
import com.dw.ht.fragments.DeviceStatusFragment
import com.dw.ht.fragments.MMFragment
import com.dw.ht.settings.DeviceSettingsFragment
import com.dw.ht.uim.fragments.LinkControlFragment
import com.dw.widget.ActionButton
import com.dw.widget.BottomLayout
import com.dw.widget.InsetsLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams as AnchoredLayoutParams

import unnamed.AccountAvatar
import unnamed.ActivityClickListener
import unnamed.ActivityTracker
import unnamed.AddressUtils
import unnamed.AlarmDismissEvent
import unnamed.AnnouncementChecker
import unnamed.AppLog
import unnamed.AppUpdater
import unnamed.BaseActivity
import unnamed.BaseFragment
import unnamed.BottomActionCallback
import unnamed.BssEvent
import unnamed.BssPacket
import unnamed.CallRecord
import unnamed.ChannelCache
import unnamed.ChannelShare
import unnamed.Config
import unnamed.CreateTeamFragment
import unnamed.DelayedAction
import unnamed.Device
import unnamed.DeviceCommand
import unnamed.DeviceControlFragment
import unnamed.DeviceListener
import unnamed.DeviceManager
import unnamed.DeviceManagerEvent
import unnamed.DeviceMessage
import unnamed.DeviceSource
import unnamed.DeviceUpdateEvent
import unnamed.DialogBuilder
import unnamed.DialogButtonListener
import unnamed.DialogCancelListener
import unnamed.DialogChoiceListener
import unnamed.DisplayMode
import unnamed.ExceptionHelper
import unnamed.FragmentTransactionRecord
import unnamed.GlobalLayoutListener
import unnamed.HandMic
import unnamed.HandMicSettingsFragment
import unnamed.IIChannelDevice
import unnamed.IIChannelListFragment
import unnamed.IIService
import unnamed.InfoPopup
import unnamed.InsetsControllerApi20
import unnamed.InsetsControllerApi23
import unnamed.InsetsControllerApi26
import unnamed.InsetsControllerApi30
import unnamed.InsetsControllerApi35
import unnamed.InsetsControllerImpl
import unnamed.InstanceCounter
import unnamed.JoinChannelFragment
import unnamed.JoinTeamFragment
import unnamed.KeyboardController
import unnamed.KmlImporter
import unnamed.KmlUtils
import unnamed.LinkEvent
import unnamed.LinkState
import unnamed.LocationMessage
import unnamed.MainMapFragment
import unnamed.MapFocusEvent
import unnamed.MapItem
import unnamed.MapLayer
import unnamed.ModelNames
import unnamed.NavigationItemListener
import unnamed.PageFragment
import unnamed.PathUtils
import unnamed.PermissionUtils
import unnamed.PostedTask
import unnamed.PttTouchListener
import unnamed.RadioDevice
import unnamed.ReceiveStatusFormatter
import unnamed.SatelliteManagerFragment
import unnamed.SatelliteSupport
import unnamed.SelectDeviceEvent
import unnamed.SendEvent
import unnamed.Services
import unnamed.Session
import unnamed.SettingsFragment
import unnamed.SignalGeneratorFragment
import unnamed.StartupTasks
import unnamed.TalkPanel
import unnamed.TaskExecutor
import unnamed.TransactionOp
import unnamed.UimActivityMainBinding
import unnamed.UimDeviceScanFragment
import unnamed.ViewLookup
import unnamed.VirtualDevice
import unnamed.VisibilityCallback
import unnamed.WindowSetup

/**
 * Acts as the listener for bottom actions and for the current device's callbacks, and subscribes
 * to EventBus while it is started.
 */
class MainActivity : BaseActivity(), BottomActionCallback, DeviceListener {

    /**
     * Each construction increments the shared counter, so this id tells instances apart in the
     * finalize and onDestroy log lines.
     */
    val instanceId: Int = ++InstanceCounter.count

    val deviceManager: DeviceManager = DeviceManager.getInstance()

    /**
     * Holds the streams currently being received, keyed by ReceiveStatus.id. An entry exists only
     * while its status reports rxing, and the map is emptied on every resume.
     */
    val receivingStatuses = HashMap<Long, ReceiveStatus>()

    /**
     * TalkPanel.Null means no talk panel is shown. Changes go through setTalkMode, which also
     * chooses the MMFragment page.
     */
    var talkMode = TalkPanel.Null
        private set

    /**
     * Holds one page fragment per mode, created when the activity is constructed and reused on
     * every switch. A mode with no entry, such as Map, has no page, so onDisplayModeChanged hides
     * the container. The II list gets arguments with select_mode and show_control turned off.
     */
    val fragmentsByMode = mapOf(
        DisplayMode.DevScan to UimDeviceScanFragment(),
        DisplayMode.DeviceControl to DeviceControlFragment(),
        DisplayMode.II to IIChannelListFragment().apply {
            setArguments(Bundle().apply {
                putBoolean("select_mode", false)
                putBoolean("show_control", false)
            })
        },
        DisplayMode.Settings to SettingsFragment()
    )

    /**
     * The requested mode. It can be set unresolved from saved state, so readers go through
     * currentDisplayMode, which resolves it first.
     */
    var displayMode = DisplayMode.DevScan
        private set

    /**
     * Taken from the fragment manager in initViews, or created on demand in setTalkMode.
     */
    var mmFragment: MMFragment? = null
    var bottomActionFragment: BottomActionFragment? = null
    /**
     * Stays null until initViews runs, and initViews and onDisplayModeChanged both use a non-null
     * value as the sign that setup has happened.
     */
    var mapFragment: MainMapFragment? = null

    /**
     * Both popups are created the first time they are needed and then reused.
     */
    var receivePopup: InfoPopup? = null
    var sendingPopup: InfoPopup? = null
    /**
     * Stores an intent that arrived before the activity was started, so that onStart can handle
     * it.
     */
    var pendingIntent: Intent? = null
    /**
     * Null before initViews succeeds and again after onDestroy, so callers outside initViews check
     * it for null.
     */
    var views: UimActivityMainBinding? = null
    /**
     * Keeps onCreate's bundle while permissions are missing, so onPermissionsGranted can pass it
     * to initViews.
     */
    var savedState: Bundle? = null
    /**
     * The last mode that onDisplayModeChanged applied. Comparing it with displayMode stops the
     * same mode from being applied twice.
     */
    var appliedDisplayMode: DisplayMode? = null
    /**
     * The page fragment last shown in the container, or null when the applied mode has no page.
     */
    var currentFragment: PageFragment? = null
    var currentDevice: Device? = null
        private set
    /**
     * Keeps the last subtitle text so that onDisplayModeChanged can apply it again.
     */
    var subtitle: CharSequence? = null
        private set

    /**
     * Inflates the search bar from its stub only when search is first needed, and returns null if
     * no stub with that id is found. The back button gets its own click listener.
     */
    override fun createSearchBar(): SearchBar? {
        val viewStub = findViewById<ViewStub>(R.id.search_bar) ?: return null
        val bar = viewStub.inflate() as SearchBar
        bar.setBackOnClickListener(ActivityClickListener(this, 1))
        return bar
    }

    /**
     * A change on the current device can affect both its name and which menu items apply.
     */
    override fun onDeviceChanged(device: DeviceSource?) {
        updateTitle()
        invalidateOptionsMenu()
    }

    /**
     * The search bar is not kept open all the time, so the base class can leave search mode.
     */
    override fun isSearchPersistent(): Boolean = false

    /**
     * Search mode changes the PTT button, title and link-control visibility, because each of them
     * checks isSearchMode. The mode is therefore applied again after leaving search.
     */
    override fun exitSearchMode() {
        super.exitSearchMode()
        onDisplayModeChanged(currentDisplayMode())
    }

    /**
     * Applies the mode again after entering search so that the same search-dependent views update.
     */
    override fun enterSearchMode() {
        super.enterSearchMode()
        onDisplayModeChanged(currentDisplayMode())
    }

    /**
     * Forces DeviceControl or DevScan to match the radio's link state. For example, asking for
     * DevScan while the radio is connected gives DeviceControl, and asking for DeviceControl with
     * no radio or a dropped link gives DevScan. Other modes pass through unchanged.
     */
    fun resolveDisplayMode(mode: DisplayMode): DisplayMode = when (mode) {
        DisplayMode.DeviceControl -> {
            val device = deviceManager.getRadio()
            if (device?.link?.isConnected() == true) mode else DisplayMode.DevScan
        }
        DisplayMode.DevScan -> {
            val device = deviceManager.getRadio()
            if (device?.link?.isConnected() == true) DisplayMode.DeviceControl else mode
        }
        else -> mode
    }

    /**
     * Before the base class handles the action, sending an APRS or BSS message moves to the map
     * and opens the talk list panel.
     */
    override fun onFragmentAction(fragment: BaseFragment?, id: Int, arg1: Int, arg2: Int, o: Any?): Boolean {
        when (id) {
            R.id.send_aprs_message, R.id.send_bss_message -> {
                setDisplayMode(DisplayMode.Map)
                setTalkMode(TalkPanel.TalkList)
            }
        }
        return super.onFragmentAction(fragment, id, arg1, arg2, o)
    }

    /**
     * Resolves the stored mode, saves the result, and applies it if it differs from what is shown,
     * so even a read can switch pages. Helpers that onDisplayModeChanged calls also come back
     * here. Because appliedDisplayMode is set before they run, they do not apply the mode again.
     */
    fun currentDisplayMode(): DisplayMode {
        val mode = resolveDisplayMode(displayMode)
        displayMode = mode

        if (appliedDisplayMode != mode) {
            onDisplayModeChanged(mode)
        }
        return displayMode
    }

    /**
     * Only the title changes here. Switching modes on connect or disconnect is handled in
     * onConnectionChanged.
     */
    override fun onLinkStateChanged(device: DeviceSource?, newState: LinkState, oldState: LinkState?) {
        updateTitle()
    }

    /**
     * Binds the layout, restores or creates fragments, wires up listeners, picks the first device
     * and applies the mode. It runs once per instance, and a non-null mapFragment makes later
     * calls do nothing.
     */
    fun initViews(savedInstanceState: Bundle?) {
        if (mapFragment != null)
            return   // Don't initialize again

        AppLog.debug("UIMActivity", "init")

        if (null != savedInstanceState) {
            // Uses -1 as the default when the bundle has no saved mode, so a missing entry keeps
            // the default DevScan.
            val displayMode = savedInstanceState.getInt("displayMode", -1)
            if (displayMode >= 0) this.displayMode = DisplayMode.fromId(displayMode)
        }

        // The saved bundle is only needed for this one call, so it is released here.
        this.savedState = null

        val settings = Config.settings
        // Turns on the run-at-startup setting and saves it, but only the first time it is found
        // off.
        if (!settings.runAtSystemStartup) {
            settings.runAtSystemStartup = true
            Config.saveSettings()
            AppLog.debug("UIMActivity", "runAtSystemStartup -> ${settings.runAtSystemStartup}")
        }

        // Bind the layout; missingId tracks the first required view that was not found
        val root = layoutInflater.inflate(R.layout.uim_activity_main, null, false)
        // missingId is set before each lookup, so if the run block stops early the error names the
        // first view that was missing. Some lookups only check that a view exists and do not keep
        // it in the binding.
        var missingId = R.id.account_icon
        val views = run {
            val accountIcon = ViewLookup.findChild(R.id.account_icon, root) as ImageView? ?: return@run null
            missingId = R.id.appbar
            val appbar = ViewLookup.findChild(R.id.appbar, root) as CardView? ?: return@run null
            missingId = R.id.barrier_right
            ViewLookup.findChild(R.id.barrier_right, root) as Barrier? ?: return@run null
            missingId = R.id.bmap
            val bmap = ViewLookup.findChild(R.id.bmap, root) as FrameLayout? ?: return@run null
            missingId = R.id.bottom_bar
            val bottomBar = ViewLookup.findChild(R.id.bottom_bar, root) as FragmentContainerView? ?: return@run null
            missingId = R.id.bottom_navigation
            val bottomNavigation =
                ViewLookup.findChild(R.id.bottom_navigation, root) as BottomNavigationView? ?: return@run null
            missingId = R.id.bottom_sheet
            val bottomSheet = ViewLookup.findChild(R.id.bottom_sheet, root) as NestedScrollView? ?: return@run null
            missingId = R.id.cm
            ViewLookup.findChild(R.id.cm, root) as ConstraintLayout? ?: return@run null
            missingId = R.id.container
            val container = ViewLookup.findChild(R.id.container, root) as FrameLayout? ?: return@run null
            missingId = R.id.dev_status
            val devStatus = ViewLookup.findChild(R.id.dev_status, root) as FragmentContainerView? ?: return@run null
            val rootLayout = root as CoordinatorLayout
            missingId = R.id.guide_l
            ViewLookup.findChild(R.id.guide_l, root) as Guideline? ?: return@run null
            missingId = R.id.guide_r
            ViewLookup.findChild(R.id.guide_r, root) as Guideline? ?: return@run null
            missingId = R.id.inset_bottom
            ViewLookup.findChild(R.id.inset_bottom, root) as InsetsLayout? ?: return@run null
            missingId = R.id.inset_left
            ViewLookup.findChild(R.id.inset_left, root) as InsetsLayout? ?: return@run null
            missingId = R.id.inset_right
            ViewLookup.findChild(R.id.inset_right, root) as InsetsLayout? ?: return@run null
            missingId = R.id.inset_top
            ViewLookup.findChild(R.id.inset_top, root) as InsetsLayout? ?: return@run null
            missingId = R.id.map_override
            val mapOverride = ViewLookup.findChild(R.id.map_override, root) as Group? ?: return@run null
            missingId = R.id.map_tools_fragment
            ViewLookup.findChild(R.id.map_tools_fragment, root) as FragmentContainerView? ?: return@run null
            missingId = R.id.pttButton
            val pttButton = ViewLookup.findChild(R.id.pttButton, root) as FloatingActionButton? ?: return@run null
            missingId = R.id.pttButton_help
            ViewLookup.findChild(R.id.pttButton_help, root) as BottomLayout? ?: return@run null
            missingId = R.id.right_container
            val rightContainer = ViewLookup.findChild(R.id.right_container, root) as FrameLayout? ?: return@run null
            missingId = R.id.search_bar
            ViewLookup.findChild(R.id.search_bar, root) as ViewStub? ?: return@run null
            missingId = R.id.send_my_loc
            val sendMyLoc = ViewLookup.findChild(R.id.send_my_loc, root) as MaterialButton? ?: return@run null
            missingId = R.id.sos
            val sos = ViewLookup.findChild(R.id.sos, root) as Button? ?: return@run null
            missingId = R.id.sub_title
            val subTitle = ViewLookup.findChild(R.id.sub_title, root) as TextView? ?: return@run null
            missingId = R.id.title
            val titleView = ViewLookup.findChild(R.id.title, root) as TextView? ?: return@run null
            missingId = R.id.title_group
            ViewLookup.findChild(R.id.title_group, root) as Group? ?: return@run null
            missingId = R.id.toolbar
            val toolbar = ViewLookup.findChild(R.id.toolbar, root) as Toolbar? ?: return@run null
            missingId = R.id.view_contacts
            val viewContacts = ViewLookup.findChild(R.id.view_contacts, root) as ActionButton? ?: return@run null
            missingId = R.id.view_select
            ViewLookup.findChild(R.id.view_select, root) as LinearLayout? ?: return@run null
            missingId = R.id.view_talk_list
            val viewTalkList = ViewLookup.findChild(R.id.view_talk_list, root) as ActionButton? ?: return@run null
            UimActivityMainBinding(
                rootLayout, accountIcon, appbar, bmap, bottomBar, bottomNavigation, bottomSheet,
                container, devStatus, mapOverride, pttButton, rightContainer, sendMyLoc, sos,
                subTitle, titleView, toolbar, viewContacts, viewTalkList
            )
        }
        // A missing view stops initialization here, with an error that gives the view's full
        // resource name.
        if (views == null) {
            ExceptionHelper.throwNullPointer(
                "Missing required view with ID: " + root.resources.getResourceName(missingId))
            return
        }
        this.views = views
        setContentView(root)

        AppLog.debug("UIMActivity", "remove container fragments")

        // The fragments are collected first so that the fragment manager's list does not change
        // while it is being looped over.
        val containerFragments = ArrayList<BaseFragment>()
        for (f in supportFragmentManager.fragments) {
            if ((f as BaseFragment).containerId == R.id.container) {
                containerFragments.add(f)
            }
        }
        for (f in containerFragments) {
            // Each removal is run at once as its own transaction, before any page
            // fragment is added.
            val trans = FragmentTransactionRecord(supportFragmentManager)
            trans.remove(f)
            if (trans.addToBackStack) {
                ExceptionHelper.illegalState("This transaction is already being added to the back stack")
                return
            }
            trans.commitNow(true)
        }

        setSupportActionBar(views.toolbar)

        val fm = supportFragmentManager
        val dm = DeviceManager.getInstance()

        // Reuses an MMFragment restored by the fragment manager. If there are several, the last
        // one in the list is kept.
        for (f in fm.fragments) {
            if (f is MMFragment) {
                mmFragment = f
            }
        }

        // Reuses a map fragment restored in bmap and creates one only when none exists. The add
        // uses a plain commit, so the map may attach later, but prepare is called either way.
        mapFragment = fm.findFragmentById(R.id.bmap) as MainMapFragment?
        bottomActionFragment = fm.findFragmentById(R.id.bottom_bar) as BottomActionFragment
        if (mapFragment == null) {
            mapFragment = MainMapFragment.newInstance(false)
            val trans = FragmentTransactionRecord(fm)
            trans.doAddOp(R.id.bmap, mapFragment!!, null, 1)
            trans.commit()
        }
        mapFragment?.prepare()

        // Each click listener gets the activity and a separate integer code, and the PTT button
        // uses a touch listener so that pressing and releasing are both seen.
        views.appbar.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(views, this, 2))
        views.accountIcon.setOnClickListener(ActivityClickListener(this, 2))
        views.sendMyLoc.setOnClickListener(ActivityClickListener(this, 3))
        views.pttButton.setOnTouchListener(PttTouchListener(1))
        views.viewTalkList.setOnClickListener(ActivityClickListener(this, 4))
        views.viewContacts.setOnClickListener(ActivityClickListener(this, 5))
        views.bottomNavigation.setOnItemSelectedListener(NavigationItemListener(2, this))
        views.sos.setOnClickListener(ActivityClickListener(this, 0))

        // The companion flag lets other code ask for the SOS dialog to open when the screen is
        // first built.
        if (showSosOnCreate) {
            showSosDialog()
        }

        // Ids above 0xFFFFFFFFFFFF are not bound addresses
        val initialDeviceAddr = Config.getLastDeviceId()
        // Restores the last device unless it is the audio device. An id above the 48-bit range is
        // always accepted, and any other non-zero id is accepted only if its formatted address is
        // in the dev.bound set. For example, a last id of 0, or an address that is no longer
        // bound, goes to selectDevice(0) and leaves no current device.
        if (initialDeviceAddr != DeviceManager.AUDIO_ID
            && (initialDeviceAddr > 281474976710655L
                    || initialDeviceAddr != 0L && Config.getStringSet(MODE_PRIVATE, "dev.bound")
                .contains(AddressUtils.formatAddress(initialDeviceAddr)))
        ) {
            selectDevice(initialDeviceAddr)
        } else {
            selectDevice(0)
        }

        WindowSetup.apply(this)

        // If the activity is not yet started, handleIntent only saves the intent for onStart to
        // replay.
        handleIntent(intent)

        updateTitle()
        // Earlier mode changes returned early because views was still null, so the resolved mode
        // is applied here now that the layout exists.
        onDisplayModeChanged(currentDisplayMode())

        dm.setForeground(true)
        AppUpdater.check(this)

        AnnouncementChecker.show(this)
        this.views?.accountIcon?.setImageDrawable(AccountAvatar.getDrawable(this))
    }

    /**
     * Handles three kinds of intent: a call notification action, a KML file opened by MIME type,
     * and anything else. The last case may carry a channel share link and may also carry a map
     * item id.
     */
    fun handleIntent(intent: Intent?) {
        if (null == intent)
            return

        // Work is delayed until the activity is started. Clearing pendingIntent on the started
        // path means onStart does not handle the same intent twice.
        if (!isStarted) {
            pendingIntent = intent
            return
        } else {
            pendingIntent = null
        }

        if ("ACTION_HANDLE_CALL" == intent.action) {
            // The call record id comes from the UID extra and is 0 when absent.
            val id = intent.getLongExtra("android.intent.extra.UID", 0)

            val contact = CallRecord.query(contentResolver, id)

            // 清除Notification
            val title = intent.getStringExtra("android.intent.extra.TITLE")
            // Notifications are cancelled by tag and id, with the title as the tag and the call
            // and alarm icon resources as the ids. An empty title also clears the untagged ones.
            val nm = getSystemService("notification") as NotificationManager
            if (title != null && title.isEmpty()) {
                nm.cancel(null, R.drawable.ic_stat_call)
                nm.cancel(null, R.drawable.ic_stat_alarm)
            }

            nm.cancel(title, R.drawable.ic_stat_call)
            nm.cancel(title, R.drawable.ic_stat_alarm)

            // Only a call record that was found can dismiss its alarm.
            if (null != contact) {
                AlarmService.dispatch(this, AlarmDismissEvent(contact))
            }

            // Stops ringing on every device that is ringing, and makes the device the call came
            // from the active one.
            val dm = DeviceManager.getInstance()
            for (dev in dm.devices.values) {
                if (dev.isRinging()) {
                    dev.sendCommand(DeviceCommand.STOP_RINGING)
                }
                if (contact != null && dev.id == contact.deviceId) {
                    dm.activate(dev)
                }
            }
        } else if ("application/vnd.google-earth.kml+xml" == intent.type) {
            // Imports the file from the intent's data URI. A failed parse shows a toast and stops
            // there, before the mode changes.
            val mark = KmlImporter.getInstance().importUri(intent.data)
            if (null == mark) {
                Toast.makeText(this, getString(R.string.fileParsingFailed),
                    Toast.LENGTH_LONG).show()
                return
            }
            Toast.makeText(this,
                String.format(Locale.getDefault(), getString(R.string.shasBeenImported), mark.getName()),
                Toast.LENGTH_LONG).show()

            // Without a map fragment the import is kept but the screen stays where it is. With
            // one, the screen moves to the map, and it zooms only if the KML has bounds.
            val map = mapFragment ?: return
            setDisplayMode(DisplayMode.Map)

            val kml = mark.getKml() ?: return
            val bound = KmlUtils.getBounds(kml) ?: return
            map.zoomTo(bound, null)
        } else {
            val uri = intent.data
            // Share links are recognised by their path prefix. If cid parses but passcode does
            // not, for example cid=12&passcode=x, the cid stays 12 and the passcode stays 0. If
            // cid itself fails, it stays 0 and nothing else happens.
            if (null != uri && (PathUtils.startsWith(uri.path, "/iich")
                        || PathUtils.startsWith(uri.path, getString(R.string.ii_ch_share_path_prefix)))) {
                var cid = 0L
                var passcode = 0
                try {
                    cid = uri.getQueryParameter("cid")?.toLong() ?: 0L
                    passcode = uri.getQueryParameter("passcode")?.toInt() ?: 0
                } catch (_: NumberFormatException) {
                }

                if (0L < cid) {
                    // An unknown channel opens the join screen with the cid and passcode. A
                    // channel already in the cache is made active at once.
                    val channel = ChannelCache.get(cid)
                    if (channel == null) {
                        val args = Bundle().apply {
                            putLong("cid", cid)
                            putInt("passcode", passcode)
                        }
                        FragmentShowActivity.showWithArgs(this, "", JoinChannelFragment::class.java, args)
                    } else {
                        deviceManager.activate(deviceManager.getChannelDevice(cid))
                    }
                }
            }

            // A non-zero showItemInMap extra posts a map focus event, and this activity's own
            // subscriber switches to the map when that event arrives.
            val locId = intent.getLongExtra("showItemInMap", 0)
            if (0L != locId) {
                val loc = MapItem.find(locId)
                if (loc != null) {
                    EventBus.getDefault().post(MapFocusEvent(loc, true))
                }
            }
        }
    }

    /**
     * Search is closed first. Address 0 only clears the current device and leaves the manager's
     * active device alone. Any other address is made active, and if the II page is showing, the
     * screen moves to the map.
     */
    fun selectDevice(addr: Long) {
        exitSearchMode()
        if (addr == 0L) {
            setCurrentDevice(null)
            return
        }
        val dm = deviceManager
        val device = dm.getDevice(addr)
        dm.activate(device)

        setCurrentDevice(device)
        if (currentDisplayMode() == DisplayMode.II)
            setDisplayMode(DisplayMode.Map)
    }

    /**
     * Applies a resolved mode to the layout. It does nothing until both views and mapFragment
     * exist, and appliedDisplayMode is set before any helper can read the mode again.
     */
    fun onDisplayModeChanged(mode: DisplayMode) {
        val views = views ?: return
        val container = views.container
        if (mapFragment == null) return
        AppLog.debug("UIMActivity", "onDisplayModeChanged:$mode")
        appliedDisplayMode = mode
        var showMapOverride = false
        when (mode) {
            DisplayMode.DeviceControl -> {
                // DeviceControl makes the radio the active device, if there is one.
                deviceManager.getRadio()?.let {
                    deviceManager.activate(it)
                }
            }

            DisplayMode.Map -> {
                // The map mode shows bmap instead of the container. The map override group is
                // shown only when a map fragment exists and its controls are not hidden.
                container.visibility = View.GONE
                views.bmap.visibility = View.VISIBLE
                val map = mapFragment
                showMapOverride = map != null && !map.controlsHidden
                AppLog.debug("UIMActivity", "hide container")
            }

            else -> {}
        }

        // appliedDisplayMode is already set, so a navigation callback that asks for the same mode
        // through setDisplayMode does not apply it again.
        views.bottomNavigation.selectedItemId = mode.id
        views.appbar.visibility = if (mode.showAppBar) View.VISIBLE else View.GONE

        // Null for modes without a page, which leads to the container being hidden below.
        val fragment = fragmentsByMode[mode]

        if (null != fragment) {
            // A transaction runs only when the page changes. Every other added page is hidden if
            // its mode keeps its fragment and removed otherwise, and the target page is skipped.
            if (currentFragment != fragment) {
                val trans = FragmentTransactionRecord(supportFragmentManager)
                trans.reorderingAllowed = true
                val manager = trans.manager
                for (entry in fragmentsByMode.entries) {
                    if (entry.value == fragment || !entry.value.isAdded()) continue

                    if (entry.key.retainFragment) {
                        val f = entry.value
                        val attached = f.hostManager
                        // Hiding is only allowed for a fragment attached to this transaction's
                        // manager. The op with code 4 is the one the log records as a hide.
                        if (attached != null && attached !== manager) {
                            ExceptionHelper.throwIllegalState(f,
                                "Cannot hide Fragment attached to a different FragmentManager. Fragment ")
                            return
                        }
                        trans.addOp(TransactionOp(4, f))
                        AppLog.debug("UIMActivity", "hide ${entry.key}")
                        continue
                    }
                    trans.remove(entry.value)
                    AppLog.debug("UIMActivity", "remove ${entry.key}")
                }
                // A page that is not yet added is added to the container. A page that is already
                // added is shown with the op the log records as a show, after the same manager
                // check.
                if (!fragment.isAdded()) {
                    trans.doAddOp(R.id.container, fragment, null, 1)
                    AppLog.debug("UIMActivity", "add $mode")
                } else {
                    val attached = fragment.hostManager
                    if (attached != null && attached !== manager) {
                        ExceptionHelper.throwIllegalState(fragment,
                            "Cannot show Fragment attached to a different FragmentManager. Fragment ")
                        return
                    }
                    trans.addOp(TransactionOp(5, fragment))
                    AppLog.debug("UIMActivity", "show $mode")
                }
                if (trans.addToBackStack) {
                    ExceptionHelper.illegalState("This transaction is already being added to the back stack")
                    return
                }
                // Commits immediately, so the page is attached before the device id and scanning
                // calls below.
                trans.commitNow(false)

                container.visibility = View.VISIBLE
                AppLog.debug("UIMActivity", "show container")

                // Device pages are given the radio's id, or 0 when there is no radio. The scan
                // page has scanning turned off and back on, so a scan starts again each time the
                // page appears.
                if (fragment is DeviceFragment) {
                    val dev = deviceManager.getRadio()
                    val deviceAddress = dev?.id ?: 0L
                    fragment.setDeviceId(deviceAddress)
                }
                if (fragment is UimDeviceScanFragment) {
                    fragment.setScanning(false)
                    fragment.setScanning(true)
                }
            }
        } else {
            container.visibility = View.GONE
            AppLog.debug("UIMActivity", "hide container")
        }
        // Set even when the value is null, so returning to a page mode after the map runs a new
        // transaction.
        currentFragment = fragment

        if (showMapOverride) {
            views.mapOverride.visibility = View.VISIBLE
        } else {
            views.mapOverride.visibility = View.GONE
        }

        // These refreshes read currentDisplayMode, which now equals the applied mode, so none of
        // them applies the mode again.
        updatePttButton()
        updateMapVisibility()
        setSubtitle(subtitle)
        updateLinkControl()
        updateSystemBars()
        invalidateOptionsMenu()
        updateTitle()
    }

    /**
     * 保存II通道对应的通道信息到设备
     */
    fun saveChannelsToDevice(iiChannel: ChannelShare) {
        // Uses the current device if it is a radio, and otherwise the default radio. If neither is
        // a radio, nothing happens. A connected radio with no pending reads shows the channel
        // picker at once. Otherwise a cancellable connecting dialog is shown, and a delayed action
        // is posted one second later with the dialog, device and channel.
        val dm = DeviceManager.getInstance()
        var device = dm.getCurrentDevice()
        if (device !is RadioDevice) {
            device = dm.getDefaultRadio()
        }
        if (device is RadioDevice) {
            device.refresh(false)
            if (device.pendingReads.isEmpty() && device.link.isConnected()) {
                showChannelSavePicker(iiChannel, device)
                return
            }

            val builder = DialogBuilder(this)
            builder.params.title = getString(R.string.saveToDevice, device.getName())
            builder.setMessage(R.string.connecting)
            builder.setNegativeButton(android.R.string.cancel, null)
            val dialog = builder.create()
            dialog.show()

            views?.toolbar?.postDelayed(
                DelayedAction(dialog, device, this, iiChannel, 4), 1000
            )
        }
    }

    fun showChannelSavePicker(iiChannel: ChannelShare, device: RadioDevice) {
        // copyOf cuts the channel array to the configured count or pads it with nulls, so there is
        // one row per channel slot. A null slot shows the empty label, and a blank name shows the
        // formatted frequency. Row index 0 appears as channel 1 and is selected at the start.
        val channels = device.channels.copyOf(device.config.channelCount())
        val titles = Array<CharSequence>(channels.size) { "" }

        val empty = getString(R.string.empty)

        for (i in channels.indices) {
            val channel = channels[i]
            val name: String? = if (null == channel) {
                empty
            } else {
                val channelName = channel.getName()
                if (TextUtils.isEmpty(channelName)) channel.formatFrequency(device.getFreqMode()) else channelName
            }
            titles[i] = getString(R.string.channel_and_freq, i + 1, name)
        }

        val builder = DialogBuilder(this)
        builder.params.title = getString(R.string.saveToDevice, device.getName())
        builder.setSingleChoiceItems(titles, 0, DialogChoiceListener(device, iiChannel, 1))
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.show()
    }

    /**
     * Resolves the request before comparing, so asking for DevScan while the radio is connected
     * can end up showing DeviceControl.
     */
    fun setDisplayMode(mode: DisplayMode) {
        displayMode = resolveDisplayMode(mode)
        if (appliedDisplayMode != displayMode) {
            onDisplayModeChanged(displayMode)
        }
    }

    /**
     * Does nothing when the device is unchanged. Otherwise the listener moves from the old device
     * to the new one. The bottom bar and MM fragment get the current device's id, while the device
     * status fragment gets the radio's id. Both ids are 0 when absent. The new device is refreshed
     * last, after the views that show it have been updated.
     */
    fun setCurrentDevice(device: Device?) {
        val lastOne = currentDevice

        if (device != lastOne) {
            lastOne?.removeListener(this)
            device?.addListener(this)

            currentDevice = device

            val addr = device?.id ?: 0L

            val radioAddr = deviceManager.getRadio()?.id ?: 0L

            bottomActionFragment?.setDeviceId(addr)

            mmFragment?.setDeviceId(addr)

            val f =
                supportFragmentManager.findFragmentById(R.id.dev_status)

            if (f is DeviceStatusFragment) {
                f.setDeviceId(radioAddr)
            }

            updatePttButton()
            invalidateOptionsMenu()
            updateLinkControl()
            updateTitle()
            device?.refresh(true)
        }
    }

    /**
     * Does nothing when the panel is unchanged. TalkPanel.Null does not remove the MM fragment. It
     * only lets updateMapVisibility hide the right-hand container.
     */
    fun setTalkMode(mode: TalkPanel) {
        if (mode == talkMode) return
        talkMode = mode

        if (mode != TalkPanel.Null) {
            // The MM fragment is created on demand in the right container without its own map. The
            // plain commit can leave its binding null for now, so currentPage is also stored for
            // the fragment to use later.
            if (null == mmFragment) {
                val addr = currentDevice?.id ?: 0L
                val mmf = MMFragment()
                mmf.setArguments(DeviceFragment.createArguments(addr).apply {
                    putBoolean("not_show_map", true)
                })
                mmf.setDeviceId(currentDevice?.id ?: 0L)
                mmFragment = mmf

                val trans = FragmentTransactionRecord(supportFragmentManager)
                trans.doAddOp(R.id.right_container, mmf, null, 1)
                trans.commit()
            }
            val mmf = mmFragment
            if (mmf != null) {
                val page = talkMode.page
                val binding = mmf.binding
                if (binding != null) {
                    binding.viewPager.setCurrentItem(page, false)
                }
                mmf.currentPage = page
            }
        }
        updateMapVisibility()
    }

    /**
     * A link coming up or going down can make DevScan or DeviceControl the valid mode, so the mode
     * is resolved again.
     */
    override fun onConnectionChanged(device: DeviceSource?) {
        setDisplayMode(resolveDisplayMode(currentDisplayMode()))
        updateTitle()
    }

    /**
     * The audio action selects the audio device and consumes the event. Any other id leaves search
     * mode and returns false so the caller handles it.
     */
    override fun onBottomAction(id: Int): Boolean {
        if (id == R.id.audio) {
            selectDevice(DeviceManager.AUDIO_ID)
            return true
        }
        exitSearchMode()
        return false
    }

    /**
     * Only II channel devices have a speak level. Nothing happens if the II service or its channel
     * manager is unavailable.
     */
    fun setSpeakLevel(level: Int) {
        val dev = deviceManager.getCurrentDevice()

        if (dev is IIChannelDevice) {
            IIService.ii?.channelManager?.setSpeakLevel(dev.channelId, level, null)
        }
    }

    /**
     * Blank or null text hides the subtitle view, but updateTitle later sets the visibility again
     * after calling this.
     */
    fun setSubtitle(text: CharSequence?) {
        subtitle = text
        views?.subTitle?.text = text
        views?.subTitle?.visibility = if (!text.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Opens the fragment only when there is a current device, and passes that device's id.
     */
    fun showDeviceFragment(c: Class<*>) {
        val dev = deviceManager.getCurrentDevice() ?: return
        DeviceFragment.showForDevice(this, null, c, dev.id)
    }

    /**
     * Builds a dialog that cannot be cancelled, so it closes only through its stop button.
     */
    fun showSosDialog() {
        val builder = DialogBuilder(this)
        val params = builder.params
        params.message = "正在发送SOS消息"
        params.cancelable = false
        params.onCancelListener = DialogCancelListener()
        builder.setPositiveButton(R.string.stop, DialogButtonListener(0))
        builder.show()
    }

    override fun onDeviceMessage(device: DeviceSource?, message: DeviceMessage?) {}

    /**
     * The device status fragment is collapsed only when a radio exists, the map is showing and
     * search is off. Any other combination expands it, and layout is refreshed only when that
     * state changes. A link control fragment in the same slot is hidden instead outside the map or
     * during search.
     */
    fun updateLinkControl() {
        val df = supportFragmentManager.findFragmentById(R.id.dev_status)
        if (df is DeviceStatusFragment) {
            val visible =
                !(deviceManager.getRadio() != null && currentDisplayMode() == DisplayMode.Map && !isSearchMode())
            if (df.expanded != visible) {
                df.expanded = visible
                df.refreshLayout()
            }
        }

        val pf = supportFragmentManager.findFragmentById(R.id.dev_status)
        if (pf is LinkControlFragment) {
            views?.devStatus?.visibility =
                if (currentDisplayMode() != DisplayMode.Map || isSearchMode()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shows the button only when the mode allows PTT, the current device can transmit, and search
     * is off. In every other case it is hidden.
     */
    fun updatePttButton() {
        if (currentDisplayMode().showPtt) {
            val dev: Device? = deviceManager.getCurrentDevice()
            if (null != dev && dev.canTransmit() && !isSearchMode()) {
                views?.pttButton?.show()
                AppLog.debug("UIMActivity", "show ptt")
                return
            }
        }
        // Visibility is set to GONE before the animated hide runs, and the callback is given the
        // activity for when the hide ends.
        views?.pttButton?.visibility = View.GONE
        views?.pttButton?.hide(VisibilityCallback(21, this))
        AppLog.debug("UIMActivity", "hide ptt")
    }

    fun finalize() {
        println("UIMActivity:释放:finalize:$instanceId")
    }

    override fun onSettingsChanged(device: DeviceSource?) {}

    override fun onNameChanged(device: DeviceSource?) {
        updateTitle()
    }

    /**
     * The talk panel and bottom bar appear together, only when a panel is chosen and the map is
     * showing.
     */
    fun updateMapVisibility() {
        val views = views ?: return
        val visibility =
            if (talkMode != TalkPanel.Null && currentDisplayMode() == DisplayMode.Map) View.VISIBLE else View.GONE
        views.rightContainer.visibility = visibility
        views.bottomBar.visibility = visibility
    }

    /**
     * Shows one line per receiving stream, made of the channel's display name and the status
     * description joined by " | ", with empty parts left out. For example, a known channel with an
     * empty description gives just the channel name. With no streams left, the popup is dismissed.
     */
    fun updateReceivingPopup() {
        if (receivingStatuses.isEmpty()) {
            receivePopup?.dismiss()
        } else {
            var pop = receivePopup
            if (null == pop) {
                pop = InfoPopup(this, 2)
                receivePopup = pop
            }
            val list = ArrayList<String>()
            val parts = ArrayList<String>()
            for (status in receivingStatuses.values) {
                parts.clear()
                val ch = ChannelCache.get(status.channelID)
                if (null != ch)
                    parts.add(ch.getDisplayName())

                val contact = ReceiveStatusFormatter.describe(status)
                if (0 < contact.length)
                    parts.add(contact)

                list.add(TextUtils.join(" | ", parts))
            }
            pop.textView.text = TextUtils.join("\n", list)
            // The popup is centred over the toolbar and shown again with each update.
            receivePopup?.showAtLocation(views?.toolbar, Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Chooses the insets controller for the running API level, from 35 down to the base one.
     */
    fun updateSystemBars() {
        val keyboard = KeyboardController(window.decorView)
        val controller: InsetsControllerImpl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsControllerApi35(window, keyboard)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            InsetsControllerApi30(window, keyboard)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            InsetsControllerApi26(window, keyboard)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            InsetsControllerApi23(window, keyboard)
        } else {
            InsetsControllerApi20(window, keyboard)
        }

        // Outside the map the bars always use the light appearance. Inside it, the map layer
        // decides.
        if (currentDisplayMode() == DisplayMode.Map) {
            // Map layers with ordinal 1, 3 or 5 turn the light bar appearance off
            val ordinal = Config.mapLayer.ordinal
            if (ordinal != 1 && ordinal != 3 && ordinal != 5) {
                controller.setLightStatusBars(true)
                controller.setLightNavigationBars(true)
                return
            }
            controller.setLightStatusBars(false)
            controller.setLightNavigationBars(false)
            return
        }
        controller.setLightStatusBars(true)
        controller.setLightNavigationBars(true)
    }

    /**
     * Clears the activity's own title and puts the device name in the custom title view. If there
     * is no device, the name and subtitle are null.
     */
    fun updateTitle() {
        title = ""
        val dev = currentDevice

        views?.title?.text = dev?.getName()

        setSubtitle(dev?.getSubtitle())

        // This runs after setSubtitle, so search mode hides the subtitle even when it has text.
        val visible = if (isSearchMode()) View.GONE else View.VISIBLE

        views?.title?.visibility = visible
        views?.subTitle?.visibility = visible
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request 1 returns a channel share URI. It is saved to a device only on RESULT_OK, and
        // other request codes go to the base class.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) return

            saveChannelsToDevice(ChannelShare.fromUri(intent!!.data))
            return
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Applies the app's configuration and then restarts the activity with the same intent instead
     * of adjusting the current layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Config.applyConfiguration(this)
        finish()
        startActivity(getIntent())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate sets up the window.
        delegate.requestWindowFeature(AppCompatDelegate.FEATURE_ACTION_MODE_OVERLAY)
        getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)

        // A weak reference lets the tracker reach the activity without keeping it alive.
        ActivityTracker.instance.activityRef = WeakReference(this)

        super.onCreate(savedInstanceState)

        // The layout is built only when the required permissions are held. Otherwise the bundle is
        // kept and onPermissionsGranted builds it later.
        if (hasPermissions(Main.REQUIRED_PERMISSIONS)) {
            initViews(savedInstanceState)
            return
        }

        savedState = savedInstanceState
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Both menu resources are added into the same menu. The satellite manager item is shown
        // only where satellite support is available.
        menuInflater.inflate(R.menu.session_om, menu)
        menuInflater.inflate(R.menu.main, menu)

        val satellite = menu.findItem(R.id.satelliteManager)
        satellite?.setVisible(SatelliteSupport.available)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the current device removes this activity as its listener. Views is cleared so
        // callbacks that arrive later do nothing.
        setCurrentDevice(null)
        views = null
        AppLog.debug("UIMActivity", "UIMActivity:释放:onDestroy:$instanceId")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // PTT key and F6 press the PTT
        if (keyCode == Config.pttKeyCode || keyCode == KeyEvent.KEYCODE_F6) {
            // The key is consumed, so the base class never sees the PTT key or F6.
            Session.setPttPressed(true)

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // PTT key and F6 release the PTT
        if (keyCode == Config.pttKeyCode || keyCode == KeyEvent.KEYCODE_F6) {
            Session.setPttPressed(false)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Status 0 shows a sending popup with the target's name. Any other status dismisses the popup
     * if it exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(event: SendEvent) {
        if (event.status == 0) {
            var sp = sendingPopup

            if (null == sp) {
                sp = InfoPopup(this, 3)
                sendingPopup = sp
            }

            sp.textView.text = event.task.target.name + "\n" + getString(R.string.sending)

            sp.showAtLocation(views?.toolbar, Gravity.CENTER, 0, 0)
        } else {
            if (null != sendingPopup)
                sendingPopup!!.dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(event: SelectDeviceEvent) {
        selectDevice(event.deviceId)
    }

    /**
     * Only DEVICE_CHANGED is handled here, by syncing to the manager's current device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(action: DeviceManagerEvent) {
        when (action) {
            DeviceManagerEvent.DEVICE_CHANGED -> setCurrentDevice(deviceManager.getCurrentDevice())
            else -> {}
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(status: LinkEvent) {
        if (status == LinkEvent.LinkStatusChanged) {
            invalidateOptionsMenu()
        }
    }

    /**
     * An rxing status adds or replaces the entry for its id, and any other status removes that
     * entry, before the popup is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(s: ReceiveStatus) {
        if (s.rxing)
            receivingStatuses[s.id] = s
        else
            receivingStatuses.remove(s.id)
        updateReceivingPopup()
    }

    /**
     * Updates to devices other than the current one are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(ev: DeviceUpdateEvent) {
        if (ev.device == deviceManager.getCurrentDevice()) {
            invalidateOptionsMenu()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(mode: DisplayMode) {
        setDisplayMode(mode)
    }

    /**
     * Only switches to the map. Handling the focus event itself is left to other subscribers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(focus: MapFocusEvent) {
        setDisplayMode(DisplayMode.Map)
    }

    /**
     * onResume also calls this directly with the stored layer, so the bars match the map on every
     * resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(layer: MapLayer) {
        updateSystemBars()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(message: LocationMessage?) {
        // Asks for fine location only when the message requests it and the permission is not yet
        // granted.
        if (message == LocationMessage.message_need_loc_permission
            && !hasPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"))
        ) {
            requestPermissionsWithRationale(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 0, null, false,
                getString(R.string.locationPermissionDescription))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(code: BssEvent?) {
        // A change in the BSS channel or login state can change the device subtitle.
        when (code) {
            BssEvent.BSS_CHANNEL_ID_CHANGED,
            BssEvent.BSS_LOGIN_STATUS_CHANGED -> {
                updateTitle()
            }

            else -> {}
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Handled items that break out of the when reach the menu refresh and return true. Items with
     * early returns or the else branch skip that refresh.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        val dev = deviceManager.getCurrentDevice()
        when (itemId) {
            R.id.connect_audio -> dev?.connectAudio(true)
            R.id.create_a_team -> {
                showDeviceFragment(CreateTeamFragment::class.java)
                return true
            }

            R.id.dev_settings -> {
                if (null != dev) {
                    DeviceFragment.showForDevice(this,
                        getString(R.string.dev_settings),
                        DeviceSettingsFragment::class.java, dev.id)
                }
            }

            R.id.disconnect_audio -> dev?.disconnectAudio(true)
            R.id.everyone -> setSpeakLevel(0)
            R.id.exit -> {
                // Finishes this activity before asking the app to exit.
                finish()
                Main.exit()
            }

            R.id.hm_settings -> {
                val handMic = HandMic.getActive()
                if (null != handMic) {
                    DeviceFragment.showForDevice(this,
                        "",
                        HandMicSettingsFragment::class.java, handMic.getDeviceId())
                }
            }

            R.id.join_a_team -> {
                showDeviceFragment(JoinTeamFragment::class.java)
                return true
            }

            R.id.manager -> setSpeakLevel(1)
            R.id.nearby_people -> {
                if (dev != null) {
                    val identity = dev.getIdentity()
                    // Sends a packet with the device's callsign and SSID and no payload. Its
                    // sequence comes from a shared counter cut down to a Short, so 32768 becomes
                    // -32768.
                    dev.sendPacket(
                        BssPacket().apply {
                            callsign = identity.getCallsign()
                            ssid = identity.ssid
                            type = 3
                            payload = null
                            sequence = BssPacket.SEQUENCE.incrementAndGet().toShort()
                        }
                    )
                }
            }

            R.id.owner -> setSpeakLevel(2)
            R.id.satelliteManager -> FragmentShowActivity.show(this, null, SatelliteManagerFragment::class.java)
            // On the map, search goes to the MM fragment when the talk panel is showing and the
            // fragment exists, and otherwise to the map. Other modes only refresh the menu.
            R.id.search -> {
                when (currentDisplayMode()) {
                    DisplayMode.Map -> {
                        if (views?.rightContainer?.visibility == View.VISIBLE) {
                            val mmf = mmFragment
                            if (null != mmf) {
                                mmf.startSearch()
                                invalidateOptionsMenu()
                                return true
                            }
                        }

                        mapFragment?.startSearch()
                        invalidateOptionsMenu()
                        return true
                    }

                    else -> {
                        invalidateOptionsMenu()
                        return true
                    }
                }
            }

            R.id.settings -> FragmentShowActivity.show(this,
                getString(R.string.settings), SettingsFragment::class.java)

            R.id.signal_gen -> showDeviceFragment(SignalGeneratorFragment::class.java)
            R.id.start_monitor -> {
                dev?.setMonitor(true)
                dev?.connectAudio(true)
            }

            R.id.stop_monitor -> dev?.setMonitor(false)
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        invalidateOptionsMenu()
        return true
    }

    /**
     * Rebuilds item visibility for the current device and hand mic each time the menu is prepared.
     * Later steps can hide items that earlier steps showed.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.signal_gen).isVisible = false

        val dev = deviceManager.getCurrentDevice()

        val devSettings = menu.findItem(R.id.dev_settings)

        val hmSettings = menu.findItem(R.id.hm_settings)
        val hm = HandMic.getActive()

        // The hand mic settings item is shown only while a hand mic is active, and its title
        // includes the mic's model name.
        if (null != hm) {
            hmSettings.isVisible = true
            hmSettings.title = ModelNames.getName(hm.type) + " - " + getString(R.string.settings)
        } else {
            hmSettings.isVisible = false
        }

        // With no current device, the audio, speak level and device settings items and the whole
        // dev group are hidden.
        if (null == dev) {
            menu.findItem(R.id.disconnect_audio).isVisible = false
            menu.findItem(R.id.connect_audio).isVisible = false
            menu.findItem(R.id.speak_level).isVisible = false
            devSettings?.isVisible = false
            menu.setGroupVisible(R.id.dev, false)
        } else {
            // Audio counts as active when the audio state is 3 or an audio link is up. For
            // example, monitoring enabled with no audio link still shows start_monitor.
            val isTalking = dev.audioState == 3 || dev.isAudioLinked()
            val monitoring = dev.monitorEnabled && isTalking
            menu.findItem(R.id.start_monitor).isVisible = !monitoring
            menu.findItem(R.id.stop_monitor).isVisible = monitoring
            // Devices without feature 17 get neither audio item. Otherwise the item that matches
            // the current audio state is offered.
            if (!dev.features().supports(17)) {
                menu.findItem(R.id.disconnect_audio).isVisible = false
                menu.findItem(R.id.connect_audio).isVisible = false
            } else {
                menu.findItem(R.id.disconnect_audio).isVisible = isTalking
                menu.findItem(R.id.connect_audio).isVisible = !isTalking
            }
            devSettings?.isVisible = dev is RadioDevice && dev.link.isConnected()

            if (dev is IIChannelDevice) {
                val speakLevel = menu.findItem(R.id.speak_level)
                speakLevel.isVisible = dev.canSetSpeakLevel()
                // The check marks are cleared and then set from the channel's minimum speak level,
                // 0, 1 or 2. Any other value, or missing auth, leaves all three unchecked.
                if (dev.canSetSpeakLevel()) {
                    menu.findItem(R.id.everyone).isChecked = false
                    menu.findItem(R.id.manager).isChecked = false
                    menu.findItem(R.id.owner).isChecked = false
                    val channelAuth =
                        IIService.ii?.channelManager?.get(dev.channelId)?.getAuth()
                    if (channelAuth != null) {
                        when (channelAuth.getMiniSpeakLevel()) {
                            0 -> menu.findItem(R.id.everyone).isChecked = true
                            1 -> menu.findItem(R.id.manager).isChecked = true
                            2 -> menu.findItem(R.id.owner).isChecked = true
                            else -> {}
                        }
                    }
                }
            }
        }

        menu.findItem(R.id.search).isVisible = currentDisplayMode() == DisplayMode.Map

        val peopleItems = intArrayOf(R.id.team, R.id.nearby_people)

        // The team and nearby items are hidden for II channel devices and shown otherwise. The
        // feature 23 check below can still hide team afterwards.
        if (dev is IIChannelDevice) {
            for (x in peopleItems) {
                menu.findItem(x)?.isVisible = false
            }
        } else {
            for (x in peopleItems) {
                menu.findItem(x)?.isVisible = true
            }
        }

        if (dev is VirtualDevice) {
            menu.setGroupVisible(R.id.dev, false)
        }

        if (dev != null && !dev.features().supports(23))
            menu.findItem(R.id.team)?.isVisible = false

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Stores the raw id, which is resolved the next time the mode is read.
        val displayMode = savedInstanceState.getInt("displayMode", -1)
        if (displayMode >= 0) this.displayMode = DisplayMode.fromId(displayMode)
    }

    /**
     * Logs location permission and provider state when the log level is 2 or higher, runs a
     * pending restart, and resets the receive popup. It then asks for at most one missing
     * permission and starts services, after which it applies settings, device selection, screen-on
     * and system bars.
     */
    override fun onResume() {
        super.onResume()

        if (Config.logLevel >= 2) {
            val tag = "LocationManager"
            AppLog.debug(tag, "ACCESS_FINE_LOCATION=${
                PermissionUtils.check(this, "android.permission.ACCESS_FINE_LOCATION")}")
            AppLog.debug(tag, "ACCESS_COARSE_LOCATION=${
                PermissionUtils.check(this, "android.permission.ACCESS_COARSE_LOCATION")}")

            val locationManager: LocationManager? = try {
                getSystemService("location") as? LocationManager
            } catch (e: Exception) {
                AppLog.error(tag, "get LocationManager", e)
                null
            }

            if (locationManager == null) {
                AppLog.debug(tag, "无法获得 LocationManager")
            } else {
                AppLog.debug(tag, "GPS_PROVIDER Enabled=${
                    locationManager.isProviderEnabled("gps")}")
                AppLog.debug(tag, "NETWORK_PROVIDER Enabled=${
                    locationManager.isProviderEnabled("network")}")
                AppLog.debug(tag, "PASSIVE_PROVIDER Enabled=${
                    locationManager.isProviderEnabled("passive")}")
            }
        }

        if (Session.pendingRestart) {
            Session.pendingRestart = false
            Main.reinitialize()
        }

        // ReceiveStatus events are not delivered while the activity is unregistered after onStop,
        // so old entries are cleared on resume.
        receivingStatuses.clear()
        updateReceivingPopup()

        // Everything below needs the required permissions.
        if (!hasPermissions(Main.REQUIRED_PERMISSIONS)) {
            return
        }

        // Each prompt, for location, then Bluetooth, then phone state, is asked at most once per
        // session because of its flag. Only the first that applies is asked on a given resume.
        if (!Session.locationPermissionAsked
            && !hasPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"))
        ) {
            Session.locationPermissionAsked = true
            requestPermissionsWithRationale(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 0, null, false,
                getString(R.string.locationPermissionDescription))
        } else if (Main.hasBluetooth() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !Session.bluetoothPermissionAsked
            && !hasPermissions(arrayOf("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN"))
        ) {
            Session.bluetoothPermissionAsked = true
            requestPermissionsWithRationale(arrayOf("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN"), 0, null, false, null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Session.phonePermissionAsked
            && !hasPermissions(arrayOf("android.permission.READ_PHONE_STATE"))
        ) {
            Session.phonePermissionAsked = true
            requestPermissionsWithRationale(arrayOf("android.permission.READ_PHONE_STATE"), 0, null, false,
                getString(R.string.phonePermissionDescription))
        }

        Services.ensureStarted()
        StartupTasks.instance.start(this)

        Config.reload()
        Config.applySettings()

        val extraAddress = intent.getStringExtra("com.dw.ht.intent.extras.DEV_ADDRESS")
        val pendingDeviceId = Config.pendingDeviceId

        // A pending device id wins over the intent extra; each is cleared after use, so a later
        // resume keeps the user's choice.
        if (0L < pendingDeviceId) {
            selectDevice(pendingDeviceId)
            Config.pendingDeviceId = 0L
        } else if (null != extraAddress) {
            selectDevice(AddressUtils.parseAddress(extraAddress))
            intent.removeExtra("com.dw.ht.intent.extras.DEV_ADDRESS")
        }

        // Syncs to the manager's current device even when no selection was made above.
        setCurrentDevice(deviceManager.getCurrentDevice())

        window.decorView.post(PostedTask(10, this))

        window.decorView.keepScreenOn = Config.keepScreenOn

        val layer = Config.mapLayer
        onMessageEvent(layer)

        views?.accountIcon?.setImageDrawable(AccountAvatar.getDrawable(this))
    }

    /**
     * Saves the resolved mode id, which onRestoreInstanceState or initViews read back.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt("displayMode", currentDisplayMode().id)
    }

    override fun onStart() {
        super.onStart()
        deviceManager.setForeground(true)
        // Registering before the saved intent is replayed lets the events it posts, such as map
        // focus, reach this activity.
        EventBus.getDefault().register(this)
        handleIntent(pendingIntent)
    }

    /**
     * Events posted while stopped are not delivered here, which is why onResume resets the receive
     * state.
     */
    override fun onStop() {
        super.onStop()
        deviceManager.setForeground(false)
        EventBus.getDefault().unregister(this)
    }

    override fun getRequiredPermissions(): Array<out String> {
        return Main.REQUIRED_PERMISSIONS
    }

    /**
     * A rationale is given only while record audio permission is missing.
     */
    override fun getPermissionRationale(): String? {
        return if (!hasPermissions(arrayOf("android.permission.RECORD_AUDIO"))) {
            getString(R.string.recordAudioPermissionDescription)
        } else null
    }

    override fun onBottomSheetStateChanged(state: Int) {
        super.onBottomSheetStateChanged(state)
        // Does nothing before the layout is bound or after onDestroy.
        val views = views
        if (views != null) {
            val button = views.pttButton
            // The dragging, settling and expanded states anchor the PTT button to the sheet, and
            // every other state anchors it to pttButton_help. The cached anchor views are cleared so
            // the new anchorId takes effect, and a relayout happens only when the anchor actually
            // changes.
            if (state != BottomSheetBehavior.STATE_DRAGGING && state != BottomSheetBehavior.STATE_SETTLING
                && state != BottomSheetBehavior.STATE_EXPANDED) {
                val lp = button.layoutParams as AnchoredLayoutParams
                if (lp.anchorId != R.id.pttButton_help) {
                    lp.anchorId = R.id.pttButton_help
                    button.requestLayout()
                    updatePttButton()
                }
            } else {
                val lp = button.layoutParams as AnchoredLayoutParams
                if (lp.anchorId != R.id.bottom_sheet) {
                    lp.anchorId = R.id.bottom_sheet
                    button.requestLayout()
                    updatePttButton()
                }
            }
        }
    }

    /**
     * Builds the layout with the bundle kept from onCreate, and runs the startup tasks that
     * onResume also starts.
     */
    override fun onPermissionsGranted() {
        initViews(savedState)
        StartupTasks.instance.start(this)
    }

    /**
     * Shared across instances. mainHandler posts to the main looper, and showSosOnCreate is read
     * once in initViews and is not cleared there.
     */
    companion object {
        @JvmStatic
        val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        var lastSubtitle: CharSequence? = null

        val threadPool = TaskExecutor(3)

        @JvmStatic
        var showSosOnCreate: Boolean = false
    }
}
