/*
 * Loads and shows one refund or exchange record. onCreate first wires the back button, then reads
 * the record id from the intent, then posts the stored session and that id as JSON to
 * Api.findOrderRefundById(). On success, the response is parsed into a BackBean and showData fills
 * the order, product, refund and photo views. On failure, only a toast is shown.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.BackBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.util.TimeUtils
import kotlinx.android.synthetic.main.activity_ordinary_back_goods_detail.*

import org.json.JSONObject

class OrdinaryBackGoodsDetailActivity : AppCompatActivity() {

    /**
     * Filled from the intent extra "id" in readParams. It must be set before getOrderDetail builds
     * the request body.
     */
    var id = ""

    /**
     * Assigned only in the success callback, just before showData runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bean: BackBean

    var session by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordinary_back_goods_detail)

        initView()
        // This has to run before getOrderDetail, because the request body includes id.
        readParams()
        getOrderDetail()
    }

    private fun initView() {
        back.setOnClickListener { finish() }
    }

    private fun readParams() {
        id= this.intent.getStringExtra("id")
    }

    private fun getOrderDetail() {
        val json = JSONObject()
        json.put("session", session)
        json.put("id", id)

        OkGo.post<String>(Api.findOrderRefundById())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        // The whole response string is mapped onto BackBean. The nested order and
                        // product objects feed most of the text views below.
                        bean = Gson().fromJson(response, BackBean::class.java)
                        showData()
                    }

                    override fun onFail(info: String) {
                        centerToast(info)
                    }
                })
    }

    private fun showData() {
        orderNum.text = "订单编号：${bean.order.orderCollectionId}"
        count.text = "x${bean.order.count}"
        name.text = bean.order.product.name
        price.text = "${bean.order.product.price}"

        textOrderId.text = "${bean.id}"
        // createdDate is converted with toLong() and formatted by TimeUtils.stampToDate.
        textBackTime.text = TimeUtils().stampToDate(bean.createdDate.toLong())
        textBackContent.text = "${bean.content}"

        Glide.with(this@OrdinaryBackGoodsDetailActivity).load(bean.order.product.thumb).into(productImage)

//        1、图片
        if (bean.photos != null && !bean.photos.isEmpty()) {
            // The photo row is made visible only when photos is non-null and non-empty. Otherwise
            // it keeps the visibility set in the layout.
            imagesRoot.visibility = View.VISIBLE
            for (src in bean.photos) {
                val image = ImageView(this@OrdinaryBackGoodsDetailActivity)

                // Each thumbnail is 75×75 dp with a 10 dp right margin, converted to pixels by
                // dp2px. The images therefore sit side by side in imagesLl when that layout is
                // horizontal.
                val params = LinearLayout.LayoutParams(dp2px(75f), dp2px(75f))
                params.rightMargin = dp2px(10f)
                image.layoutParams = params

                Glide.with(this@OrdinaryBackGoodsDetailActivity).load(src).into(image)
                image.scaleType = ImageView.ScaleType.FIT_XY

                imagesLl.addView(image)
            }
        }

//        2、订单状态
        when (bean.status) {
            // Only status values 0 and 1 set a label. Any other value leaves orderStatus with the
            // text from the layout.
            0->{
                orderStatus.text = "退换处理中"
            }
            1->{
                orderStatus.text = "退换成功"
            }
        }

    }
}
