/*
 * Small layout widgets: two plain subclasses, and a FrameLayout that pads itself by the system bar
 * inset on the one side its tag names.
 */
package com.dw.widget

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton

class ActionButton(ctx: Context, attrs: AttributeSet?) : AppCompatImageButton(ctx, attrs)

class BottomLayout(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs)

/** Takes the size of the system bar inset on the side its tag names (top, bottom, left, right). */
class InsetsLayout(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Each case sets all four paddings, so padding from XML is replaced. Any other tag, or
        // none, leaves padding alone. For example, tag "bottom" with a 48 px navigation bar gives
        // padding (0, 0, 0, 48).
        when (tag) {
            "top" -> setPadding(0, insets.systemWindowInsetTop, 0, 0)
            "bottom" -> setPadding(0, 0, 0, insets.systemWindowInsetBottom)
            "left" -> setPadding(insets.systemWindowInsetLeft, 0, 0, 0)
            "right" -> setPadding(0, 0, insets.systemWindowInsetRight, 0)
        }
        // The insets are returned unconsumed, so other views still receive them.
        return insets
    }
}
