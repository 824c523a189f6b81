/*
 * Shows one full-page image per drawable id in mData, in the order added by addCardItem.
 */
package com.dorlanix.tm.ui.adapter

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.dorlanix.tm.R

class GuidePagerAdapter : PagerAdapter() {


    var mData: MutableList<Int>

    init {
        mData = ArrayList()
    }


    /**
     * Adding or clearing does not refresh the pager; PagerAdapter needs notifyDataSetChanged
     * afterwards.
     */
    fun addCardItem(item: Int) {
        mData.add(item)
    }

    fun clear() {
        mData.clear()
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val view = inflater.inflate(R.layout.item_guide, container, false)
        // The view is added to the container here because ViewPager expects instantiateItem to
        // attach it, and destroyItem removes it again.
        container.addView(view)
        val image = view.findViewById<ImageView>(R.id.image)

        image.setImageResource(mData[position])
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes every page rebuild on refresh.
        return POSITION_NONE
    }

}
