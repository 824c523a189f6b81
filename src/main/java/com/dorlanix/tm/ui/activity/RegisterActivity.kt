/*
 * Runs the phone sign-up screen: the user enters a phone number, a verification code and the same
 * password twice, and the register button is enabled only while all four fields are non-empty.
 * Tapping the code button starts the countdown, then posts the phone number to the code endpoint.
 * Registering first compares the two passwords, then posts username, password and code. On success
 * the parsed UserBean is stored in App.user, and its session is written to both the persisted
 * preference and Configure.SESSION before MainActivity opens one second later.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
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
import com.dorlanix.tm.toast
import kotlinx.android.synthetic.main.register_activity.*
import org.json.JSONObject

class RegisterActivity:AppCompatActivity() {
    /**
     * Current text lengths of the four input fields, set by the watchers in initNextConfirm; only
     * whether each is above zero is used.
     */
    var accountNum=0
    var codeNum=0
    var passwordNum=0
    var passwordTwoNum=0

    /**
     * Backed by the Preference delegate under the key "session" with default "", so assigning it
     * persists the value; it is written only after a successful registration.
     */
    var session by Preference("session","")

    /**
     * A 60-second countdown ticking once per second. The button stays disabled while it runs, so
     * no second code can be requested until onFinish re-enables it. Cancelled in onDestroy.
     */
    private val timer = object: CountDownTimer(60000,1000){
        override fun onFinish() {
            getCode.isEnabled=true
            getCode.setText(R.string.re_get_code)
        }

        override fun onTick(millisUntilFinished: Long) {
            getCode.isEnabled=false
            // Integer division truncates the remaining time, so 59400 ms shows as "59s".
            getCode.text = "${(millisUntilFinished/1000).toString()+"s"}"
        }

    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_activity)
        back.setOnClickListener{finish()}
        register.setOnClickListener{doRegister()}
        agreement.setOnClickListener { AgreementActivity.goWebActivity("http://app.example/agreement.html",this@RegisterActivity) }
        // Both helpers attach listeners to views from register_activity, so they must run after
        // setContentView.
        initGetCode()
        initNextConfirm()
    }

    override fun onDestroy() {
        // Stops the countdown so its callbacks no longer update the button after the activity is
        // gone.
        timer.cancel()
        super.onDestroy()
    }
    private fun initGetCode(){
        getCode.setOnClickListener {
            // Only checks that the number is non-empty. The countdown starts before the request,
            // so the button stays disabled for 60 s even when onFail reports an error.
            if(accountEdit.length()>0){
                timer.start()
                getCode()
            }else{
                toast("请输入手机号")
            }
        }
    }
    private fun getCode(){
        val json= JSONObject()
        // Request body is {"phone": <number>, "isTest": false}; a successful response is ignored
        // and only failures are shown.
        json.put("phone",accountEdit.text.toString())
        json.put("isTest",false)
        OkGo.post<String>(Api.getCode()).upJson(json).execute(object :MyCallback(){
            override fun onSuccess(response: String?) {

            }

            override fun onFail(info: String) {
                centerToast(info)
            }
        })


    }
    private fun doRegister(){
        // A mismatch, for example "abc" against "abd", stops here before any request is sent.
        if(passwordOneEdit.text.toString()!=passwordTwoEdit.text.toString()){
            centerToast("两次密码不一致")
            return
        }
        val json=JSONObject()
        json.put("username",accountEdit.text.toString())
        json.put("password",passwordOneEdit.text.toString())
        // The phone number from accountEdit is sent as the username.
        json.put("code",codeEdit.text.toString())
        OkGo.post<String>(Api.regist()).upJson(json).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                centerToast("注册成功")
                val bean = Gson().fromJson(response,UserBean::class.java)
                App.user = bean
                // The session goes to the persisted preference and to Configure.SESSION, so both
                // hold the same value.
                session=bean.session
                Configure.SESSION = bean.session
                // MainActivity starts 1000 ms later; this activity is not finished here and stays
                // on the back stack.
                Handler().postDelayed({startActivity(Intent(this@RegisterActivity, MainActivity::class.java))},1000)

            }

            override fun onFail(info: String) {
                centerToast(info)
            }
        })
    }


    private fun initNextConfirm(){
        accountEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                accountNum=s.length
                // The same four-way check is repeated in every watcher, so whichever field changes
                // last decides the button; with account "138", code "" and both passwords filled,
                // codeNum is 0 and register stays disabled.
                register.isEnabled= (accountNum>0)&&(codeNum>0)&&(passwordNum>0)&&(passwordTwoNum>0)
            }
        })
        codeEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                codeNum=s.length
                register.isEnabled= (accountNum>0)&&(codeNum>0)&&(passwordNum>0)&&(passwordTwoNum>0)
            }
        })
        passwordOneEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                passwordNum=s.length
                register.isEnabled= (accountNum>0)&&(codeNum>0)&&(passwordNum>0)&&(passwordTwoNum>0)
            }
        })
        passwordTwoEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                passwordTwoNum=s.length
                register.isEnabled= (accountNum>0)&&(codeNum>0)&&(passwordNum>0)&&(passwordTwoNum>0)
            }
        })

    }

}
