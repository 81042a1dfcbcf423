/*
 * Base classes and view holders for the UI. BaseActivity tracks whether it is started and shows or
 * hides a search bar that a subclass supplies. It asks for the runtime permissions a subclass
 * lists, with an optional explaining dialog, and routes the result to a per-request denial
 * callback or to onPermissionsGranted. It also forwards bottom sheet state changes to a hook.
 * BaseFragment reaches its activity's search and its own fragment manager.
 * FragmentTransactionRecord turns numeric commands into calls on a real FragmentTransaction, and
 * the binding classes only hold views.
 */
package unnamed

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import com.benshikj.ht.R
import com.dw.android.widget.SearchBar
import com.dw.widget.ActionButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

open class BaseActivity : AppCompatActivity() {
    var isStarted = false
        private set
    private var searchBar: SearchBar? = null
    private var searchMode = false
    /**
     * Denial callbacks keyed by request code. A new request with the same code replaces the
     * earlier callback, and a callback is removed when it runs.
     */
    private val onDenied = HashMap<Int, Runnable?>()

    open fun createSearchBar(): SearchBar? = null
    open fun isSearchPersistent() = false
    fun isSearchMode() = searchMode

    open fun enterSearchMode() {
        // The bar is made once by createSearchBar and then kept. When the subclass supplies none,
        // searchMode is still set but nothing is shown.
        val bar = searchBar ?: createSearchBar()?.also { searchBar = it }
        bar?.visibility = View.VISIBLE
        searchMode = true
    }

    open fun exitSearchMode() {
        searchMode = false
        // A persistent bar stays on screen even after search mode ends.
        if (!isSearchPersistent()) searchBar?.visibility = View.GONE
    }

    /** The way a fragment asks its activity to act; true when handled. */
    open fun onFragmentAction(fragment: BaseFragment?, id: Int, arg1: Int, arg2: Int, o: Any?) = false

    open fun onBottomSheetStateChanged(state: Int) {}
    open fun getRequiredPermissions(): Array<out String> = emptyArray()
    open fun getPermissionRationale(): String? = null
    open fun onPermissionsGranted() {}

    fun hasPermissions(permissions: Array<out String>) = permissions.all { PermissionUtils.check(this, it) }

    /** Asks for permissions, explaining why first when Android says so (or always, when explainFirst). */
    fun requestPermissionsWithRationale(
        permissions: Array<out String>, requestCode: Int, denied: Runnable?, explainFirst: Boolean, rationale: String?
    ) {
        onDenied[requestCode] = denied
        val ask = { ActivityCompat.requestPermissions(this, permissions, requestCode) }
        // Without a rationale, the request goes straight out. Otherwise the dialog comes first
        // when explainFirst is set or when Android says to explain any of the permissions. On a
        // first request that check is false, so the system prompt shows at once; after one denial
        // it is true, so the dialog shows first. Only the dialog's OK button goes on to the
        // request.
        if (rationale != null && (explainFirst || permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) })) {
            AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok) { _, _ -> ask() }.show()
        } else ask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the default empty list, all() is true and nothing is requested.
        if (!hasPermissions(getRequiredPermissions()))
            requestPermissionsWithRationale(getRequiredPermissions(), REQUIRED, null, false, getPermissionRationale())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any refusal runs and drops the denial callback for that code. An interrupted request
        // returns empty results, which count as no refusal. It then falls to the else branch,
        // where the re-check fails for REQUIRED and nothing runs. For REQUIRED,
        // onPermissionsGranted runs only once every listed permission is held.
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) onDenied.remove(requestCode)?.run()
        else if (requestCode == REQUIRED && hasPermissions(getRequiredPermissions())) onPermissionsGranted()
    }

    override fun onContentChanged() {
        super.onContentChanged()
        // Runs after each setContentView. The sheet is hooked only when its parent is a
        // CoordinatorLayout with a BottomSheetBehavior, because BottomSheetBehavior.from throws
        // otherwise.
        val sheet = findViewById<View>(R.id.bottom_sheet) ?: return
        if ((sheet.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior !is BottomSheetBehavior) return
        BottomSheetBehavior.from(sheet).addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) = onBottomSheetStateChanged(newState)
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    override fun onStart() {
        // Set before super.onStart, which starts the fragments, so they already see the activity
        // as started. onStop clears it before the fragments stop, for the same reason.
        isStarted = true
        super.onStart()
    }

    override fun onStop() {
        isStarted = false
        super.onStop()
    }

    /**
     * onRequestPermissionsResult treats this code specially and calls onPermissionsGranted for it.
     */
    companion object { const val REQUIRED = 100 }
}

