/*
 * Helpers that show or remove views from layout and load an image URL into an ImageView through
 * Glide.
 */
package im.arena.commons

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun goneViews(vararg views: View) {
    views.forEach { it.gone() }
}

fun ImageView.load(url: String) {
    Glide.with(this).load(url).into(this)
}
