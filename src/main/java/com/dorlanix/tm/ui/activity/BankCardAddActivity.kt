/*
 * Hosts a three-page flow for adding a bank card: a ViewPager holds the three step fragments and a
 * TabLayout mirrors the current page. The activity-scoped AddBankCardViewModel exposes a flag
 * whose values are tab indices, and each change selects that tab. Completion arrives as an
 * AddBankCardEvent over EventBus, which shows a toast and closes the screen. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy, so events only reach it while
 * it exists.
 */
package com.dorlanix.tm.ui.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.message.AddBankCardEvent
import com.dorlanix.tm.ui.fragment.AddBankCardOneFragment
import com.dorlanix.tm.ui.fragment.AddBankCardThreeFragment
import com.dorlanix.tm.ui.fragment.AddBankCardTwoFragment
import com.dorlanix.tm.viewmodel.AddBankCardViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BankCardAddActivity : AppCompatActivity() {

    lateinit var viewModel: AddBankCardViewModel

    /**
     * Filled by initFragment; the pager adapter reads pages from this list, so its order (steps
     * one, two, three) is the page and tab order.
     */
    lateinit var mFragments: MutableList<Fragment>

    var session: String by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_bank_card)
        viewModel = ViewModelProviders.of(this).get(AddBankCardViewModel::class.java)
        // Registered before the views are built and paired with the unregister in onDestroy, so no
        // event is delivered after destruction.
        EventBus.getDefault().register(this)
        initView()
        initFragment()
        initTabLayout()
    }


    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
    }

    private fun initFragment() {
        mFragments = ArrayList()
        mFragments.add(AddBankCardOneFragment())
        mFragments.add(AddBankCardTwoFragment())
        mFragments.add(AddBankCardThreeFragment())
        // The limit counts pages on each side of the current one, so with three pages all
        // fragments stay alive and keep their state while the user moves between steps.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int) = mFragments[position]
            override fun getCount() = mFragments.size
            // Returns an empty title, so setupWithViewPager creates tabs without text.
            override fun getPageTitle(position: Int): String = ""
        }
    }

    private fun initTabLayout() {
        findViewById<TabLayout>(R.id.tab).setSelectedTabIndicatorHeight(resources.getDimension(R.dimen.line_2dp).toInt())
        findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        //观察fragment跳转
        viewModel.flag.observe(this, Observer {
            // The observed value is used as a tab index, so it must be non-null and within 0..2;
            // otherwise a null-assertion exception is thrown.
            findViewById<TabLayout>(R.id.tab).getTabAt(it!!)!!.select()
        })
    }

    /**
     * Delivered on the main thread, so the toast and finish can touch the UI directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(msg: AddBankCardEvent) {
        centerToast("添加银行卡成功")
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
