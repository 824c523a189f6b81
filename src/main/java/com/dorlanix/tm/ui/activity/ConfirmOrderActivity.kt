/*
 * Builds and submits an order confirmation screen, either for one product bought directly or for a
 * list of cart items, depending on the "flag" extra in the launching intent. getData turns the
 * intent extras into ViewHolder rows in the shared beans list, which CartConfirmAdapter displays,
 * totals and lets the user annotate with notes. The delivery address comes first from a
 * default-address request and can be replaced by a result from SiteActivity. placeOrder reads the
 * same flag again, posts the rows, address and session to the matching endpoint, and on success
 * hands the order id and total to PayWayActivity and closes this screen.
 */
package com.dorlanix.tm.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.CartItemBean
import com.dorlanix.tm.bean.ProductDetail
import com.dorlanix.tm.bean.ProductProperty
import com.dorlanix.tm.bean.SiteBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.obtainDrawable
import com.dorlanix.tm.ui.adapter.CouponAdapter
import com.dorlanix.tm.ui.widget.CustomPopWindow
import com.dorlanix.tm.ui.widget.EmptyListView
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

/**
 * 确认商品订单
 */
class ConfirmOrderActivity : AppCompatActivity() {

    /**
     * Sent as "addressId" by both order requests; it stays 0 until the default-address response or
     * a site picked in SiteActivity sets it.
     */
    var addressId = 0
    /**
     * Read from the intent for direct orders; 0 is treated as "no property" and then left out of
     * the request.
     */
    var propertysId = 0
    var orderCount = 0
    var productProperty: ProductProperty? = null
    lateinit var productBean: ProductDetail
    lateinit var cartItems: ArrayList<CartItemBean>
    var session: String by Preference("session", "")
    /**
     * The adapter is given this same list, so getData only has to clear and refill it and call
     * notifyDataSetChanged for the rows and total to follow.
     */
    var beans: ArrayList<ViewHolder> = ArrayList()
    var adapter: CartConfirmAdapter = CartConfirmAdapter(R.layout.item_confrim_order, beans)

