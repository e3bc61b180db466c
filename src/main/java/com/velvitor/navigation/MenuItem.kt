/*
 * A compound navigation item inflated from mfc_menu_item. It reads its icon and label from XML
 * attributes and recolors both for the selected, unselected and disabled looks. It shows a count
 * badge only when the count is positive.
 */
package com.velvitor.navigation

import android.content.Context
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvitor.R

/**
 * The only constructor needs an AttributeSet, so any code that creates the item must supply one,
 * as layout inflation does.
 */
class MenuItem(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {

    var itemIcon: ImageView
    var itemText: TextView

    var count = 0


    init {

        val inflater = LayoutInflater.from(context)
        // The layout has to be attached first, because the findViewById calls below and
        // setItemCount look up children inside it.
        inflater.inflate(R.layout.mfc_menu_item, this, true)

        itemIcon = findViewById(R.id.item_icon)
        itemText = findViewById(R.id.item_text)

        val array = context.obtainStyledAttributes(attrs, R.styleable.MenuItem, 0, 0)
        try {
            // styleable indexes of the item icon drawable and the item text
            itemIcon.setImageDrawable(array.getDrawable(R.styleable.MenuItem_icon))
            itemText.text = array.getString(R.styleable.MenuItem_text)
        } finally {
            // The TypedArray is recycled in finally, so it is returned even if reading an
            // attribute throws.
            array.recycle()
        }

        // Here count is still 0, so the badge starts out hidden.
        setItemCount(count)
    }

    var active: Boolean = false
        set(value) {
            field = value
            if (value)
                setItemUnselected(false)
        }

    fun setItemSelected(isHome: Boolean = false) {
        if (!isHome)
            itemIcon.setColorFilter(context.resources.getColor(R.color.blue_icon))
        itemText.setTextColor(context.resources.getColor(R.color.BLACK))
    }

    fun setItemUnselected(isHome: Boolean = false) {
        if (!isHome)
            itemIcon.setColorFilter(context.resources.getColor(R.color.gray_icon))
        itemText.setTextColor(context.resources.getColor(R.color.text_gray))
    }

    fun setItemDisabled() {
        itemIcon.setColorFilter(context.resources.getColor(R.color.gray_disabled))
        itemText.setTextColor(context.resources.getColor(R.color.gray_disabled))
        // Assigning false skips the setter's recoloring, so the disabled colors set above stay in
        // place.
        active = false
    }

    fun setItemCount(count: Int) {
        this.count = count
        // A zero or negative count hides the badge with GONE and frees its space: 3 shows "3",
        // while 0 hides it.
        if (count > 0) {
            findViewById<TextView>(R.id.tvCount).text = "$count"
            findViewById<TextView>(R.id.tvCount).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvCount).visibility = View.GONE
        }
    }

    fun setIcon(@DrawableRes drawableId: Int) {
        itemIcon.setImageResource(drawableId)
    }

}
