/*
 * Shows the details of one order. It fetches the order using the id from the launching intent and
 * the stored session, parses the JSON reply into OrderDetailBean, and fills the address, product,
 * price, payment and status views from it. The fetch runs in onCreate and again on every onResume,
 * so the screen redraws each time it returns to the foreground. showData picks the product, prices
 * and visible action buttons from upgrade, productProperty, payType and status, then wires those
 * buttons in initBottomBtn. showUpgradeItem fills the upgrade row and its buttons.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.OrderDetailBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.obtainDrawable
import com.dorlanix.tm.ui.widget.DrawableTextView
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.util.TimeUtils

import org.json.JSONObject

class OrderDetailActivity : AppCompatActivity() {

    /**
     * Backed by the Preference delegate under the key "session" with a default of "". It is sent
     * in every request and appended to the game URLs.
     */
    var session: String by Preference("session", "")
    /**
     * Assigned only in getOrderDetail's success callback. Every listener that reads it is attached
     * after that assignment, because showData and showUpgradeItem set them up. Reading it before
     * the first successful reply would throw.
     */
    lateinit var bean: OrderDetailBean
    /**
     * The order id from the intent. It is sent as "id" when fetching and as "orderId" when
     * confirming or cancelling. It stays 0 when the extra is missing.
     */
    var id = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        initView()
        // readParams must run before getOrderDetail, because the request body reads id. If the
        // order were swapped, the first request would be sent with 0.
        readParams()
        getOrderDetail()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Copies whatever textOrderId currently shows. After a successful fetch that is the raw
        // orderCollectionId, without the label that orderNum carries.
        findViewById<TextView>(R.id.btnCopy).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 将文本内容放到系统剪贴板里。
            cm.text = findViewById<TextView>(R.id.textOrderId).text
            Toast.makeText(this, "复制成功 ", Toast.LENGTH_LONG).show()
        }
        findViewById<DrawableTextView>(R.id.service).setOnClickListener {
            ServiceActivity.goServiceActivity(this, session)
        }
    }

    private fun readParams() {
        id = intent.getIntExtra("id", 0)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a fresh start sends this request twice.
        // Later resumes refresh the order when the user returns from a screen opened here.
        getOrderDetail()
    }

    /**
     * Posts {"session", "id"} as JSON. On success it replaces bean and redraws. On failure it only
     * shows the message, and the views keep their previous content.
     */
    private fun getOrderDetail() {
        var json = JSONObject()
        json.put("session", session)
        json.put("id", id)
        OkGo.post<String>(Api.findOrderById())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String) {
                        // The user may have left before the answer came: Glide refuses a destroyed
                        // screen.
                        if (isDestroyed) return
                        bean = Gson().fromJson(response, OrderDetailBean::class.java)
                        // showData must run before showUpgradeItem, and both run after bean is
                        // assigned. showData sets the visibility of upgradeBtn, upgradeBackBtn and
                        // upgradeWaitBtn, while showUpgradeItem attaches their click listeners.
                        showData()
                        showUpgradeItem()
                    }

                    override fun onFail(info: String) {
                        centerToast(this@OrderDetailActivity, info)
                    }
                })
    }

    /**
     * Fills every order field from bean and then attaches the bottom-button listeners. It only
     * sets views to VISIBLE or GONE for the cases listed, so any button not touched keeps its
     * layout default or its state from an earlier call.
     */
    @SuppressLint("SetTextI18n")
    fun showData() {
        findViewById<TextView>(R.id.addressName).text = bean.order.address.realnname
        findViewById<TextView>(R.id.addressPhone).text = bean.order.address.phone
        findViewById<TextView>(R.id.addressDetail).text =
                "${bean.order.address.province}${bean.order.address.city}${bean.order.address.area}${bean.order.address.detail}"
        findViewById<TextView>(R.id.orderNum).text = "订单编号：${bean.order.orderCollectionId}"

        // Holds the bare collection id so the copy button in initView copies it without the label.
        findViewById<TextView>(R.id.textOrderId).text = bean.order.orderCollectionId

        findViewById<TextView>(R.id.textConfirmTime).text = TimeUtils().stampToDate(bean.order.createdDate.toLong())

        findViewById<TextView>(R.id.count).text = "x${bean.order.count}"

        // A null or empty paid date hides the paid-time row. Otherwise the string must parse as a
        // Long before it is formatted.
        if (bean.order.payedDate.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textPayTime).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textPayTime).text = TimeUtils().stampToDate(bean.order.payedDate.toLong())
        }

        // With upgrade 1 and any status other than 1, the image and prices come from bean.product.
        // In that case the name view is not set here.
        if (bean.order.upgrade == 1 && bean.order.status != 1) {
            Glide.with(this).load(bean.product.thumb).into(findViewById<ImageView>(R.id.productImage))
            findViewById<TextView>(R.id.price).text = "${bean.product.price}"
            findViewById<TextView>(R.id.originalPrice).text = "（￥${bean.product.price}）"
        } else {
            // For non-upgraded orders, or when status is 1, a present productProperty wins over
            // order.product for the image and price. The name always comes from order.product.
            if (bean.order.productProperty != null) {
                Glide.with(this)
                        .load(bean.order.productProperty.thumb)
                        .into(findViewById<ImageView>(R.id.productImage))

                findViewById<TextView>(R.id.price).text = "${bean.order.productProperty.price}"
                findViewById<TextView>(R.id.originalPrice).text = "（￥${bean.order.productProperty.price}）"
            } else {
                Glide.with(this)
                        .load(bean.order.product.thumb)
                        .into(findViewById<ImageView>(R.id.productImage))

                findViewById<TextView>(R.id.price).text = "${bean.order.product.price}"
                findViewById<TextView>(R.id.originalPrice).text = "（￥${bean.order.product.price}）"
            }
            findViewById<TextView>(R.id.name).text = bean.order.product.name

        }

        // payType 0 shows plain amounts with a diamond icon on the left of realPrice and
        // textTotal. payType 1 prefixes amounts with ￥. Any other value leaves all four price
        // views untouched.
        when (bean.order.payType) {
            0 -> {
                findViewById<TextView>(R.id.payWay).text = "钻石支付"
                findViewById<TextView>(R.id.realPrice).text = "${bean.order.money}"
                findViewById<TextView>(R.id.priceTitle).text = "商品钻石"
                findViewById<TextView>(R.id.realPrice).setCompoundDrawablesWithIntrinsicBounds(obtainDrawable(this, R.mipmap.diamond_small), null, null, null)
                findViewById<TextView>(R.id.textTotal).setCompoundDrawablesWithIntrinsicBounds(obtainDrawable(this, R.mipmap.diamond_small), null, null, null)
                // Unlike the image block, this check ignores status. Totals are count times unit
                // price; for example, count 3 with price 20 gives 60.
                if (bean.order.upgrade == 1) {
                    findViewById<TextView>(R.id.textPrice).text = "${bean.order.count * bean.product.price}"
                    findViewById<TextView>(R.id.textTotal).text = "${bean.order.count * bean.product.price}"
                } else {
                    if (bean.order.productProperty != null) {
                        findViewById<TextView>(R.id.textPrice).text = "${bean.order.count * bean.order.productProperty.price}"
                        findViewById<TextView>(R.id.textTotal).text = "${bean.order.count * bean.order.productProperty.price}"
                    } else {
                        findViewById<TextView>(R.id.textPrice).text = "${bean.order.count * bean.order.product.price}"
                        findViewById<TextView>(R.id.textTotal).text = "${bean.order.count * bean.order.product.price}"
                    }
                }
            }
            1 -> {
                findViewById<TextView>(R.id.payWay).text = "微信支付"
                findViewById<TextView>(R.id.realPrice).text = "￥${bean.order.money}"

                // The source of the unit price follows the same choice as the diamond branch, with
                // a ￥ prefix. For example, count 2 with price 15 gives ￥30.
                if (bean.order.upgrade == 1) {
                    findViewById<TextView>(R.id.textPrice).text = "￥${bean.order.count * bean.product.price}"
                    findViewById<TextView>(R.id.textTotal).text = "￥${bean.order.count * bean.product.price}"
                } else {
                    if (bean.order.productProperty != null) {
                        findViewById<TextView>(R.id.textPrice).text = "￥${bean.order.count * bean.order.productProperty.price}"
                        findViewById<TextView>(R.id.textTotal).text = "￥${bean.order.count * bean.order.productProperty.price}"
                    } else {
                        findViewById<TextView>(R.id.textPrice).text = "￥${bean.order.count * bean.order.product.price}"
                        findViewById<TextView>(R.id.textTotal).text = "￥${bean.order.count * bean.order.product.price}"
                    }
                }
            }
            else -> {

            }
        }

        // Status 0 offers cancel and pay. Status 1 depends on upgrade and guessAppleBet. Statuses
        // 2 to 4 reveal logistics, plus confirm or evaluate. Other values change no buttons.
        when (bean.order.status) {
            0 -> {
                findViewById<TextView>(R.id.btnCancelOrder).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btnPayment).visibility = View.VISIBLE
                findViewById<TextView>(R.id.orderStatus).text = "待付款"
                findViewById<TextView>(R.id.payHint).text = "应付:"
            }
            1 -> {
                if (bean.order.upgrade == 0) {
                    // A non-upgraded paid order with no guessAppleBet offers remind, upgrade and
                    // return. With a bet it shows the two wait buttons, which open the same game
                    // page.
                    if (bean.order.guessAppleBet == null) {
                        findViewById<TextView>(R.id.btnRemind).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.upgradeBtn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.backGoods).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.upgradeBackBtn).visibility = View.GONE
                        findViewById<TextView>(R.id.orderStatus).text = "待发货"
                    } else {
                        findViewById<TextView>(R.id.upgradeWaitBtn).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.orderStatus).text = "等待开奖"
                        findViewById<TextView>(R.id.btnWait).visibility = View.VISIBLE
                    }
                } else if (bean.order.upgrade == 1) {
                    findViewById<TextView>(R.id.upgradeHint).text = "升级成功"
                    findViewById<TextView>(R.id.orderStatus).text = "待发货"

                    findViewById<TextView>(R.id.upgradeBackBtn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.upgradeBtn).visibility = View.GONE
                    findViewById<TextView>(R.id.backGoods).visibility = View.GONE
                    findViewById<TextView>(R.id.upgradeWaitBtn).visibility = View.GONE

                    findViewById<TextView>(R.id.btnRemind).visibility = View.VISIBLE
                } else if (bean.order.upgrade == 2) {
                    findViewById<TextView>(R.id.upgradeHint).text = "升级失败"
                    findViewById<TextView>(R.id.orderStatus).text = "待发货"
                    findViewById<TextView>(R.id.upgradeBackBtn).visibility = View.GONE
                    findViewById<TextView>(R.id.upgradeBtn).visibility = View.GONE
                    findViewById<TextView>(R.id.backGoods).visibility = View.GONE
                    findViewById<TextView>(R.id.btnWait).visibility = View.GONE
                    findViewById<TextView>(R.id.btnRemind).visibility = View.VISIBLE

                }

            }
            2 -> {
                findViewById<TextView>(R.id.btnLogistics).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btnConfirm).visibility = View.VISIBLE
                findViewById<TextView>(R.id.orderStatus).text = "已发货"
            }
            3 -> {
                findViewById<TextView>(R.id.btnLogistics).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btnEvaluate).visibility = View.VISIBLE
                findViewById<TextView>(R.id.orderStatus).text = "已完成"
            }
            4 -> {
                findViewById<TextView>(R.id.btnLogistics).visibility = View.VISIBLE
                findViewById<TextView>(R.id.orderStatus).text = "已评价"
            }
        }
        initBottomBtn()
    }

    /**
     * For status 1 it shows the upgrade row filled from bean.product with the order's count; for
     * any other status it hides the row. Listeners are reattached on every call, replacing the
     * earlier ones.
     */
    fun showUpgradeItem() {

        if (bean.order.status == 1) {
            Glide.with(this).load(bean.product.thumb).into(findViewById<ImageView>(R.id.upgradeImage))
            findViewById<TextView>(R.id.upgradeName).text = bean.product.name
            findViewById<TextView>(R.id.upgradePrice).text = "${bean.product.price}"
            findViewById<TextView>(R.id.upgradeOriginalPrice).text = "（￥${bean.product.price}）"
            findViewById<TextView>(R.id.upgradeCount).text = "x${bean.order.count}"
        } else {
            findViewById<LinearLayout>(R.id.upgradeItem).visibility = View.GONE
        }

        findViewById<TextView>(R.id.upgradeBtn).setOnClickListener {
            showUpgradeDialog()
        }

        // Sends the same "id" extra that readParams reads. backGoods reaches the same screen
        // through goBackGoodsActivity.
        findViewById<TextView>(R.id.upgradeBackBtn).setOnClickListener {
            var intent = Intent(this, BackGoodsActivity::class.java)
            intent.putExtra("id", id)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.upgradeWaitBtn).setOnClickListener {
            // The query carries the session, bean.order.id and platform=1. The same URL is built
            // for btnApple and btnWait.
            H5GameActivity.goWebActivity(Api.APPLEURL + "/?sessionid=" + session + "&orderid=" + bean.order.id + "&platform=1", this)
        }
    }

    /**
     * A new dialog is inflated on each upgrade click. Egg and apple open the H5 game pages and
     * leave the dialog showing; only the close button dismisses it here.
     */
    fun showUpgradeDialog() {
        // Inflated with a null parent because the view becomes the dialog's content and has no
        // parent in this activity.
        @SuppressLint("InflateParams")
        val view = layoutInflater.inflate(R.layout.upgrade_dialog, null)
        var iosDialog = IosDialog(this, R.style.customDialog, view)
        val btnEgg = view.findViewById<ImageView>(R.id.egg)
        val btnClose = view.findViewById<ImageView>(R.id.close)
        val btnApple = view.findViewById<ImageView>(R.id.apple)

        btnEgg.setOnClickListener {
            // Same query as the apple URL, but built on Api.EGGURL.
            H5GameActivity.goWebActivity(Api.EGGURL + "/?sessionid=" + session + "&orderid=" + bean.order.id + "&platform=1", this)
        }

        btnApple.setOnClickListener {
            H5GameActivity.goWebActivity(Api.APPLEURL + "/?sessionid=" + session + "&orderid=" + bean.order.id + "&platform=1", this)
        }

        btnClose.setOnClickListener {
            iosDialog.dismiss()
        }

        iosDialog.show()
    }

    /**
     * Called at the end of every showData. Each click handler reads bean at the time of the click,
     * so it uses the latest fetched order.
     */
    private fun initBottomBtn() {
        //确认收货
        findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            // The request is sent only after the user accepts the confirmation dialog, and the
            // body uses the intent id as "orderId". On success the activity closes; on failure the
            // dialog is dismissed and the screen stays open.
            IosDialog.showIosDialog(this, "确定收货吗", View.OnClickListener {
                var json = JSONObject()
                json.put("session", session)
                json.put("orderId", id)
                OkGo.post<String>(Api.receiveOrder())
                        .upJson(json)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                centerToast(this@OrderDetailActivity, "交易成功")
                                IosDialog.dismissDialog()
                                finish()
                            }

                            override fun onFail(info: String) {
                                centerToast(this@OrderDetailActivity, info)
                                IosDialog.dismissDialog()
                            }
                        })
            })
        }
        //付款
        findViewById<TextView>(R.id.btnPayment).setOnClickListener {
            // Passes the amount, the collection id and false to the payment screen. When the user
            // comes back, onResume refetches, so a paid order redraws with its new status.
            PayWayActivity.goPayWayActivity(this, bean.order.money, bean.order.orderCollectionId, false)
        }
        //评价
        findViewById<TextView>(R.id.btnEvaluate).setOnClickListener {
            val intent = Intent(this, PublishEvaluateActivity::class.java)
            // The product id and thumb come from bean.product, while the order id is the intent
            // id.
            intent.putExtra("productId", bean.product.id)
            intent.putExtra("productThumb", bean.product.thumb)
            intent.putExtra("orderId", id)
            startActivity(intent)
        }

        //查看物流
        findViewById<TextView>(R.id.btnLogistics).setOnClickListener {
            val intent = Intent(this, LogisticsActivity::class.java)
            // The logistics screen receives only the order's shipFormId.
            intent.putExtra("shipFormId", bean.order.shipFormId)
            startActivity(intent)
        }
        //取消订单
        findViewById<TextView>(R.id.btnCancelOrder).setOnClickListener {
            IosDialog.showIosDialog(this, "确定取消订单吗", View.OnClickListener {
                var json = JSONObject()
                json.put("session", session)
                json.put("orderId", id)
                // After confirmation this posts to deleteOrder. Both success and failure dismiss
                // the dialog and close this screen; only the toast text differs.
                OkGo.post<String>(Api.deleteOrder())
                        .upJson(json)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                centerToast(this@OrderDetailActivity, "删除成功")
                                IosDialog.dismissDialog()
                                finish()
                            }

                            override fun onFail(info: String) {
                                centerToast(this@OrderDetailActivity, info)
                                IosDialog.dismissDialog()
                                finish()
                            }
                        })
            })
        }

        findViewById<TextView>(R.id.backGoods).setOnClickListener {
            BackGoodsActivity.goBackGoodsActivity(this, id)
        }

        findViewById<TextView>(R.id.btnWait).setOnClickListener {
            H5GameActivity.goWebActivity(Api.APPLEURL + "/?sessionid=" + session + "&orderid=" + bean.order.id + "&platform=1", this)
        }

        findViewById<TextView>(R.id.btnRemind).setOnClickListener {
            // Shows a fixed toast only and sends no request.
            centerToast(this, "商家已经接到您的申请，请耐心等候哦")
        }
    }
}
