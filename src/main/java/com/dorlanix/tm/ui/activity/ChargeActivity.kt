/*
 * Starts a top-up. The amount field enables the next button once it has any text. Pressing next
 * posts the session, the amount as an integer and payType 0 to create a charge order. The order id
 * from the response is passed, with the typed amount and true, to PayWayActivity, and this screen
 * then closes.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.centerToast
import org.json.JSONObject

class ChargeActivity : AppCompatActivity() {

    var session: String by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<EditText>(R.id.moneyEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button is enabled only while the field is non-empty; this checks length
                // only, not whether the text is a number.
                findViewById<TextView>(R.id.next).isEnabled = s!!.isNotEmpty()
            }

        })
        findViewById<TextView>(R.id.next).setOnClickListener { saveChargeOrder() }
    }


    private fun saveChargeOrder() {
        val json = JSONObject()
        json.put("session", session)
        // toInt throws NumberFormatException on text that is not a whole number, such as "12.5".
        json.put("money", findViewById<EditText>(R.id.moneyEdit).text.toString().toInt())
        json.put("payType", 0)
        OkGo.post<String>(Api.saveChargeOrder())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        // getString throws JSONException if the response has no "id" field.
                        val json = JSONObject(response)
                        PayWayActivity.goPayWayActivity(this@ChargeActivity, findViewById<EditText>(R.id.moneyEdit).text.toString(),
                                json.getString("id"), true)
                        // Finishing here takes this screen off the back stack once the payment
                        // screen is open.
                        finish()
                    }

                    override fun onFail(info: String) {
                        centerToast(info)
                    }

                })
    }

}
