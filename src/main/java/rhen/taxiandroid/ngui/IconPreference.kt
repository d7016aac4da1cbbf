/*
 * Settings-list entry that shows a drawable beside the standard preference content, using the
 * layout preference_icon. The constructor takes the drawable from the first attribute of
 * Styleables.ATTRS. Each time the row is bound, onBindView copies that drawable into the R.id.icon
 * view. setIcon replaces it and calls notifyChanged so that the list binds the row again.
 */
package rhen.taxiandroid.ngui

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import lime.taxi.driver.id191.R

class IconPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) :
    Preference(context, attrs, defStyle) {
    private var icon: Drawable? = null

    init {

        layoutResource = R.layout.preference_icon

        val a = context.obtainStyledAttributes(
                attrs, Styleables.ATTRS, defStyle, 0
        )
        // Index 0 is the first attribute of Styleables.ATTRS; null when the attribute is
        // absent.
        icon = a.getDrawable(0)
        a.recycle()

    }
    override fun onBindView(view: View) {
        super.onBindView(view)

        val imageView = view.findViewById<ImageView>(R.id.icon)

        // With no drawable set, the ImageView keeps whatever the layout gave it.
        if (icon != null) {
            imageView.setImageDrawable(icon)
        }

    }

    override fun setIcon(icon: Drawable?) {
        // notifyChanged fires only on a real change: a non-null icon cleared to null, or a
        // different non-null drawable set.
        if (icon == null && this.icon != null ||
                icon != null && icon != this.icon) {

            this.icon = icon

            notifyChanged()
        }
    }
}
