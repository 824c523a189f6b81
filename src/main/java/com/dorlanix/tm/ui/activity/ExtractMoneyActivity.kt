/*
 * Lets the user withdraw an amount to a chosen bank card. It is started through
 * goExtractMoneyActivity with the available amount as the "price" extra. A card is picked in
 * BankCardActivity, opened with request code 0, and comes back through onActivityResult into
 * cardBean. The next button sends session, card id and amount to savewithdrawDeposit. On success
 * it opens the success screen and closes this one.
 */
package com.dorlanix.tm.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.BankCardBean
import com.dorlanix.tm.centerToast

import kotlinx.android.synthetic.main.activity_extract_money.*

import org.json.JSONObject

class ExtractMoneyActivity : AppCompatActivity() {

    var cardBean: BankCardBean? = null
    var session: String by Preference("session", "")
    /**
     * Available amount as text, taken from the intent and copied into the field by the all-money
     * button.
     */
    var price = ""

    companion object {
        fun goExtractMoneyActivity(context: Context, price: String) {
            val intent = Intent(context, ExtractMoneyActivity::class.java)
            intent.putExtra("price", price)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extract_money)

        initView()

    }

    private fun initView() {

        back.setOnClickListener {
            finish()
        }

        price = intent.getStringExtra("price")
        // Shows the available amount inside a fixed label.
        ableMoney.text = "可提现金额${price}元"

        allMoney.setOnClickListener {
            moneyEdit.setText(price)
        }

        moneyEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button state is recalculated only when the text changes, using the checkbox
                // state at that moment. Non-empty text with the checkbox ticked enables it.
                next.isEnabled = s!!.isNotEmpty() && checkBox.isChecked
            }
        })

        card.setOnClickListener {
            goCardActivity()
        }

        next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without a selected card, the request is not sent and a toast is shown instead.
                if (cardBean == null) {
                    centerToast(this@ExtractMoneyActivity, "请选择银行卡")
                } else {
                    // The amount is parsed as an Int. A value of 0 shows a toast and sends
                    // nothing.
                    if (moneyEdit.text.toString().toInt() == 0) {
                        centerToast(this@ExtractMoneyActivity, "提现金额必须大于0")
                    } else {
                        val obj = JSONObject()
                        obj.put("session", session)
                        // Id of the card returned by BankCardActivity.
                        obj.put("bankingCardId", cardBean?.id)
                        obj.put("money", moneyEdit.text.toString().toInt())

                        OkGo.post<String>(Api.savewithdrawDeposit()).upJson(obj).execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                // Passes the entered amount text on to the success screen before
                                // closing this one.
                                ExtractSuccessActivity.goExtractSuccessActivity(this@ExtractMoneyActivity, moneyEdit.text.toString())
                                finish()
                            }

                            override fun onFail(info: String) {
                                centerToast(this@ExtractMoneyActivity, info)
                            }
                        })
                    }
                }
            }
        })
    }


    private fun goCardActivity() {
        val intent = Intent(this@ExtractMoneyActivity, BankCardActivity::class.java)
        // The flag opens the card list in choose mode so it returns a card.
        intent.putExtra("flag", Constant.CHOOSE_CARD_FLAG)
        // Request code 0 must match the check in onActivityResult.
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            cardBean = data.getParcelableExtra("cardBean")
            // The label is the card type followed by the last four digits in brackets. For
            // example, type "X" with number "6222001234" gives "X(1234)".
            card.text = "" + cardBean!!.cardType + "(" + cardBean!!.cardNumber.substring(cardBean!!.cardNumber.length - 4) + ")"
        }
    }
}
