/*
 * Runs the first step of password recovery, where the user enters a phone number, requests a
 * verification code and types it in. Tapping get-code with a non-empty phone starts the 60-second
 * timer and posts the phone to the code endpoint. The timer keeps that button disabled until it
 * runs out. Two text watchers keep accountNum and codeNum equal to the field lengths and set the
 * next button's background and clickability from them. doNext passes the typed code and phone to
 * FindPasswordTwoActivity, which sends them with the new password.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lzy.okgo.OkGo
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.toast
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import org.json.JSONObject

class FindPasswordOneActivity: AppCompatActivity() {

    /**
     * These hold the lengths of the phone and code fields, as set by the watchers. The next button
     * is styled as enabled only while both are above zero.
     */
    var accountNum = 0
    var codeNum = 0
    var code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.find_password_one_activity)

            findViewById<ImageView>(R.id.back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.next).setOnClickListener {
            doNext()
        }

        initGetCode()
        initNextConfirm()
    }

    override fun onDestroy() {
        // Cancelling here stops onTick and onFinish from touching this activity's views after it
        // is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    private fun doNext() {
        // Only the code field is checked here; the phone is passed on exactly as typed.
        if (findViewById<EditText>(R.id.codeEdit).text.isNotEmpty()) {

            val intent = Intent(this,FindPasswordTwoActivity::class.java)
            // The code is not verified on this screen. It travels as an extra and is submitted
            // with the new password on the next screen.
            intent.putExtra("code",findViewById<EditText>(R.id.codeEdit).text.toString())
            intent.putExtra("phone",findViewById<EditText>(R.id.accountEdit).text.toString())
            startActivity(intent)
        } else {
            centerToast("请输入验证码")
        }
    }

    /**
     * Counts down 60 s in 1 s ticks and shows whole seconds left, e.g. 59500 ms shows "59s". The
     * button stays disabled until onFinish re-enables it. Cancelled in onDestroy.
     */
    private val timer = object :CountDownTimer(60000,1000) {
        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.getCode).isEnabled = false
            findViewById<TextView>(R.id.getCode).text = "${millisUntilFinished/1000}s"
        }

        override fun onFinish() {
            findViewById<TextView>(R.id.getCode).isEnabled = true
            findViewById<TextView>(R.id.getCode).setText(R.string.re_get_code)
        }


    }

    private fun initGetCode() {

        findViewById<TextView>(R.id.getCode).setOnClickListener {
            // Any non-empty phone text is accepted, so a single character is enough to start the
            // timer and the request.
            if (findViewById<EditText>(R.id.accountEdit).length() >0) {
                // The timer starts before the request is sent. Because onFail only shows a toast,
                // a failed request still leaves the button locked for the full 60 s.
                timer.start()
                requestCode()
            } else {
                toast("请输入手机号")
            }
        }
    }

    private fun requestCode() {

        val json = JSONObject()
        json.put("phone",findViewById<EditText>(R.id.accountEdit).text.toString())
        json.put("isTest",false)
        OkGo.post<String>(Api.getCode())
                .upJson(json)
                .execute(object : MyCallback() {
                    // No UI change is needed on success, because the countdown is already running.
                    override fun onSuccess(response: String?) {
                    }

                    override fun onFail(info: String) {
                        centerToast(info)
                    }
                })
    }

    private fun initNextConfirm() {

        findViewById<EditText>(R.id.accountEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            // Both watchers apply the same rule, so the order in which the fields are filled does
            // not matter. For example, with 11 phone characters and an empty code, next stays
            // disabled until the first code character is typed.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                accountNum = s.length
                if (accountNum >0&&codeNum >0) {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.next_able_background)
                    findViewById<TextView>(R.id.next).isClickable = true
                } else {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.next_unable_background)
                    findViewById<TextView>(R.id.next).isClickable = false
                }
            }
        })


        findViewById<EditText>(R.id.codeEdit).addTextChangedListener(object : TextWatcher {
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
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.next_able_background)
                    findViewById<TextView>(R.id.next).isClickable = true
                } else {
                    findViewById<TextView>(R.id.next).setBackgroundResource(R.drawable.next_unable_background)
                    findViewById<TextView>(R.id.next).isClickable = false
                }
            }
        })
    }
}
