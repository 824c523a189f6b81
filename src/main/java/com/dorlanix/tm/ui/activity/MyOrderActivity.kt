/*
 * Shows the user's orders in five tabs, each an `OrderFragment` built with a flag from 0 to 4,
 * inside a NoScrollViewPager tied to a TabLayout. `initFragment` must run before `initTabLayout`,
 * because `setupWithViewPager` takes its tabs from the pager adapter. The intent extra "position"
 * chooses the tab selected at start.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView

import com.dorlanix.tm.R
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.ui.fragment.OrderFragment
import com.dorlanix.tm.ui.widget.NoScrollViewPager

class MyOrderActivity : AppCompatActivity() {
    companion object {
        /**
         * TITLE and FLAG are parallel: index i gives both the tab title and the fragment flag.
         * They must keep the same length, because `getPageTitle` indexes TITLE with positions
         * counted from the fragments built from FLAG.
         */
        private val TITLE = arrayOf("全部","待付款","待发货","已发货","待评价")
        private val FLAG= intArrayOf(0,1,2,3,4)
    }

    lateinit var mFragments : MutableList<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_order_activity)
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        initFragment()
        initTabLayout()
    }


    private fun initFragment() {
        mFragments = ArrayList()

        for (i in FLAG.indices){
            mFragments.add(OrderFragment.obtainFragment(FLAG[i]))
        }
        // A limit of 5 covers every other page of the five, so no fragment is torn down when tabs
        // change.
        findViewById<NoScrollViewPager>(R.id.viewPager).offscreenPageLimit = FLAG.size
        // The adapter only hands out the prebuilt fragments, so page i is always the fragment for
        // `FLAG[i]`.
        findViewById<NoScrollViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment {
                return mFragments[position]
            }

            override fun getCount(): Int {
                return mFragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return TITLE[position]
            }
        }
    }

    private fun initTabLayout() {
        findViewById<TabLayout>(R.id.tab).tabMode = TabLayout.MODE_FIXED
        findViewById<TabLayout>(R.id.tab).setTabTextColors(obtainColor(this, R.color.title_text), obtainColor(this, R.color.main_color))
        findViewById<TabLayout>(R.id.tab).setSelectedTabIndicatorColor(obtainColor(this, R.color.main_color))
        findViewById<TabLayout>(R.id.tab).setSelectedTabIndicatorHeight(resources.getDimension(R.dimen.line).toInt())
        findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById<NoScrollViewPager>(R.id.viewPager))

        // Defaults to 0, the first tab. It must lie in 0..4, because `getTabAt` returns null for
        // any other index and the `!!` below then throws.
        val position = intent.getIntExtra("position",0)
       Log.e("TAG","pos$position")

        findViewById<TabLayout>(R.id.tab).getTabAt(position)!!.select()

    }
}
