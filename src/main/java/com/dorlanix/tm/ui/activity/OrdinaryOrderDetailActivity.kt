/*
 * Shows the detail screen for one order. It reads the order id from the launching intent and posts
 * it, with the stored session, to the order lookup endpoint. It parses the JSON reply into an
 * OrdinaryOrderDetailBean and fills the views from it. Since bean is assigned only in the success
 * callback, showData and the bottom button handlers that read it run only after a reply arrives.
 * The numeric status decides which action buttons appear, and confirming receipt or cancelling
 * posts the same id before closing the screen.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.OrdinaryOrderDetailBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.util.TimeUtils
import kotlinx.android.synthetic.main.activity_ordinary_order_detail.*
import org.json.JSONObject

class OrdinaryOrderDetailActivity : AppCompatActivity() {

    /**
     * Read and written through the Preference delegate under the key "session", and sent in the
     * body of every request made here.
     */
    var session: String by Preference("session","")

    /**
     * Assigned only in the lookup success callback; reading it earlier would throw
     * UninitializedPropertyAccessException, which is why only showData and the handlers it
     * attaches touch it.
     */
    lateinit var bean: OrdinaryOrderDetailBean
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordinary_order_detail)
        initView()
        // Must run before getOrderDetail, because the request body takes the id that readParams
        // stores.
        readParams()
        getOrderDetail()
    }

    private fun initView() {
        back.setOnClickListener {
            finish()
        }
        btnCopy.setOnClickListener {
            // Copies the text currently in textOrderId, which showData sets to the order
            // collection id; before the reply arrives it copies whatever the layout holds.
            val cm  = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager;
            cm.text = textOrderId.text
            Toast.makeText(this,"复制成功 ", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Falls back to 0 when the intent has no "id" extra. It is sent as "id" in the lookup and as
     * "orderId" in the receive and delete requests, and forwarded to the evaluation and return
     * screens.
     */
    var id = 0
    private fun readParams() {
        id = intent.getIntExtra("id", 0)
    }

    /**
     * 获取订单详情
     */
    private fun getOrderDetail() {
        val params = JSONObject()
        params.put("session", session)
        params.put("id", id)
        // The body is a JSON object with session and id; MyCallback routes the reply to onSuccess
        // with the raw body or to onFail with a message.
        OkGo.post<String>(Api.findOrderById()).upJson(params).execute(object : MyCallback() {
            override fun onSuccess(response: String) {
                // The whole reply body is parsed into bean before showData reads it.
                bean = Gson().fromJson(response, OrdinaryOrderDetailBean::class.java)
                showData()
            }

            override fun onFail(info: String) {
                centerToast(this@OrdinaryOrderDetailActivity, info)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun showData() {
        addressName.setText(bean.address.realnname)
        addressPhone.setText(bean.address.phone)
        // The address parts are joined with no separators between them.
        addressDetail.setText(bean.address.province + bean.address.city + bean.address.area + bean.address.detail)
        orderNum.setText("订单编号：" + bean.orderCollectionId)
        // When a spec exists, its thumbnail and unit price replace the product's; the subtotal and
        // total both show count times that unit price, while realPrice shows the server's money
        // field.
        if (bean.productProperty != null) {   // 判断是否有规格，如果有就调用规格的数据
            Glide.with(this).load(bean.productProperty.thumb).into(productImage)
            price.setText("" + bean.productProperty.price)
            textPrice.setText("" + bean.count * bean.productProperty.price)
            textTotal.setText("" + bean.count * bean.productProperty.price)
        }else{  // 如果没规格，就调用product里面的数据
            Glide.with(this).load(bean.product.thumb).into(productImage)
            price.setText("" + bean.product.price)
            textPrice.setText("" + bean.count * bean.product.price)
            textTotal.setText("" + bean.count * bean.product.price)
        }
        // The name always comes from product, even when a spec supplied the image and price.
        name.setText(bean.product.name)
        textConfirmTime.setText(TimeUtils().stampToDate(bean.createdDate.toLong()))
        // Prefixes the quantity with x, so a count of 3 shows x3.
        count.setText('x' + bean.count.toString())
        textOrderId.setText(bean.orderCollectionId)

        // A null or empty paid date hides the pay-time row; otherwise the string is parsed as a
        // Long timestamp for stampToDate.
        if (bean.payedDate.isNullOrEmpty()) {
            textPayTime.visibility = View.GONE

        } else {
            textPayTime.setText(TimeUtils().stampToDate(bean.payedDate.toLong()))
        }
        // Any payType other than 0 or 1 leaves payWay with its layout text.
        when (bean.payType) {
            0 -> payWay.text = "钱包支付"
            1 -> payWay.text = "微信支付"
        }
        realPrice.setText("" + bean.money)
        // Buttons are only made visible here, never hidden, so the layout's defaults govern the
        // rest; a status outside 0 to 4 changes neither the label nor any button.
        when (bean.status) {
            0 -> {
                btnCancelOrder.visibility = View.VISIBLE
                btnPayment.visibility = View.VISIBLE  // 显示立即支付按钮
                orderStatus.setText("待付款")
            }
            1 -> {
                btnRemind.visibility = View.VISIBLE
                backGoods.visibility = View.VISIBLE  // 显示退货按钮
                orderStatus.setText("待发货")
            }
            2 -> {
                btnLogistics.visibility = View.VISIBLE
                btnConfirm.visibility = View.VISIBLE
                backGoods.visibility = View.VISIBLE
                orderStatus.setText("已发货")
            }
            3 -> {
                btnLogistics.visibility = View.VISIBLE
                btnEvaluate.visibility = View.VISIBLE
                orderStatus.setText("已完成")
            }
            4 -> {
                btnLogistics.visibility = View.VISIBLE
                orderStatus.setText("已评价")
            }
        }
        // Handlers are attached only here, after bean is set, because several of them read its
        // fields.
        initBottomBtn()
    }

    /**
     * 初始化底部按钮
     */
    private fun initBottomBtn() {
        // 确认收货
        btnConfirm.setOnClickListener {
            // 弹框提示是否确认收货
            IosDialog.showIosDialog(this, "确定收货吗", View.OnClickListener {
                val params = JSONObject()
                params.put("session", session)
                // The receive and delete requests send the same id under the key "orderId" instead
                // of "id".
                params.put("orderId", id)
                OkGo.post<String>(Api.receiveOrder()).upJson(params).execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        centerToast(this@OrdinaryOrderDetailActivity, "交易成功")
                        IosDialog.dismissDialog()
                        // The screen closes only on success; on failure the dialog is dismissed
                        // and the screen stays open.
                        this@OrdinaryOrderDetailActivity.finish()
                    }

                    override fun onFail(info: String) {
                        centerToast(this@OrdinaryOrderDetailActivity, info)
                        IosDialog.dismissDialog()
                    }
                })
            })
        }
        // 点击立即支付
        btnPayment.setOnClickListener {
            // Hands the payable money and the order collection id to the payment screen.
            PayWayActivity.goPayWayActivity(this,bean.money,bean.orderCollectionId,false)
        }
        // 点击发表评价
        btnEvaluate.setOnClickListener {
            val intent = Intent(this,PublishEvaluateActivity::class.java)
            intent.putExtra("productId",bean.product.id)   // product下的id
            intent.putExtra("productThumb",bean.product.thumb)
            intent.putExtra("orderId",id)
            startActivity(intent)
        }
        // 点击查看物流
        btnLogistics.setOnClickListener {
            val intent = Intent(this,LogisticsActivity::class.java)
            // LogisticsActivity gets only the shipment form id from the bean.
            intent.putExtra("shipFormId",bean.shipFormId)
            startActivity(intent)
        }
        // 删除订单
        btnCancelOrder.setOnClickListener {
            // 弹框提示是否删除
            IosDialog.showIosDialog(this, "确定取消订单吗", View.OnClickListener {
                val params = JSONObject()
                params.put("session", session)
                params.put("orderId", id)
                OkGo.post<String >(Api.deleteOrder()).upJson(params).execute(object : MyCallback(){
                    override fun onSuccess(response: String?) {
                        centerToast(this@OrdinaryOrderDetailActivity,"删除成功")
                        IosDialog.dismissDialog()
                        finish()   // 结束当前页面
                    }

                    override fun onFail(info: String) {
                        centerToast(this@OrdinaryOrderDetailActivity,info)
                        IosDialog.dismissDialog()
                        // Unlike confirm-receipt, a failed cancel also closes the screen after
                        // showing the error.
                        finish()
                    }
                })
            })
        }
        // 提醒发货
        btnRemind.setOnClickListener {
            // Only shows a local toast; no request is sent.
            centerToast(this, "商家已经接到您的申请，请耐心等候哦")
        }
        // 退货
        backGoods.setOnClickListener {
            // 跳转到退货界面，并传递id
            val intent = Intent(this, OrdinaryBackGoodsActivity::class.java)
            // The return screen receives the same order id under the key "id".
            intent.putExtra("id", id)
            startActivity(intent)
        }

    }
}
