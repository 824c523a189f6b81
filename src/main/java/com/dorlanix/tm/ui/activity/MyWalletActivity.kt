/*
 * Shows the user's wallet balance and links to the detail, charge and extract screens. Each time
 * the screen resumes, getMoney posts the stored session and parses the whole reply as a UserBean.
 * That bean fills the shared user field and the balance text. The extract button passes user.money
 * on to ExtractMoneyActivity.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.UserBean

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_mywallet.*
import org.json.JSONObject

class MyWalletActivity : AppCompatActivity() {

    lateinit var user: UserBean

    /**
     * Read through the Preference delegate under the key "session", with "" as the default; it is
     * the only value getMoney sends.
     */
    var session by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mywallet)

        back.setOnClickListener { finish() }

        walletDetail.setOnClickListener {
            startActivity(Intent(this, MyWalletDetailActivity::class.java))
        }

        walletCharge.setOnClickListener {
            startActivity(Intent(this, ChargeActivity::class.java))
        }

        walletExtract.setOnClickListener {
            if (::user.isInitialized) ExtractMoneyActivity.goExtractMoneyActivity(this, user.money)
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the balance is fetched again after returning from the charge or
        // extract screens.
        getMoney()
    }

    // 获取最新钻石
    fun getMoney() {
        val json = JSONObject()
        json.put("session", session)
        // The balance comes from the session-login endpoint with the body {"session": ...}; the
        // reply describes the whole user, not only the money.
        OkGo.post<String>(Api.loginBySession()).upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        // This is the only assignment of the lateinit user; the extract button
                        // reads user.money, so it does nothing until a fetch has succeeded.
                        user = Gson().fromJson(response, UserBean::class.java)
                        // money is a string and is parsed as a number; "0.00" keeps two
                        // decimals, so 12.5 shows as "12.50".
                        val number = java.lang.Double.parseDouble(user.money)
                        val decimalFormat = DecimalFormat("0.00")
                        balance.text = decimalFormat.format(number)
                    }

                    // A failed fetch changes nothing, so the balance text and user keep their
                    // previous state.
                    override fun onFail(info: String?) {

                    }

                })
    }
}
