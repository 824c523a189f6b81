/*
 * Shows one order's product with its refund total and lets the user file a return or exchange
 * request for it. The screen opens through goBackGoodsActivity with an Int order id, and onCreate
 * stores that id, wires the back and submit buttons, then posts the session and id to the order
 * lookup endpoint. The JSON reply is parsed with Gson into OrderDetailBean and drawn by
 * showProductDetail. Submitting posts the session and the same id to the buy-back endpoint, then
 * toasts and closes on success; a failure from either request only shows its message in a centered
 * toast.
 */
package com.dorlanix.tm.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.OrderDetailBean
import com.dorlanix.tm.centerToast

import org.json.JSONObject

class BackGoodsActivity : AppCompatActivity() {


    /**
     * Delegated to Preference with key "session" and default ""; its value goes into the body of
     * both requests.
     */
    var session: String by Preference("session","")

    /**
     * Stays 0 until readParams runs, and is also 0 when the extra is missing; the requests are
     * then sent with 0.
     */
    var id:Int = 0

    companion object {
        /**
         * The id must stay an Int extra under "id", because readParams reads it with getIntExtra.
         */
        fun goBackGoodsActivity(context: Context,id:Int){
            val intent = Intent(context,BackGoodsActivity::class.java)
            intent.putExtra("id",id)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_goods)
        // Must come before getOrderDetail, because the request body reads id.
        readParams()
        initView()
        getOrderDetail()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.back).setOnClickListener({
            finish()
        })

        findViewById<TextView>(R.id.btnSubmit).setOnClickListener({
            submitBackGoods()
        })
    }

    private fun submitBackGoods(){
        val params = JSONObject()
        params.put("session",session)
        // The same id goes under "orderId" here but under "id" in the lookup, since each endpoint
        // has its own key.
        params.put("orderId",id)
        OkGo.post<String>(Api.saveBuyBack()).upJson(params).execute(object : MyCallback(){
            override fun onSuccess(response: String?) {
                // The response body is ignored, so any success ends the screen.
                centerToast(this@BackGoodsActivity,"退换申请成功，请耐心等待")
                finish()
            }

            override fun onFail(info: String) {
                centerToast(this@BackGoodsActivity,info)
            }
        })
    }

    private fun readParams(){
        id = intent.getIntExtra("id",0)
    }

    private fun getOrderDetail(){
        val params = JSONObject()
        params.put("session",session)
        params.put("id",id)
        OkGo.post<String>(Api.findOrderById()).upJson(params).execute(object : MyCallback(){
            override fun onSuccess(response: String) {
                val orderDetailBean: OrderDetailBean = Gson().fromJson(response,OrderDetailBean::class.java)
                showProductDetail(orderDetailBean)
            }

            override fun onFail(info: String) {
                centerToast(this@BackGoodsActivity,info)
            }
        })
    }

    // Upgrade orders carry the product at the top level, others inside the order
    private fun showProductDetail(orderDetailBean: OrderDetailBean){
        // Only upgrade == 1 takes the top-level product; any other value, 0 included, reads
        // order.product.
        if (orderDetailBean.order.upgrade==1){
            Glide.with(this).load(orderDetailBean.product.thumb).into(findViewById<ImageView>(R.id.productImage))
            findViewById<TextView>(R.id.productName).text = orderDetailBean.product.name
            // The quantity shows with an "x" prefix, e.g. count 3 gives "x3".
            findViewById<TextView>(R.id.count).text = "x"+orderDetailBean.order.count
            findViewById<TextView>(R.id.price).text = ""+orderDetailBean.product.price
            findViewById<TextView>(R.id.originalPrice).text = "（￥"+orderDetailBean.product.price+"）"
            // The refund is unit price times count, e.g. price 25 and count 3 give "￥75", while
            // originalPrice shows the unit price in brackets.
            findViewById<TextView>(R.id.backPrice).text = "￥"+orderDetailBean.product.price*orderDetailBean .order.count
        }else{
            Glide.with(this).load(orderDetailBean.order.product.thumb).into(findViewById<ImageView>(R.id.productImage))
            findViewById<TextView>(R.id.productName).text = orderDetailBean.order.product.name
            findViewById<TextView>(R.id.count).text = "x"+orderDetailBean.order.count
            findViewById<TextView>(R.id.price).text = ""+orderDetailBean.order.product.price
            findViewById<TextView>(R.id.originalPrice).text = "（￥"+orderDetailBean.order.product.price+"）"
            findViewById<TextView>(R.id.backPrice).text = "￥"+orderDetailBean.order.product.price*orderDetailBean .order.count
        }
    }
}