open class BaseFragment : Fragment() {
    /** The container it was added to. */
    val containerId get() = id
    /**
     * parentFragmentManager throws when the fragment is not attached, so this returns null
     * instead.
     */
    val hostManager: FragmentManager? get() = if (isAdded) parentFragmentManager else null

    /** Opens the host's search. */
    open fun startSearch() { (activity as? BaseActivity)?.enterSearchMode() }
}

open class PageFragment : BaseFragment()

class TransactionOp(val cmd: Int, val fragment: Fragment)

/** A fragment transaction being built; it hands on to a real FragmentTransaction. */
class FragmentTransactionRecord(val manager: FragmentManager) {
    val addToBackStack = false
    var reorderingAllowed = false
    /**
     * The real transaction starts here and every op goes straight into it. commit or commitNow
     * then finishes it, so a record can be committed only once.
     */
    private val transaction = manager.beginTransaction()

    fun remove(f: Fragment) { transaction.remove(f) }

    fun doAddOp(containerId: Int, f: Fragment, tag: String?, cmd: Int) {
        // Only command 1, add, is handled; any other command is ignored.
        when (cmd) { 1 -> transaction.add(containerId, f, tag) }
    }

    fun addOp(op: TransactionOp) {
        // Command 4 hides and command 5 shows; any other command does nothing.
        when (op.cmd) {
            4 -> transaction.hide(op.fragment)
            5 -> transaction.show(op.fragment)
        }
    }

    /**
     * The reordering flag is applied at commit, so it can be set at any time before then. The
     * record never adds the transaction to the back stack.
     */
    fun commit() = transaction.setReorderingAllowed(reorderingAllowed).commit()

    /** Runs the transaction at once. */
    fun commitNow(allowStateLoss: Boolean) {
        transaction.setReorderingAllowed(reorderingAllowed)
        // commitNow throws once the activity state has been saved. The allowing-state-loss form
        // runs anyway, and the change may be lost on restore.
        if (allowStateLoss) transaction.commitNowAllowingStateLoss() else transaction.commitNow()
    }
}

object ExceptionHelper {
    fun throwNullPointer(msg: String): Nothing = throw NullPointerException(msg)
    /**
     * The fragment's text form is appended to the message.
     */
    fun throwIllegalState(fragment: Fragment, msg: String): Nothing = throw IllegalStateException(msg + fragment)
    fun illegalState(msg: String): Nothing = throw IllegalStateException(msg)
}

/**
 * Null when no view under root has the id.
 */
object ViewLookup { fun findChild(id: Int, root: View): View? = root.findViewById(id) }

class ThreeViewBinding(val root: View, val primaryView: View, val secondaryView: View)

class FourViewBinding(val root: View, val primaryView: View, val tertiaryView: View, val secondaryView: View, val levelCount: Int)

/**
 * Holds the main screen's views, one field per view; it does no lookups itself.
 */
class UimActivityMainBinding(
    val root: CoordinatorLayout, val accountIcon: ImageView, val appbar: CardView, val bmap: FrameLayout,
    val bottomBar: FragmentContainerView, val bottomNavigation: BottomNavigationView, val bottomSheet: NestedScrollView,
    val container: FrameLayout, val devStatus: FragmentContainerView, val mapOverride: Group,
    val pttButton: FloatingActionButton, val rightContainer: FrameLayout, val sendMyLoc: MaterialButton, val sos: Button,
    val subTitle: TextView, val title: TextView, val toolbar: Toolbar, val viewContacts: ActionButton, val viewTalkList: ActionButton
)