    /**
     * setContentView must run before initView and getData, since both look up views by id;
     * getDefaultAddress is asynchronous and fills the address fields only when its response
     * arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_order)
        initView()
        getData()
        getDefaultAddress()
    }


    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.goPay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                placeOrder()
            }
        })
        findViewById<RelativeLayout>(R.id.address).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goSiteActivity()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false

        // Each row's convert reads isShowMoney, so every row is redrawn; checked shows amounts
        // with a ￥ prefix and no icon, unchecked shows the bare number with the diamond icon.
        findViewById<SwitchCompat>(R.id.showPrice).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                adapter.isShowMoney = isChecked
                adapter.notifyDataSetChanged()

                if (isChecked) {
                    findViewById<TextView>(R.id.realPrice).text = "￥" + adapter.total
                    findViewById<TextView>(R.id.realPrice).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else {
                    findViewById<TextView>(R.id.realPrice).text = "" + adapter.total
                    findViewById<TextView>(R.id.realPrice).setCompoundDrawablesWithIntrinsicBounds(obtainDrawable(this@ConfirmOrderActivity, R.mipmap.diamond), null, null, null)
                }
            }

        })

    }

    /**
     * Only one branch runs, chosen by the "flag" extra; any other flag leaves beans empty and the
     * total at 0.
     */
    private fun getData() {

        // 直接商品下单，传进来的参数
        if (intent.getStringExtra("flag") == Constant.ORDER_OF_PRODUCT) {
            // 商品数量
            orderCount = intent.getIntExtra("orderCount", 0)
            // 商品属性ID
            propertysId = intent.getIntExtra("propertysId", 0)
            // 商品属性：具体型号、颜色等
            productProperty = intent.getParcelableExtra("productProperty")
            // 商品信息详情
            productBean = intent.getParcelableExtra("bean")

            // 有属性的情况下
            if (productProperty != null) {
                // The names of the chosen specs are joined with no separator, in specIds order;
                // for example, specIds "3,7" with spec 3 "Red" and spec 7 "XL" gives "RedXL".
                var specificationStr = ""
                // Each comma-separated piece must be an integer string, otherwise toInt throws
                // NumberFormatException; each piece is checked against every spec in every
                // category.
                val list = productProperty!!.specIds.split(",")
                for (n in list) {
                    for (specCategory in productBean.specCategorys) {
                        for (spec in specCategory.specs) {
                            if (n.toInt() == spec.id) {
                                specificationStr += spec.name
                            }
                        }
                    }
                }

                beans.clear()
                // With a property, the row takes the property's thumbnail and price but the
                // product's id, which saveOrderCollection sends as productId.
                beans.add(ViewHolder(productProperty!!.thumb, productBean.name, orderCount, productProperty!!.price, null, productBean.id, specificationStr))
            } else {
                beans.clear()
                beans.add(ViewHolder(productBean.thumb, productBean.name, orderCount, productBean.price, null, productBean.id, ""))
            }
        }

        // 购物车商品下单，传进来的参数
        if (intent.getStringExtra("flag") == Constant.ORDER_OF_CART) {
            // Cart rows carry the cart item id (bean.id) rather than the product id, because
            // saveOrderCartItem sends it back as the cart item's "id".
            cartItems = intent.getParcelableArrayListExtra("beans")
            beans.clear()
            for (bean in cartItems) {
                if (bean.productProperty != null) {
                    var specificationStr = ""
                    val list = bean.productProperty.specIds.split(",")
                    for (n in list) {
                        for (specCategory in bean.product.specCategorys) {
                            for (spec in specCategory.specs) {
                                if (n.toInt() == spec.id) {
                                    specificationStr += spec.name
                                }
                            }
                        }
                    }
                    beans.add(ViewHolder(bean.productProperty.thumb, bean.product.name, bean.count, bean.productProperty.price, null, bean.id, specificationStr))
                } else {
                    beans.add(ViewHolder(bean.product.thumb, bean.product.name, bean.count, bean.product.price, null, bean.id, ""))
                }
            }
        }
        adapter.notifyDataSetChanged()
        // The total is read after the rows are filled; for example, rows 2 × 9.9 and 1 × 0.1 show
        // 19.9.
        findViewById<TextView>(R.id.realPrice).text = adapter.total.toString()
    }

    /**
     * 选择地址
     */
    private fun goSiteActivity() {
        val intent = Intent(this, SiteActivity::class.java)
        intent.putExtra("flag", Constant.CHOOSE_SITE_FLAG)
        // Request code 0 is the only code onActivityResult acts on.
        startActivityForResult(intent, 0)
    }

