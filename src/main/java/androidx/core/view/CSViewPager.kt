/*
 * A ViewPager that is built from a Context alone, with no layout attributes.
 */
package androidx.core.view

import android.content.Context
import androidx.viewpager.widget.ViewPager

class CSViewPager(ctx: Context) : ViewPager(ctx)
