/*
 * Shows two refund lists as swipeable pages under a fixed tab bar, with a back button that closes
 * the screen. onCreate builds the pager adapter before styling the tabs and binding them to the
 * pager, because the tabs take their labels from the adapter. The caller's "position" extra picks
 * the page shown first.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.dorlanix.tm.R
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.ui.fragment.BackBuyFragment
import com.dorlanix.tm.ui.fragment.OrderRefundFragment
import kotlinx.android.synthetic.main.activity_back_goods_list.*

class BackGoodsListActivity : AppCompatActivity() {

    companion object {
        /**
         * Page titles, indexed in step with mFragments: index 0 labels the OrderRefundFragment
         * page and index 1 the BackBuyFragment page.
         */
        private val TITLE = arrayOf("普通退款", "升级退款")
    }

    lateinit var mFragments: MutableList<Fragment>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_goods_list)
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@BackGoodsListActivity.finish()
            }
        })
        initFragment()
        initTabLayout()
    }

    private fun initFragment() {
        mFragments = ArrayList<Fragment>()
        mFragments.add(OrderRefundFragment.obtainFragment())
        mFragments.add(BackBuyFragment.obtainFragment())
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragments[position]
            }

            override fun getCount(): Int {
                return mFragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return TITLE.get(position)
            }
        }
    }

    private fun initTabLayout() {
        tab.tabMode = TabLayout.MODE_FIXED
        tab.setTabTextColors(obtainColor(this, R.color.title_text), obtainColor(this, R.color.main_color))
        tab.setSelectedTabIndicatorColor(obtainColor(this, R.color.main_color))
        tab.setSelectedTabIndicatorHeight(resources.getDimension(R.dimen.line).toInt());//指示器高度
        // Creates one tab per adapter page, titled by getPageTitle, and keeps tab taps and page
        // swipes in sync.
        tab.setupWithViewPager(viewPager)
        val pos = intent.getIntExtra("position", 0)
        Log.e("TAG", "pos" + pos)
        // The extra must be 0 or 1, since any other value makes getTabAt return null and the !!
        // throw; a missing extra opens the first page.
        tab.getTabAt(pos)!!.select()
    }
}
