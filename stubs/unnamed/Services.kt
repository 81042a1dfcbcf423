/*
 * Stand-ins for the maker's update, announcement and sign-in services and for the map renderer,
 * none of which is here. The update and announcement checks answer "nothing new", sign-in stays
 * signed out, and the map view only keeps the camera it was moved to.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.benshikj.ht.R

object AppUpdater { fun check(activity: Activity) {} }

object AnnouncementChecker { fun show(activity: Activity) {} }

object AccountAvatar {
    fun getDrawable(ctx: Context) = ContextCompat.getDrawable(ctx, R.drawable.ic_account)
    fun signIn(activity: Activity) = Toast.makeText(activity, "Signed out", Toast.LENGTH_SHORT).show()
}

class MapView(ctx: Context) : View(ctx) {
    var camera: KmlUtils.Bounds? = null
}
