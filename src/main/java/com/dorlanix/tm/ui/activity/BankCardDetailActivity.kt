/*
 * Shows one bound bank card and lets the user unbind it. The card id comes from the intent extra
 * "id", and onCreate fetches the card's details by posting the session and id to the detail
 * endpoint. On success the JSON becomes a BankCardBean and masked card, name and phone text is
 * written to the views. Delete opens a confirmation dialog, and only its confirm click sends the
 * delete request, which closes the screen on success.
 */
package com.dorlanix.tm.ui.activity

import android.support.v7.app.AppCompatActivity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.BankCardBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.IosDialog
import org.json.JSONObject

class BankCardDetailActivity : AppCompatActivity() {


    var session: String by Preference("session", "")

    /**
     * Defaults to 0 when the intent has no "id" extra.
     */
    var id = 0

    /**
     * Assigned only in the detail request's success callback; it is not read before then.
     */
    lateinit var bean: BankCardBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_card_detail)
        id = intent.getIntExtra("id", 0)
        initView()
        getCardDetail()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.delete).setOnClickListener {
            deleteBankingCard()
        }
    }


    private fun getCardDetail() {
        val json = JSONObject()
        json.put("session", session)
        json.put("id", id)
        OkGo.post<String>(Api.findBankingCardById())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        bean = Gson().fromJson(response, BankCardBean::class.java)
                        // Shows the card type plus the last four digits, e.g. "6222000011112345"
                        // gives "(2345)"; cardNumber needs at least four characters.
                        findViewById<TextView>(R.id.cardType).text = "" + bean.cardType + "(" + bean.cardNumber.substring(bean.cardNumber.length - 4) + ")"
                        // replace swaps every occurrence of the first character, e.g. "王小王"
                        // becomes "*小*".
                        findViewById<TextView>(R.id.name).text = bean.realname.replace(bean.realname[0].toString(), "*")
                        // Replaces characters 3 to 6, e.g. "13812345678" becomes "138****5678";
                        // the phone needs at least seven characters.
                        findViewById<TextView>(R.id.phone).text = bean.phone.replaceRange(3, 7, "****")
                    }

                    override fun onFail(info: String) {
                        centerToast(info)
                    }

                })
    }


    private fun deleteBankingCard() {
        IosDialog.showIosDialog(this,"确定解除绑定吗", View.OnClickListener {
            val json = JSONObject()
            json.put("session", session)
            json.put("id", id)
            OkGo.post<String>(Api.deleteBankingCard())
                    .upJson(json)
                    .execute(object : MyCallback() {
                        override fun onSuccess(response: String?) {
                            finish()
                            // The dialog is dismissed on both success and failure, once the
                            // request has finished.
                            IosDialog.dismissDialog()
                        }

                        override fun onFail(info: String) {
                            centerToast(info)
                            IosDialog.dismissDialog()
                        }

                    })
        })

    }

}
