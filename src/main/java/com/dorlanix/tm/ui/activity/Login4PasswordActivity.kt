/*
 * Password login screen that clears any stored session when it opens, then signs the user in
 * either with account and password or through WeChat. The password path posts both fields as JSON
 * to the login endpoint. The WeChat path only sends an authorization request through the WeChat
 * SDK, and the reply later arrives as a WXLoginEvent over EventBus, whose value is posted to the
 * WeChat login endpoint. Both success handlers parse a UserBean, store it in App.user, the
 * persisted session and Configure.SESSION, then close this screen and open MainActivity after one
 * second. EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View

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
import com.dorlanix.tm.message.WXLoginEvent
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.login4password_acitivty.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class Login4PasswordActivity : AppCompatActivity() {


    /**
     * Current text lengths of the two input fields, kept by the watchers in initLoginState; login
     * is enabled only when both are above zero, so an account "ab" with an empty password (2 and
     * 0) leaves it disabled.
     */
    var accountNum = 0
    var passwordNum = 0
    //登录
    var api: IWXAPI? = null
    /**
     * Delegated to Preference under the key "session" with an empty default, so each assignment
     * writes through to that stored value.
     */
    var session by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login4password_acitivty)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
        register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(this@Login4PasswordActivity, RegisterActivity::class.java))
            }

        })
        forgetPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivity(Intent(this@Login4PasswordActivity, FindPasswordOneActivity::class.java))
            }

        })
        login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                doLogin()
            }

        })
        initLoginState()
        initWeChatLogin()
        // Clearing both the persisted and the in-memory session means opening this screen drops
        // any earlier login before a new one succeeds.
        session = ""
        Configure.SESSION = ""
        // Without this registration onEvent never receives the WeChat result.
        EventBus.getDefault().register(this)
    }

    private fun initWeChatLogin() {
        weChatLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The SDK handle is created on the first tap and reused on later taps.
                if (api == null) {
                    api = WXAPIFactory.createWXAPI(this@Login4PasswordActivity, App.WXAPPID, true)
                }
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wx_login_duzun"
                // This only starts authorization; the outcome is handled in onEvent once a
                // WXLoginEvent is posted.
                api!!.sendReq(req)
            }
        })
    }

    private fun doLogin() {
        val obj = JSONObject()
        obj.put("username", accountEdit.text)
        obj.put("password", passwordEdit.text)
        OkGo.post<String>(Api.login()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String?) {
                centerToast(this@Login4PasswordActivity, "登陆成功")
                // The body is assumed non-null and parsed straight into a UserBean whose session
                // feeds both stores below.
                val user: UserBean = Gson().fromJson(response!!, UserBean::class.java)
                App.user = user
                session = user.session
                Configure.SESSION = user.session
                // Finishing and starting MainActivity are deferred by 1000 ms, so the success
                // toast shows while this screen is still up.
                Handler().postDelayed({
                    finish()
                    startActivity(Intent(this@Login4PasswordActivity, MainActivity::class.java))
                }, 1000)
            }

            override fun onFail(info: String) {
                centerToast(this@Login4PasswordActivity, info)
            }

        })
    }

    private fun initLoginState() {
        accountEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                accountNum = s.length
                // Both watchers apply the same check, using the freshly changed length and the
                // other field's stored one.
                login.isEnabled = accountNum > 0 && passwordNum > 0
            }

        })
        passwordEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                passwordNum = s.length
                login.isEnabled = accountNum > 0 && passwordNum > 0
            }

        })
    }

    /**
     * MAIN mode delivers the event on the UI thread, so the toasts and the Handler here run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(msg: WXLoginEvent) {
        val obj = JSONObject()
        // The event's msg value is sent as the "code" field of the WeChat login request.
        obj.put("code", msg.msg)
        OkGo.post<String>(Api.wxlogin()).upJson(obj).execute(object : MyCallback() {
            override fun onSuccess(response: String?) {
                centerToast(this@Login4PasswordActivity, "登陆成功")
                val user: UserBean = Gson().fromJson(response!!, UserBean::class.java)
                App.user = user
                session = user.session
                Configure.SESSION = user.session
                Handler().postDelayed({
                    finish()
                    startActivity(Intent(this@Login4PasswordActivity, MainActivity::class.java))
                }, 1000)
            }

            override fun onFail(info: String) {
                centerToast(this@Login4PasswordActivity, info)
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Runs the pending callback's postExec only when Configure.CALLBACK has been set.
        Configure.CALLBACK?.postExec()
    }


}
