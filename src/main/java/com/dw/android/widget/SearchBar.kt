/*
 * A horizontal bar with a close-style back button and a search field. Only the button's click
 * handler can be set from outside.
 */
package com.dw.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

class SearchBar(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {
    private val back = ImageButton(ctx).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        contentDescription = "Back"
    }

    init {
        addView(back)
        // A width of 0 with a weight of 1 makes the field fill whatever width the button leaves.
        addView(EditText(ctx).apply { hint = "Search" }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setBackOnClickListener(l: View.OnClickListener) = back.setOnClickListener(l)
}
