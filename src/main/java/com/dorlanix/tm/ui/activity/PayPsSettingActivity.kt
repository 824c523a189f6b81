/*
 * Sets the payment password in up to three steps: the current password (step one), the new
 * password (step two) and a repeat of it (step three). Users whose App.user.isPayPassword is not 1
 * start directly at step two. Each PayPwdEditText enables its step button once entry finishes and
 * disables it again on noFinish. confirm compares the two new entries, posts them to
 * Api.setPayPassword(), then refreshes App.user through loginBySession and closes the screen one
 * second later.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View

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
import com.dorlanix.tm.ui.widget.PayPwdEditText
import kotlinx.android.synthetic.main.activity_pay_ps_setting.*

import org.json.JSONObject

class PayPsSettingActivity : AppCompatActivity() {

    var session by Preference("session","")

    /**
     * psOne stays "" when step one is skipped. Its length later decides whether a current-password
     * field is sent.
     */
    var psOne=""
    var psTwo=""
    var psThr=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_ps_setting)


        back.setOnClickListener { finish() }


        // A user flagged with an existing pay password (value 1) keeps step one. Anyone else skips
        // straight to entering a new one.
        if (App.user!!.isPayPassword!=1){
            one_step.visibility=View.GONE
            two_step.visibility=View.VISIBLE
        }

        payPsOne.initStyle(R.drawable.pay_ps_edit_bg,6,0.33f,R.color.pay_ps_edit_color,R.color.title_text,25)
        payPsOne.setOnTextFinishListener(object : PayPwdEditText.OnTextFinishListener {
            override fun onFinish(str: String?) {
                // The value is stored only on a finished entry. If the user erases digits,
                // noFinish disables the button but the last finished value stays in psOne.
                one_next.isEnabled=true
                psOne=str!!
            }

            override fun noFinish() {
                one_next.isEnabled=false
            }
        })

//        第一步
        one_next.setOnClickListener {
            one_step.visibility=View.GONE
            two_step.visibility=View.VISIBLE
        }

//        第二步
        payPsTwo.initStyle(R.drawable.pay_ps_edit_bg,6,0.33f,R.color.line,R.color.title_text,25)
        payPsTwo.setOnTextFinishListener(object : PayPwdEditText.OnTextFinishListener {
            override fun onFinish(str: String?) {
                two_next.isEnabled=true
                psTwo=str!!
            }

            override fun noFinish() {
                two_next.isEnabled=false
            }
        })

        two_next.setOnClickListener {
            two_step.visibility=View.GONE
            thr_step.visibility=View.VISIBLE
        }

//        第三步
        payPsThr.initStyle(R.drawable.pay_ps_edit_bg,6,0.33f,R.color.line,R.color.title_text,25)
        payPsThr.setOnTextFinishListener(object : PayPwdEditText.OnTextFinishListener {
            override fun onFinish(str: String?) {
                confirm.isEnabled=true
                psThr=str!!
            }

            override fun noFinish() {
                confirm.isEnabled=false
            }
        })

        two_next.setOnClickListener {
            two_step.visibility=View.GONE
            thr_step.visibility=View.VISIBLE
        }

        confirm.setOnClickListener {
            // Only the new password and its repeat are compared here. psOne is not checked locally
            // and is left for the server.
            if (psTwo==psThr) {
                val json = JSONObject()
                json.put("session", session)

                val userJson=JSONObject()
                // The new password goes nested under "user", while the current one is sent at top
                // level. For example: {"session":…, "user":{"payPassword":"123456"},
                // "payPassword":"654321"}.
                userJson.put("payPassword",psThr)
                json.put("user",userJson)

//                if 后面判断 判断是否是还用原密码修改，是则需要原密码字段，
                if (psOne.length>0){
                    json.put("payPassword",psOne)
                }

                OkGo.post<String>(Api.setPayPassword())
                        .upJson(json)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                centerToast("设置支付密码成功")
                                // loadUser is asynchronous. The delayed finish below does not wait
                                // for it, so App.user may update after this screen has closed.
                                loadUser()

                                // The activity closes 1000 ms after the success toast, whatever
                                // the state of the loadUser request.
                                Handler().postDelayed({
                                    finish()
                                }, 1000)
                            }

                            override fun onFail(info: String) {
                                centerToast(info)
                            }
                        })
            }else{
                centerToast("两次密码不正确")
            }
        }
    }
    /**
     * Does nothing when session is empty. Otherwise it copies session into Configure.SESSION and
     * logs in again with it, so App.user, including isPayPassword, reflects the server after the
     * change.
     */
    fun loadUser(){
        if (session.length>0) {
            Configure.SESSION = session

            val json = JSONObject()
            json.put("session", session)

            OkGo.post<String>(Api.loginBySession())
                    .upJson(json)
                    .execute(object : MyCallback() {
                        override fun onSuccess(response: String) {
                            val bean = Gson().fromJson(response, UserBean::class.java)
                            // App.user is replaced with the freshly parsed bean, not merged with
                            // the previous one. On failure the old App.user stays in place.
                            App.user = bean
                        }

                        override fun onFail(info: String) {
                            centerToast(info)
                        }
                    })
        }
    }
}
