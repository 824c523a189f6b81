/*
 * Lets the user choose WeChat, Alipay or wallet payment for an order collection or a top-up, then
 * starts that payment. goPayWayActivity passes the amount, the order id and the top-up flag as
 * extras, and onCreate reads them through getPayParam. Tapping a pay row stores its code in
 * currentPayWay and enables the confirm button. goPay then branches on that code: WeChat posts to
 * the server for signed prepay data and hands it to WXPayUtils, while the wallet asks for the pay
 * password in a popup and posts it. WeChat completion arrives as a PaySuccessEvent on the
 * EventBus, but the wallet request opens the success screen itself.
 */
package com.dorlanix.tm.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow

import com.lzy.okgo.OkGo
import com.dorlanix.tm.App
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.message.PaySuccessEvent
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.ui.widget.CustomPopWindow
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.ui.widget.PayPwdEditText
import com.dorlanix.tm.wxapi.WXPayUtils

import kotlinx.android.synthetic.main.activity_pay_way.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class PayWayActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Read and written through the Preference delegate under the key "session", with an empty
     * string as default; every payment request sends it in its JSON body.
     */
    var session: String by Preference("session", "")
    /**
     * Pay way code set in onClick: 1 is Alipay, 2 is WeChat and 4 is wallet. It stays 0 until a
     * row is tapped, and with 0 goPay matches no branch and does nothing.
     */
    var currentPayWay = 0
    /**
     * Assigned only in showPasswordInput; the close icon and walletPay's success callback both
     * dismiss it, so they must run only after the popup has been built.
     */
    lateinit var mPayPsPopWindow: CustomPopWindow
    var orderCollectionId: String=""
    var money: String=""
    /**
     * True for a balance top-up, which hides the wallet row and routes WeChat payment and success
     * handling to the charge endpoint and screen.
     */
    var isCharge: Boolean=false

    companion object {
        /**
         * Each extra put here is read back by getPayParam under the same key.
         */
        fun goPayWayActivity(context: Context, money: String, orderCollectionId: String,isCharge:Boolean) {
            val intent = Intent(context, PayWayActivity::class.java)
            intent.putExtra("money", money)
            intent.putExtra("orderCollectionId", orderCollectionId)
            intent.putExtra("isCharge", isCharge)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_way)
        back.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }

        })
        aliPay.setOnClickListener(this)
        weChatPay.setOnClickListener(this)
        walletPay.setOnClickListener(this)
        confirm.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                goPay()
            }
        })
        // Setting the click listener above makes the button clickable, so it is turned off
        // afterwards; onClick turns it back on once a pay way is picked.
        confirm.isClickable = false

        getPayParam()
        // Registered after the extras are read, so onEvent always sees money and isCharge;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 拿到订单的编号、金额以及是否为充值
     */
    private fun getPayParam() {
        orderCollectionId = intent.getStringExtra("orderCollectionId")
        money = intent.getStringExtra("money")
        isCharge = intent.getBooleanExtra("isCharge", false)

        if(isCharge){
            // A top-up cannot be paid from the wallet, so its row is hidden and code 4 cannot be
            // chosen.
            walletPay.visibility = View.GONE
        }
    }

    /**
     * Only the three pay rows use this listener, so each tap sets currentPayWay to 1, 2 or 4. For
     * example, tapping weChatPay gives 2 and checks only weChatPayCheck.
     */
    override fun onClick(v: View) {
        confirm.isClickable = true
        confirm.setBackgroundColor(obtainColor(R.color.main_color))

        //根据id来判断支付方式
        currentPayWay = when (v.id) {
            R.id.aliPay -> 1
            R.id.walletPay -> 4
            R.id.weChatPay -> 2
            else -> 0
        }
        payWayChoose(currentPayWay)
    }

    private fun payWayChoose(payWay:Int){
        // Clears all three checks first so that only one pay way ever shows as selected.
        resetPayWayChoose()
        when(payWay){
            1->{
                alipayCheck.isChecked = true
            }
            2->{
                weChatPayCheck.isChecked = true
            }
            4->{
                walletCheck.isChecked = true
            }
        }
    }

    private fun resetPayWayChoose(){
        alipayCheck.isChecked = false
        weChatPayCheck.isChecked = false
        walletCheck.isChecked = false
    }

    /**
     * 支付
     */
    private fun goPay() {
        when(currentPayWay){
            2->{
                // WeChat payment starts only after the user confirms this dialog; the dialog is
                // dismissed after wxPay has sent its request.
                IosDialog.showIosDialog(this,"\"优品购\"想要打开\"微信支付\"",object :View.OnClickListener{
                    override fun onClick(v: View) {
                        wxPay()
                        IosDialog.dismissDialog()
                    }
                })
            }
            1->{
                IosDialog.showIosDialog(this,"\"优品购\"想要打开\"支付宝\"",object :View.OnClickListener{
                    override fun onClick(v: View) {
                        IosDialog.dismissDialog()
                    }
                })
            }
            4->{
                //先判断用户是否设置支付密码
                if (App.user!!.isPayPassword == 0) {
                    IosDialog.showIosDialog(this, "请设置支付密码", View.OnClickListener {
                        startActivity(Intent(this, PayPsSettingActivity::class.java))
                        IosDialog.dismissDialog()
                    })
                }else{
                    showPasswordInput(orderCollectionId)
                }

            }
        }
    }

    /**
     * 微信支付
     */
    private fun wxPay(){
        // Top-ups and orders post to different endpoints under different id keys (chargeOrderId
        // versus orderCollectionId), but both handle the same signed reply fields.
        if(isCharge){
            val payParams = JSONObject()
            payParams.put("session", session)
            payParams.put("chargeOrderId", orderCollectionId)

            OkGo.post<String>(Api.payWxChargeOrder())
                    .upJson(payParams)
                    .execute(object :MyCallback(){
                        override fun onSuccess(response: String?) {
                            //调用微信支付的方法
                            val j = JSONObject(response)
                            WXPayUtils.WXPayBuilder()
                                    .setAppId(App.WXAPPID)
                                    .setPartnerId(App.WXPartnerId)
                                    .setPrepayId(j.getString("prepayid"))
                                    .setPackageValue("Sign=WXPay")
                                    .setNonceStr(j.getString("noncestr"))
                                    .setTimeStamp(j.getString("timestamp"))
                                    .setSign(j.getString("sign"))
                                    .build()
                                    .toWXPay(this@PayWayActivity)
                        }

                        override fun onFail(info: String) {
                            this@PayWayActivity.centerToast(info)
                        }

                    })
        }else {
            val payParams = JSONObject()
            payParams.put("session", session)
            payParams.put("orderCollectionId", orderCollectionId)

            OkGo.post<String>(Api.payWxOrderCollection())
                    .upJson(payParams)
                    .execute(object : MyCallback() {
                        override fun onSuccess(response: String?) {
                            val j = JSONObject(response)
                            WXPayUtils.WXPayBuilder()
                                    .setAppId(App.WXAPPID)
                                    .setPartnerId(App.WXPartnerId)
                                    .setPrepayId(j.getString("prepayid"))
                                    .setPackageValue("Sign=WXPay")
                                    .setNonceStr(j.getString("noncestr"))
                                    .setTimeStamp(j.getString("timestamp"))
                                    .setSign(j.getString("sign"))
                                    .build()
                                    .toWXPay(this@PayWayActivity)
                        }

                        override fun onFail(info: String) {
                            this@PayWayActivity.centerToast(info)
                        }

                    })
        }
    }

    /**
     * Delivered on the main thread when a PaySuccessEvent is posted. It opens
     * ChargeSuccessActivity for a top-up, or otherwise PaySuccessActivity marked as a WeChat
     * payment, with both screens receiving the amount from the intent; then it closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(msg: PaySuccessEvent) {
        if(isCharge){
            val intent = Intent(this, ChargeSuccessActivity::class.java)
            intent.putExtra("money", money)
            startActivity(intent)
        }else {
            //跳转到支付成功页面
            val intent = Intent(this, PaySuccessActivity::class.java)
            intent.putExtra("money", money)
            intent.putExtra("type", Constant.PAY_WAY_WECHAT)
            startActivity(intent)
        }
        finish()
    }

    /**
     * 钱包支付
     */
    fun walletPay(orderCollectionId:String,payPassword:String){
        val payParams = JSONObject()
        payParams.put("session", session)
        payParams.put("orderCollectionId", orderCollectionId)
        payParams.put("payPassword", payPassword)
        OkGo.post<String>(Api.payOrderCollection())
                .upJson(payParams)
                .execute(object :MyCallback(){
                    override fun onSuccess(response: String?) {
                        // The success screen takes its amount from orderCollection.amount in the
                        // reply, not from the intent. It takes the order id and product type from
                        // the first entry of orders only.
                        var j = JSONObject(response)
                        //跳转到支付成功页面
                        val intent = Intent(this@PayWayActivity, PaySuccessActivity::class.java)
                        intent.putExtra("money", j.getJSONObject("orderCollection").getDouble("amount").toString())
                        intent.putExtra("type", Constant.PAY_WAY_WALLET)
                        intent.putExtra("orderId",j.getJSONObject("orderCollection").getJSONArray("orders").getJSONObject(0).getInt("id"))
                        intent.putExtra("productType",j.getJSONObject("orderCollection").getJSONArray("orders").getJSONObject(0).getJSONObject("product").getInt("type"))
                        startActivity(intent)
                        // Closing the popup restores full window alpha through its dismiss
                        // listener before this screen finishes.
                        mPayPsPopWindow.dissmiss()
                        finish()
                    }

                    // On failure the password popup stays open and the message is shown as a
                    // centred toast.
                    override fun onFail(info: String) {
                        this@PayWayActivity.centerToast(info)
                    }

                })
    }

    private fun showPasswordInput(orderCollectionId:String){
        val contentView = layoutInflater.inflate(R.layout.pay_ps_view, null)
        val payPs = contentView.findViewById<PayPwdEditText>(R.id.payPs)
        // The listener refers to mPayPsPopWindow, which is assigned below before the popup can be
        // shown or tapped.
        contentView.findViewById<ImageView>(R.id.dismiss).setOnClickListener { mPayPsPopWindow.dissmiss() }
        payPs.initStyle(R.drawable.pay_ps_edit_bg, 6, 0.33f, R.color.pay_ps_edit_color, R.color.title_text, 30)
        payPs.setOnTextFinishListener(object :PayPwdEditText.OnTextFinishListener{
            // Called once the password field is filled; the entered string is posted as
            // payPassword together with the order id.
            override fun onFinish(str: String) {
                walletPay(orderCollectionId,str)
            }

            override fun noFinish() {

            }

        })
        // Builds a full-width popup 380 dp tall, shown at the bottom of the screen using confirm
        // as the anchor view; touching outside it closes it.
        mPayPsPopWindow = CustomPopWindow.PopupWindowBuilder(this)
                .size(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(380f))
                .setView(contentView)
                .setOutsideTouchable(true)
                .setOnDissmissListener(object :PopupWindow.OnDismissListener{
                    override fun onDismiss() {
                        setBackgroundAlpha(1f)
                    }
                })
                .setAnimationStyle(R.style.pop_style)
                .create()
                .showAtLocation(confirm, Gravity.BOTTOM, 0, 0)
        // Dims the activity window to 0.3 alpha while the popup is showing; the dismiss listener
        // sets it back to 1.
        setBackgroundAlpha(0.3f)


    }

    /**
     * 设置添加屏幕的背景透明度
     * @param bgAlpha
     */
    private fun setBackgroundAlpha(bgAlpha: Float) {
        // The alpha is changed on the attributes object and then assigned back to
        // window.attributes, because the window applies the change only on that assignment.
        val lp = window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        window.attributes = lp
    }

}