    // 地址信息
    private lateinit var siteBean: SiteBean

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed choice keeps whatever address is already shown.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                siteBean = data.getParcelableExtra("sitebean")
            }
            addressId = siteBean.id
            findViewById<TextView>(R.id.address_name).text = siteBean.realnname
            findViewById<TextView>(R.id.phone).text = siteBean.phone
            findViewById<TextView>(R.id.detail).text = siteBean.province + siteBean.city + siteBean.area + siteBean.detail

            // Only this path shows or hides the default tag; the default-address response does not
            // touch it.
            if (siteBean.isDefault) {
                findViewById<TextView>(R.id.default_tag).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.default_tag).visibility = View.GONE
            }
        }
    }

    /**
     * Dispatches on the same flag getData used, so the request matches how the rows were built;
     * other flags do nothing.
     */
    private fun placeOrder() {
        val flag = intent.getStringExtra("flag")
        // 直接商品下单
        if (flag == Constant.ORDER_OF_PRODUCT) {
            saveOrderCollection()
        } else if (flag == Constant.ORDER_OF_CART) {
            // 购物车商品下单
            saveOrderCartItem()
        }
    }

    /**
     * 直接从商品下单
     */
    private fun saveOrderCollection() {
        // A direct order has exactly one row, the one getData built, so its id is the product id
        // and its note is whatever the user typed.
        val holder = adapter.data[0]

        val json = JSONObject()
        json.put("session", session)
        json.put("productId", holder.id)
        json.put("count", holder.count)
        json.put("addressId", addressId)
        // An empty or null note is left out of the request rather than sent blank.
        if (!holder.note.isNullOrEmpty()) {
            json.put("note", holder.note)
        }
        if (propertysId != 0) {
            json.put("productPropertyId", propertysId)
        }

        // The order id sits under "orderCollection" in the response; the current total goes to the
        // payment screen as a string, and finish keeps back navigation from returning to this
        // screen.
        OkGo.post<String>(Api.saveOrderCollection())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(body: String?) {
                        val json = JSONObject(body)
                        PayWayActivity.goPayWayActivity(this@ConfirmOrderActivity, adapter.total.toString(), json.getJSONObject("orderCollection").getString("id"), false)
                        finish()
                    }

                    override fun onFail(s: String) {
                        centerToast(this@ConfirmOrderActivity, s)
                    }
                })
    }

    /**
     * Unlike a direct order, each entry carries only the cart item id and an optional note; counts
     * and properties are not sent here.
     */
    private fun saveOrderCartItem() {
        val json = JSONObject()
        json.put("session", session)

        // 构建每个商品的ID、备注
        val array = JSONArray()
        for (holder in adapter.data) {
            val itemjson = JSONObject()
            itemjson.put("id", holder.id)
            if (!holder.note.isNullOrEmpty()) {
                itemjson.put("note", holder.note)
            }
            array.put(itemjson)
        }
        json.put("cartItems", array)
        json.put("addressId", addressId)

        OkGo.post<String>(Api.saveOrderCartItem())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(body: String?) {
                        val json = JSONObject(body)
                        PayWayActivity.goPayWayActivity(this@ConfirmOrderActivity, adapter.total.toString(), json.getJSONObject("orderCollection").getString("id"), false)
                        finish()
                    }

                    override fun onFail(s: String) {
                        centerToast(this@ConfirmOrderActivity, s)
                    }
                })
    }

    /**
     * The response body is parsed straight into a SiteBean; failures only show a toast and leave
     * addressId at 0.
     */
    private fun getDefaultAddress() {
        val json = JSONObject()
        json.put("session", session)
        OkGo.post<String>(Api.findDefaultAddress())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(body: String) {
                        val bean = Gson().fromJson<SiteBean>(body, SiteBean::class.java)
                        addressId = bean.id
                        findViewById<TextView>(R.id.address_name).text = bean.realnname
                        findViewById<TextView>(R.id.phone).text = bean.phone
                        findViewById<TextView>(R.id.detail).text = bean.province + bean.city + bean.area + bean.detail
                    }

                    override fun onFail(info: String) {
                        centerToast(this@ConfirmOrderActivity, info)
                    }
                })
    }


    /**
     * Binds ViewHolder rows and owns the display mode, the per-row note editing and the coupon
     * popup; its data list is the activity's beans.
     */
    class CartConfirmAdapter(layoutResId: Int, data: List<ViewHolder>) : BaseQuickAdapter<ViewHolder, BaseViewHolder>(layoutResId, data) {
        var isShowMoney: Boolean = false
        /**
         * Assigned on each coupon click before handleCoupon wires the dismiss button, which is the
         * only place it is read.
         */
        lateinit var mCouponPopWindow: CustomPopWindow
        /**
         * Passed to every CouponAdapter the popup creates; when it has no entries the popup shows
         * its empty view.
         */
        var couponList: List<String> = emptyList()


        override fun convert(helper: BaseViewHolder, item: ViewHolder) {
            Log.e("TAG", isShowMoney.toString())

            helper.setText(R.id.count, "x" + item.count)
            Glide.with(mContext).load(item.image).into(helper.getView<ImageView>(R.id.image))
            helper.setText(R.id.name, item.name)
            // BigDecimal.valueOf uses the double's shortest decimal text, so 19.9 × 3 gives 59.7
            // rather than a long binary fraction.
            val subtotal = (BigDecimal.valueOf(item.price) * BigDecimal(item.count)).toDouble()
            if (isShowMoney) {
                helper.setText(R.id.price, "￥" + item.price)
                helper.setText(R.id.subtotal, "￥" + subtotal)
                helper.getView<TextView>(R.id.price).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                helper.getView<TextView>(R.id.subtotal).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            } else {
                helper.setText(R.id.price, "" + item.price)
                helper.setText(R.id.subtotal, "" + subtotal)
                helper.getView<TextView>(R.id.price).setCompoundDrawablesWithIntrinsicBounds(obtainDrawable(mContext, R.mipmap.diamond_cart), null, null, null)
                helper.getView<TextView>(R.id.subtotal).setCompoundDrawablesWithIntrinsicBounds(obtainDrawable(mContext, R.mipmap.diamond_cart), null, null, null)
            }
            helper.setText(R.id.property, item.property)


            // 领取优惠卷
            initCoupon(helper.getView<LinearLayout>(R.id.couponLl))

            // 添加备注
            // A reused row still holds the watcher of the item it showed before (kept in its tag):
            // it goes before the row shows this item's note, and the new one is kept in its place.
            val note = helper.getView<EditText>(R.id.note)
            note.removeTextChangedListener(note.tag as TextWatcher?)
            // Runs while no watcher is attached, so filling the field cannot write into any item's
            // note.
            note.setText(item.note)
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The item is the same object held in beans, so the order requests later read
                    // this note through adapter.data; a null Editable stores null.
                    item.note = s?.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            }
            note.tag = watcher
            note.addTextChangedListener(watcher)
        }

        /**
         * Same effect as assigning isShowMoney directly; callers still need notifyDataSetChanged
         * to redraw.
         */
        fun setIsShowMoney(showMoney: Boolean) {
            isShowMoney = showMoney;
        }


        /**
         * Recomputed from data on every read, summing count × price in BigDecimal and converting
         * once at the end; for example, 2 × 9.9 + 1 × 0.1 gives exactly 19.9.
         */
        val total: Double
            get() {
                var total = BigDecimal.ZERO
                for (bean in data) {
                    total += BigDecimal(bean.count) * BigDecimal.valueOf(bean.price)
                }
                return total.toDouble()
            }

        /**
         * 优惠卷
         */
        private fun initCoupon(view: View) {
            // A new listener is set on each bind, and each click inflates and builds a fresh popup
            // anchored to the bottom of the screen.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val contentView = LayoutInflater.from(mContext).inflate(R.layout.coupon, null)
                    mCouponPopWindow = CustomPopWindow.PopupWindowBuilder(mContext)
                            .setView(contentView)
                            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .enableBackgroundDark(true)
                            .setBgDarkAlpha(.7f)
                            .create()
                    mCouponPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0)
                    handleCoupon(contentView)
                }
            })
        }

        private fun handleCoupon(view: View) {
            // These ids must exist in R.layout.coupon, since the casts fail otherwise.
            val rv = view.findViewById(R.id.rv) as RecyclerView
            val dismiss = view.findViewById(R.id.dismiss) as ImageView
            val title = view.findViewById(R.id.title) as TextView
            title.setText("优惠券")
            dismiss.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mCouponPopWindow.dissmiss()
                }
            })
            rv.layoutManager = LinearLayoutManager(mContext)
            // A new CouponAdapter is built for each popup over the adapter's couponList.
            var adapter = CouponAdapter(R.layout.coupon_item, couponList)
            adapter.emptyView = EmptyListView.getEmptyView(mContext, "暂无优惠活动哦", R.mipmap.coupon_empty)
            rv.adapter = adapter
        }

    }

    /**
     * A row model for the adapters, not a RecyclerView holder; id is the product id for direct
     * orders and the cart item id for cart orders, and note is changed in place by the row's text
     * watcher.
     */
    data class ViewHolder(var image: String, var name: String, var count: Int, var price: Double, var note: String?, var id: Int, var property: String)

}
