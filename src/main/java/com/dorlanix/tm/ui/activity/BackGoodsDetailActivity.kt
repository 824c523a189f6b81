/*
 * Shows the details of one return or exchange request. The id arrives as a String extra and is
 * read after initView has wired the back button and the service entry, which opens ServiceActivity
 * with the session. getOrderDetail posts the session and id to the buy-back lookup, parses the
 * reply into bean and calls showData. showData fills in the product, order number, request id,
 * creation time, refund amount and status.
 */
package com.dorlanix.tm.ui.activity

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
import com.dorlanix.tm.bean.BackDetailBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.DrawableTextView
import com.dorlanix.tm.util.TimeUtils

import org.json.JSONObject

class BackGoodsDetailActivity : AppCompatActivity() {

    var session: String by Preference("session","")
    var id:String=""
    /**
     * Set only in onSuccess, so reading it before a successful reply throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bean:BackDetailBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_goods_detail)
        initView()
        readParams()
        getOrderDetail()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.back).setOnClickListener({
            finish()
        })

        findViewById<DrawableTextView>(R.id.service).setOnClickListener({
            // Hands the stored session to the service screen.
            ServiceActivity.goServiceActivity(this,session)
        })
    }

    private fun readParams(){
        // The caller must put a String extra under "id", because an Int extra would not be read
        // here.
        id = intent.getStringExtra("id")
    }

    private fun getOrderDetail(){
        val params = JSONObject()
        params.put("session",session)
        params.put("id",id)
        OkGo.post<String>(Api.findBuyBackById()).upJson(params).execute(object : MyCallback(){
            override fun onSuccess(response: String) {
                // The user may have left before the answer came: Glide refuses a destroyed screen.
                if (isDestroyed) return
                bean = Gson().fromJson(response,BackDetailBean::class.java)
                showData()
            }

            override fun onFail(info: String) {
                centerToast(this@BackGoodsDetailActivity,info)
            }
        })
    }

    private fun showData(){
        // Upgrade orders carry the product at the top level, others inside the order
        if (bean.buyBack.order.upgrade == 1){
            findViewById<TextView>(R.id.name).text = bean.product.name
            findViewById<TextView>(R.id.price).text = ""+bean.product.price
            findViewById<TextView>(R.id.originalPrice).text = "（￥"+bean.product.price+"）"
            Glide.with(this).load(bean.product.thumb).into(findViewById<ImageView>(R.id.productImage))
        }else{
            findViewById<TextView>(R.id.name).text = bean.buyBack.order.product.name
            findViewById<TextView>(R.id.price).text = ""+bean.buyBack.order.product.price
            findViewById<TextView>(R.id.originalPrice).text = "（￥"+bean.buyBack.order.product.price+"）"
            Glide.with(this).load(bean.buyBack.order.product.thumb).into(findViewById<ImageView>(R.id.productImage))
        }

        // The number shown is orderCollectionId, not the request id shown below.
        findViewById<TextView>(R.id.orderNum).text = "订单编号："+bean.buyBack.order.orderCollectionId
        findViewById<TextView>(R.id.textOrderId).text = ""+bean.buyBack.id
        // createdDate is converted to Long before TimeUtils formats it as a date.
        findViewById<TextView>(R.id.textBackTime).text = TimeUtils().stampToDate((bean.buyBack.createdDate).toLong())
        // toString turns the Char into a String, so the plus joins the money text to it.
        findViewById<TextView>(R.id.backPrice).text = '￥'.toString()+bean.buyBack.money
        // Only statuses 0 and 1 set text, so any other value leaves orderStatus as the layout
        // defines it.
        when (bean.buyBack.status){
            0->findViewById<TextView>(R.id.orderStatus).text = "退换处理中"
            1->findViewById<TextView>(R.id.orderStatus).text = "退换成功"
        }
    }
}
