/*
 * Hosts one fragment that is chosen at run time. show and showWithArgs put the title, the
 * fragment's class name and an optional argument bundle into the Intent. onCreate reads them back,
 * builds the fragment and adds it to the content area.
 */
package com.dw.android.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Shows one fragment, named by class, under a title. */
class FragmentShowActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When there is no title extra, the activity keeps its own title.
        intent.getStringExtra("title")?.let { title = it }
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            val f = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra("class")!!)
            f.arguments = intent.getBundleExtra("args")
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }

    companion object {
        fun show(ctx: Context, title: String?, cls: Class<*>) = showWithArgs(ctx, title, cls, null)

        fun showWithArgs(ctx: Context, title: String?, cls: Class<*>, args: Bundle?) = ctx.startActivity(
            Intent(ctx, FragmentShowActivity::class.java).putExtra("title", title)
                .putExtra("class", cls.name).putExtra("args", args))
    }
}
