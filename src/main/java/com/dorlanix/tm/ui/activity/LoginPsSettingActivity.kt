/*
 * Runs a two-step password reset on one screen. In the first step editOne takes the phone number
 * and editTwo the verification code, and getCode asks the server for a code. Tapping next saves
 * both values in username and code, then doSettingLoginPs reuses the same two fields for a new
 * password and its confirmation and replaces next's listener. When the two entries match, the
 * reset request carries the saved username and code, and the returned user and session are stored
 * before MainActivity opens. checkBtn enables next from the lengths that the text watchers keep in
 * editOneNum and editTwoNum.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.dorlanix.tm.App
import com.dorlanix.tm.Configure
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.centerToast
import kotlinx.android.synthetic.main.activity_login_ps_setting.*
import org.json.JSONObject

class LoginPsSettingActivity : AppCompatActivity() {

    /**
     * Current lengths of editOne and editTwo, written by the text watchers; checkBtn reads only
     * these counts, not the fields themselves.
     */
    var editOneNum: Int = 0
    var editTwoNum: Int = 0

    /**
     * Phone number and code captured on the first next tap; the second step still sends them,
     * because clearAll empties the fields.
     */
    var username: String = ""
    var code: String = ""

    /**
     * Backed by Preference under the key "session" with an empty default; assigned after a
     * successful reset.
     */
    var session: String by Preference("session", "")


    /**
     * Counts down 60 s in 1 s steps; getCode stays disabled until onFinish, so repeated taps
     * cannot request another code meanwhile. Cancelled in onDestroy.
     */
    private val timer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            getCode.isEnabled = true
            getCode.setText(R.string.re_get_code)
        }
        override fun onTick(millisUntilFinished: Long) {
            getCode.isEnabled = false
            getCode.setText((millisUntilFinished / 1000).toString() + "s")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_ps_setting)

        back.setOnClickListener { finish() }

        authPhone()
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    private fun authPhone() {
        headline.setText("安全验证")

        editOne.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Also fires when clearAll empties the field, so a clear resets the count to 0 and
            // disables next.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                editOneNum = s.length
                checkBtn()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        editTwo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                editTwoNum = s.length
                checkBtn()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        getCode.setOnClickListener {
            this.requestCode()
        }

        //下一步
        next.setOnClickListener {
            username = editOne.text.toString()
            code = editTwo.text.toString()
            // Moves the screen to step two; that call replaces the listener now running.
            doSettingLoginPs()
        }
        // setOnClickListener made next clickable; both fields are still empty.
        checkBtn()
    }

    fun doSettingLoginPs() {
        // Clearing fires both watchers, so editOneNum and editTwoNum drop to 0 before next gets
        // its new listener.
        clearAll()
        editOne.hint = getString(R.string.setting_ps_hint)
        editTwo.hint = getString(R.string.plz_again_confirm_ps)
        next.text = getString(R.string.confirm)
        getCode.visibility = View.GONE

        next.setOnClickListener {
            // Compares the new password with its confirmation; on a mismatch only a toast is shown
            // and no request is sent.
            if (editOne.text.toString() == editTwo.text.toString()) {
                var json = JSONObject()
                json.put("username", username)
                json.put("password", editOne.text.toString())
                json.put("code", code)

                OkGo.post<String>(Api.resetPwd())
                        .upJson(json)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                this@LoginPsSettingActivity.centerToast("修改密码成功")
                                val user: UserBean = Gson().fromJson(response!!, UserBean::class.java)
                                App.user = user
                                // The session goes both to the stored preference and to
                                // Configure.SESSION.
                                session = user.session
                                Configure.SESSION = user.session
                                // MainActivity opens 1000 ms after the success toast.
                                Handler().postDelayed({
                                    startActivity(Intent(this@LoginPsSettingActivity, MainActivity::class.java))
                                }, 1000)
                            }

                            override fun onFail(info: String) {
                                this@LoginPsSettingActivity.centerToast(info)
                            }
                        })
            } else {
                this@LoginPsSettingActivity.centerToast("两次密码输入不一致")
            }
        }
        // setOnClickListener made next clickable again; both fields were just cleared.
        checkBtn()
    }

    fun doUpdataLoginPs() {
        clearAll()
        editOne.hint = getString(R.string.plz_input_old_ps)
        editTwo.hint = getString(R.string.plz_input_new_ps)
        editThree.hint = getString(R.string.plz_again_confirm_ps)
        next.text = getString(R.string.confirm)
        editThree.visibility = View.VISIBLE
        getCode.visibility = View.GONE
    }

    fun clearAll() {
        editOne.text.clear()
        editTwo.text.clear()
        editThree.text.clear()
    }

    fun checkBtn() {
        // Both fields need at least one character; with counts 11 and 0, next keeps the disabled
        // background and stays unclickable.
        if (editOneNum > 0 && editTwoNum > 0) {
            next.setBackgroundResource(R.drawable.next_able_background)
            next.isClickable = true
        } else {
            next.setBackgroundResource(R.drawable.next_unable_background)
            next.isClickable = false
        }
    }

    /**
     * Sends whatever editOne holds as the phone, with isTest true. Only onSuccess is overridden,
     * so the timer starts, and getCode locks, only after a successful reply.
     */
    fun requestCode() {
        var json = JSONObject()
        json.put("phone", editOne.text.toString())
        json.put("isTest", true)
        OkGo.post<String>(Api.getCode())
                .upJson(json)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>?) {
                        timer.start()
                    }
                })
    }
}
