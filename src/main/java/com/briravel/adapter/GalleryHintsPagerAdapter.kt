/*
 * Supplies ViewPager pages that each inflate one hint layout and show the list's text at that
 * position.
 */
package com.briravel.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.briravel.R

class GalleryHintsPagerAdapter(private val list: List<CharSequence>) : PagerAdapter() {

    /**
     * Each page's key object is its inflated view, so instantiateItem returns the view and
     * destroyItem removes that same view.
     */
    override fun isViewFromObject(v: View, obj: Any) = v === obj

    override fun getCount() = list.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.fragment_gallery_hint_layout, container, false)
        view.findViewById<TextView>(R.id.gallery_hint_text).text = list[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(parent: ViewGroup, position: Int, obj: Any) = parent.removeView(obj as View)
}
