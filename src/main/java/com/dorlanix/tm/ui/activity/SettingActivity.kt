/*
 * Settings screen that wires each row of activity_setting to an action. The password, user detail,
 * real-name and share rows pass through LoginUtil.checkLogin and start their activity only from
 * its callback, while the about row opens directly. Clearing the cache deletes everything under
 * cacheDir. Logging out, after confirmation in IosDialog, resets App.user, the session delegate
 * and Configure.SESSION together, then closes the screen.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dorlanix.tm.App
import com.dorlanix.tm.Configure
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.util.LoginUtil

class SettingActivity : AppCompatActivity() {

    /**
     * Backed by the Preference delegate under the key "session", with "" as its default; logout
     * writes "" back to it.
     */
    var session by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
    }

    /**
     * Called once from onCreate after setContentView, because findViewById needs the inflated
     * layout.
     */
    fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.password_setting)
            .setOnClickListener {
                // The target screen is started only inside this callback, so nothing opens unless
                // checkLogin invokes it.
                LoginUtil.checkLogin(this,object : LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(this@SettingActivity, PsSettingActivity::class.java))
                    }
                })
            }

        findViewById<TextView>(R.id.userDetail)
            .setOnClickListener {
                LoginUtil.checkLogin(this,object : LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(this@SettingActivity, UserDetailActivity::class.java))

                    }
                })
            }

        findViewById<TextView>(R.id.real_name_auth)
            .setOnClickListener {
                LoginUtil.checkLogin(this,object : LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(this@SettingActivity, AutonymActivity::class.java))

                    }
                })

            }

        findViewById<TextView>(R.id.share_app)
            .setOnClickListener {
                LoginUtil.checkLogin(this,object : LoginUtil.LoginForCallBack{
                    override fun callBack() {
                        startActivity(Intent(this@SettingActivity, ShareActivity::class.java))

                    }
                })

            }

        findViewById<TextView>(R.id.clear_cache)
            .setOnClickListener {
                // listFiles() returns null when the directory can't be listed; the ?. then skips
                // deletion, yet the toast below still shows. Only the children are deleted, so
                // cacheDir itself stays.
                cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                centerToast(this, "清除缓存成功")
            }

        findViewById<TextView>(R.id.about_us)
            .setOnClickListener {
                // Opens without a login check, unlike the rows above.
                startActivity(Intent(this, AboutActivity::class.java))
            }

        findViewById<TextView>(R.id.outLoginText)
            .setOnClickListener {
                // Logout happens only in this confirm listener, which dismisses the dialog itself
                // before finishing the activity.
                IosDialog.showIosDialog(this@SettingActivity, "确定要退出登录吗", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // All three session holders are reset so that neither the in-memory user
                        // nor either stored session keeps the old login.
                        App.user = null
                        session = ""
                        Configure.SESSION = ""
                        IosDialog.dismissDialog()
                        finish()
                    }
                })
            }
    }
}
