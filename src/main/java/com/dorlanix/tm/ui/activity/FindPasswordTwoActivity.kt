/*
 * Runs the second step of password recovery, where the user types a new password twice and submits
 * it with the phone and code from FindPasswordOneActivity. Two watchers track both field lengths
 * and style next as enabled once neither field is empty. The click handler compares the two texts
 * and calls resetPassword only when they match. On success the response is parsed as a UserBean,
 * and its session is written to the session property and Configure.SESSION while the bean itself
 * goes to App.user. MainActivity is started one second later.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Configure
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.UserBean
import org.json.JSONObject

class FindPasswordTwoActivity: AppCompatActivity() {

    /**
     * Despite their names, these hold the lengths of the first and second password fields. The
     * next button is styled as enabled only while both exceed zero.
     */
    var accountNum = 0
    var codeNum = 0
    /**
     * Reads and writes go through the Preference delegate under the key "session", with an empty
     * string as the default.
     */
    var session by Preference("session", "")
    var code = ""
    var phone = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.find_password_two_activity)

        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // These extras are set by FindPasswordOneActivity.doNext and are sent back unchanged in
        // resetPassword.
        code = intent.getStringExtra("code")
        phone = intent.getStringExtra("phone")

        initNextConfirm()
    }

    private fun initNextConfirm() {

        findViewById<EditText>(R.id.editOne).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                accountNum = s.length
                if (accountNum >0&&codeNum >0) {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.login_able_bg)
                    findViewById<TextView>(R.id.next).isClickable = true
                } else {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.login_unable_bg)
                    findViewById<TextView>(R.id.next).isClickable = false
                }
            }
        })


        findViewById<EditText>(R.id.editTwo).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
                codeNum = s.length
                if (accountNum >0&&codeNum >0) {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.login_able_bg)
                    findViewById<TextView>(R.id.next).isClickable = true
                } else {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.login_unable_bg)
                    findViewById<TextView>(R.id.next).isClickable = false
                }
            }
        })

            findViewById<TextView>(R.id.next).setOnClickListener {
                // The comparison is on exact text, so "abc " and "abc" count as different. A
                // mismatch stops here, before any network call is made.
                if (findViewById<EditText>(R.id.editOne).text.toString() != findViewById<EditText>(R.id.editTwo).text.toString()) {
                    centerToast("两次输入密码不一致")
                } else {
                    resetPassword()
                }

            }
    }

    private fun resetPassword() {
        val json = JSONObject()
        // The phone number is sent as the username. The password comes from the first field, which
        // is equal to the second after the click check.
        json.put("username",phone)
        json.put("password",findViewById<EditText>(R.id.editOne).text.toString())
        json.put("code",code)

        OkGo.post<String>(Api.resetPwd())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        centerToast("修改密码成功")
                        val user = Gson().fromJson(response!!, UserBean::class.java)
                        App.user = user
                        // The same session value is copied to the delegated property and to
                        // Configure.SESSION, so both hold the new login.
                        session = user.session
                        Configure.SESSION = user.session
                        // The switch to MainActivity is delayed by 1000 ms, after the success
                        // toast has been shown. This screen is not finished here, so it stays in
                        // the back stack.
                        Handler().postDelayed({
                            startActivity(Intent(this@FindPasswordTwoActivity, MainActivity::class.java))
                        },1000)
                    }

                    override fun onFail(info: String) {
                        centerToast(info)
                    }
                })
    }
}
