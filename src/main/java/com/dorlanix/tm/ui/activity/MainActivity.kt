/*
 * Hosts four tab fragments in a pager driven by a bottom navigation bar, and at start-up restores
 * a saved login and checks for a newer app version. onCreate builds the fragment list first, then
 * fires both requests, then attaches the pager adapter and the navigation listener. The type tab
 * switches only from inside LoginUtil.checkLogin's callback, while the other tabs switch at once.
 * Back presses go through a two-step exit.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Configure
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.fragment.HomeFragment
import com.dorlanix.tm.ui.fragment.MineFragment
import com.dorlanix.tm.ui.fragment.MsgFragment
import com.dorlanix.tm.ui.fragment.TypeFragment
import com.dorlanix.tm.ui.widget.BottomNavigationViewHelper
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.ui.widget.NoScrollViewPager
import com.dorlanix.tm.util.AppUtils
import com.dorlanix.tm.util.LoginUtil

import kotlinx.android.synthetic.main.main_activity.*

import org.json.JSONObject

class MainActivity: AppCompatActivity() {
    /**
     * Filled by initFragments; each list index is both the pager position and the tab number
     * chosen in the navigation listener, so the order home, type, msg, mine must match the menu
     * ids.
     */
    lateinit var mFragments: MutableList<Fragment>
    private var mExitTime: Long = 0    // 再按一次退出记录时间

    /**
     * Delegated to Preference under the key "session"; a zero-length value skips the session
     * login.
     */
    var session : String by Preference("session" , "")

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first key-down of a press is handled; held-key repeats go to super.onKeyDown
        // instead of counting as a second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            exit()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Finishes only when the previous press was at most 2000 ms ago. Example: presses at 10000 and
     * 11500 ms (gap 1500) finish, while presses at 10000 and 12500 ms (gap 2500) show the hint
     * twice. Since mExitTime starts at 0, the first press always shows the hint.
     */
    fun exit() {
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(this,"再按一次退出",Toast.LENGTH_SHORT).show()
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        // Must run before the adapter below reads mFragments, which is lateinit and throws if read
        // unset.
        initFragments()
        loginBySession()
        checkVersion()

        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragments[position]
            }

            override fun getCount(): Int {
                return mFragments.size
            }
        }
        // A limit of 4 with four pages keeps every fragment attached while switching tabs.
        viewPager.offscreenPageLimit = 4

        navigation.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                var tab = 0
                when (item.itemId) {
                    R.id.menu_home -> tab = 0
                    R.id.menu_type -> {
                        LoginUtil.checkLogin(this@MainActivity, object : LoginUtil.LoginForCallBack{
                            override fun callBack() {
                                tab = 1
                                viewPager.currentItem = tab
                                item.isChecked = true
                            }
                        })
                        // Before the login, neither the pager nor the bar leaves the current tab.
                        if (tab != 1) return false
                    }
                    R.id.menu_msg -> tab = 2
                    R.id.menu_mine -> tab = 3
                }
                viewPager.currentItem = tab
                return true
            }
        })
        BottomNavigationViewHelper.disableShiftMode(navigation)
    }

    private fun initFragments() {
        mFragments = ArrayList()
        mFragments.add(HomeFragment.newInstance())
        mFragments.add(TypeFragment.newInstance())
        mFragments.add(MsgFragment.newInstance())
        mFragments.add(MineFragment.newInstance())
    }

    private fun loginBySession(){
        // Configure.SESSION takes the stored value before the server answers, and a failed login
        // only shows a toast.
        if(session.length > 0) {
            Configure.SESSION = session
            val obj = JSONObject()
            obj.put("session", session)
            OkGo.post<String>(Api.loginBySession())
                        .upJson(obj)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String) {
                                // The whole response body is parsed as a UserBean and kept in
                                // App.user.
                                val user = Gson().fromJson(response, UserBean::class.java)
                                App.user = user
                            }

                            override fun onFail(info: String) {
                                centerToast(this@MainActivity, info)
                            }
                        })
        }
    }

    private fun checkVersion(){
        OkGo.post<String>(Api.getVersion())
                .execute(object : MyCallback(){
                    override fun onSuccess(response: String) {
                        val json = JSONObject(response)
                        // The code field serves both as a zero check and as the remote version.
                        // The dialog appears only when the code is non-zero and greater than
                        // AppUtils.getLocalVersion, for example remote 5 against local 4.
                        if(json.getInt("code") != 0){
                            if(json.getInt("code") > AppUtils.getLocalVersion(this@MainActivity)){
                                // The first listener opens the response's url and closes the
                                // dialog, while the second finishes this activity.
                                IosDialog.showIosDialog(this@MainActivity, "请安装最新版本App", View.OnClickListener{
                                    val uri = Uri.parse(json.getString("url"))
                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                    startActivity(intent)
                                    IosDialog.dismissDialog()
                                }, View.OnClickListener{
                                    finish()
                                })
                            }
                        }
                    }

                    // A failed version check is ignored.
                    override fun onFail(info: String?) {
                    }
                })
    }

}
