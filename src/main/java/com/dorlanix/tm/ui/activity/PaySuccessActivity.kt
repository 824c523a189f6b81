/*
 * Shows a payment result screen built from the launching Intent's money, type, orderId and
 * productType extras. Buttons close the screen or open the order list. If the order id is non-zero
 * and productType is 1, the upgrade button appears and the upgrade dialog opens at once. A WeChat
 * payment also gets a dialog leading to the order list.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.ui.widget.IosDialog
import kotlinx.android.synthetic.main.activity_pay_success.*

class PaySuccessActivity : AppCompatActivity() {

    // Read through the Preference delegate under the key "session"; used here only to build the
    // upgrade page URLs.
    var session: String by Preference("session","")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_success)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        back.setOnClickListener {
            finish()
        }
        success.setOnClickListener {
            finish()
        }
        //支付金额
        pay_total.text = "¥ "+intent.getStringExtra("money")
        //支付方式
        val type = intent.getIntExtra("type",0)
        // A type matching none of the three constants leaves payWay and payWayIcon as the layout
        // defines them.
        if (type == Constant.PAY_WAY_WECHAT) {
            payWay.text = "微信"
        } else if (type == Constant.PAY_WAY_ALIPAY) {
            payWay.text = "支付宝"
        } else if (type == Constant.PAY_WAY_WALLET) {
            payWay.text = "我的钻石"
            payWayIcon.setImageResource(R.mipmap.pay_success_diamond)
        }
        //支付订单详情
        goOrder.setOnClickListener {
            startActivity(Intent(this,MyOrderActivity::class.java))
        }
        upgrade.setOnClickListener {
            showUpgradeDialog()
        }
        // A missing orderId reads as 0 and skips the upgrade offer; orderId 42 with productType 1
        // shows it.
        if (intent.getIntExtra("orderId", 0) !=0 ){
            if (intent.getIntExtra("productType",0) == 1) {
                upgrade.visibility = View.VISIBLE
                showUpgradeDialog()
            }
        }

        //微信
        if (type == Constant.PAY_WAY_WECHAT) {
            // Runs after the upgrade check, so a WeChat payment for an upgradable product opens
            // both dialogs, this one last.
            showWxIosDialog()
        }

    }

    fun showUpgradeDialog(){
        val v = layoutInflater.inflate(R.layout.upgrade_dialog, null)
        val iosDialog = IosDialog(this, R.style.customDialog, v)
        val egg = v.findViewById<ImageView>(R.id.egg)
        val close = v.findViewById<ImageView>(R.id.close)
        val apple = v.findViewById<ImageView>(R.id.apple)
        egg.setOnClickListener {
            // For orderId 42 this opens EGGURL + "/?sessionid=" + session +
            // "&orderid=42&platform=1", then closes this screen.
            H5GameActivity.goWebActivity(Api.EGGURL+"/?sessionid="+session+"&orderid="+intent.getIntExtra("orderId",0)+"&platform=1",this)
            finish()
        }
        apple.setOnClickListener {
            H5GameActivity.goWebActivity(Api.APPLEURL+"/?sessionid="+session+"&orderid="+intent.getIntExtra("orderId",0)+"&platform=1",this)
            finish()
        }
        close.setOnClickListener {
            iosDialog.dismiss()
        }
        iosDialog.show()
    }

    fun showWxIosDialog(){
        IosDialog.showIosDialog(this,"微信购买可升级商品可在订单页面进行升级"){
            startActivity(Intent(this,MyOrderActivity::class.java))
        }
    }
}
