/*
 * Shows one product and lets the user buy it, add it to the cart, save it to their collection, or
 * pick a spec combination first. onCreate wires every button and popup, then posts the "ProductId"
 * intent extra to findProductById; when that succeeds, bean is filled and the banner, header, HTML
 * detail, collection icon and first review are loaded from it. The spec popup tracks which spec
 * ids are checked and which can still be chosen, and on an exact match it stores the matching
 * ProductProperty in propertysId and productProperty. The popup's confirm button reads flag, which
 * addProductToCart and goConfirmOrder set, to decide between saving a cart item and opening
 * ConfirmOrderActivity. A scroll listener fades the header in as the page scrolls past the banner.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.hedgehog.ratingbar.RatingBar
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.ProductDetail
import com.dorlanix.tm.bean.ProductProperty
import com.dorlanix.tm.bean.ScoreListBean
import com.dorlanix.tm.bean.Spec
import com.dorlanix.tm.page.Page
import com.dorlanix.tm.page.PageBehavior
import com.dorlanix.tm.page.PageContainer
import com.dorlanix.tm.ui.adapter.CouponAdapter
import com.dorlanix.tm.ui.adapter.RecAdapter
import com.dorlanix.tm.ui.widget.AmountView
import com.dorlanix.tm.ui.widget.CustomPopWindow
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.GlideBannerLoader
import com.dorlanix.tm.util.LoginUtil
import com.dorlanix.tm.util.SpecUtils
import com.dorlanix.tm.util.TimeUtils
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.dp2px
import com.dorlanix.tm.obtainColor
import com.youth.banner.Banner
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

/**
 * Product detail screen. bean is lateinit and set only when findProductById succeeds, so every
 * handler that reads bean does nothing until that request has completed.
 */
class ProductActivity : AppCompatActivity() {

    /**
     * Filled by initWebView each time initTop runs, and holds the settings object of the detail
     * WebView.
     */
    lateinit var setting: WebSettings
    /**
     * Reads and writes go through the Preference delegate under key "session", with "" as the
     * default; the value is sent in the cart, collection and service requests.
     */
    var session: String by Preference("session", "")
    /**
     * Fixed names handed to RecAdapter by initRec for the horizontal recommendation row.
     */
    var recommendNames = listOf("黑猪鲜肉粽", "黑猪蛋黄粽", "板栗猪肉粽", "八宝粽", "咸肉粽")
    /**
     * Passed to a new CouponAdapter each time the coupon popup opens; when the list is empty, the
     * adapter shows its empty view.
     */
    var couponList = listOf<String>()
    /**
     * Assigned on each spec popup open; the popup's dismiss and confirm listeners read it only
     * when clicked, so it is set by then.
     */
    lateinit var mSpecPopWindow: CustomPopWindow
    /**
     * Assigned on each coupon popup open and read by the dismiss listener set up in handleCoupon.
     */
    lateinit var mCouponPopWindow: CustomPopWindow
    // 商品
    lateinit var bean: ProductDetail
    // 属性
    var orderCount = 1
    /**
     * The ProductProperty whose spec ids equal the checked set exactly, or null when the checked
     * set matches none.
     */
    var productProperty : ProductProperty?=null
    /**
     * Id of that matched property; 0 means no complete combination is chosen, and the confirm
     * button tests for 0.
     */
    var propertysId = 0

    //点击Activity 标志
    var flag = Constant.ORDER_OF_PRODUCT

    /**
     * Handlers are wired before the product request is sent, which is why the handlers that read
     * bean guard on isInitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_activity)
        initView()
        initRec()
        initSpec()
        initCoupon()
        initProductDetail()

    }

    /**
     * Connects the toolbar and bottom-bar buttons; all except back, evaluate and back_top run
     * their action through LoginUtil.checkLogin's callback.
     */
    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.evaluateLl).setOnClickListener {
            // Opening reviews needs bean.id, so taps before the product loads are ignored.
            if (!::bean.isInitialized) return@setOnClickListener
            val intent = Intent(this, EvaluateActivity::class.java)
            intent.putExtra("productId",bean.id)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.nowBuy).setOnClickListener{
            // goConfirmOrder either opens the spec popup or goes straight to order confirmation,
            // depending on whether the product has properties.
            LoginUtil.checkLogin(this,LoginUtil.LoginForCallBack {
                goConfirmOrder()
            })
        }

        findViewById<ImageView>(R.id.cart).setOnClickListener {
            LoginUtil.checkLogin(this,LoginUtil.LoginForCallBack {
                startActivity(Intent(this,CartActivity::class.java))
            })
        }

        findViewById<TextView>(R.id.add_cart).setOnClickListener {
            LoginUtil.checkLogin(this,LoginUtil.LoginForCallBack {
                addProductToCart()
            })
        }

        findViewById<ImageView>(R.id.enshrine).setOnClickListener {
            LoginUtil.checkLogin(this,LoginUtil.LoginForCallBack {
                saveMyCollection()
            })
        }

        findViewById<ImageView>(R.id.service).setOnClickListener {
            LoginUtil.checkLogin(this,LoginUtil.LoginForCallBack {
                // Passes the stored session value to the service screen.
                ServiceActivity.goServiceActivity(this,session)
            })
        }

        findViewById<ImageView>(R.id.share).setOnClickListener {
            LoginUtil.checkLogin(this,LoginUtil.LoginForCallBack {
                startActivity(Intent(this,ShareActivity::class.java))
            })
        }

        findViewById<ImageView>(R.id.back_top).setOnClickListener {
            // Scrolls the PageContainer back to its first page.
            findViewById<PageContainer>(R.id.container).backToTop()
        }
    }

    /**
     * Posts opts skip 0 and take 1 with bean.id, so at most one review comes back; it must run
     * after bean is set, which is why only the product request's onSuccess calls it.
     */
    private fun initScore() {
        val json = JSONObject()
        val opts = JSONObject()
        opts.put("skip",0)
        opts.put("take",1) //取多少条
        json.put("opts",opts)
        json.put("productId",bean.id)
        OkGo.post<String>(Api.findScoreList())
            .upJson(json)
            .execute(object :MyCallback() {
                override fun onSuccess(response: String?) {
                    // This local bean shadows the product field inside the callback and holds the
                    // review list only.
                    val bean = Gson().fromJson(response, ScoreListBean::class.java)
                    if (bean.list!=null && bean.list.isNotEmpty()) {
                        //取第一条
                        val dataBean = bean.list[0]
                        // Fills the review card from the first entry: avatar, nickname, product
                        // name, text, a 5-star bar set to getLevel(), and the date from
                        // createdDate read as a timestamp.
                        Glide.with(this@ProductActivity).load(dataBean.user.photo).into(findViewById<CircleImageView>(R.id.avatar))
                        findViewById<TextView>(R.id.good_name).text = dataBean.user.nickname
                        findViewById<TextView>(R.id.product_name).text = dataBean.product.name
                        findViewById<TextView>(R.id.evaluate_text).text = dataBean.content
                        findViewById<RatingBar>(R.id.ratingbar).setStarCount(5)
                        findViewById<RatingBar>(R.id.ratingbar).setStar(dataBean.getLevel())
                        findViewById<TextView>(R.id.time).text = TimeUtils().stampToDate(dataBean.createdDate.toLong())

                        if (dataBean.photo!=null) {
                            // Each photo becomes a 75dp square image with a 15dp left margin,
                            // appended to scoreLl; nothing is removed first, so a second call
                            // would add more images.
                            for (photo in dataBean.photo) {
                                val image = ImageView(this@ProductActivity)
                                val params = LinearLayout.LayoutParams(dp2px(this@ProductActivity,75f),dp2px(this@ProductActivity,75f))
                                params.leftMargin = dp2px(this@ProductActivity,15f)
                                image.layoutParams = params
                                image.scaleType=ImageView.ScaleType.FIT_XY
                                Glide.with(this@ProductActivity).load(photo).into(image)
                                findViewById<LinearLayout>(R.id.scoreLl).addView(image)
                            }
                        }
                    }
                }
                override fun onFail(info: String) {
                }
            })
    }

    /**
     * Products with properties need a combination, so the spec popup is opened; otherwise the cart
     * item is posted at once with orderCount and no productPropertyId.
     */
    private fun  addProductToCart(){
        if (!::bean.isInitialized) return
        //如果商品详情有属性,跳转到属性选择界面
        if(bean.productPropertys.isNotEmpty()) {
            // flag is set before performClick so that when the user later taps the popup button,
            // it takes the cart branch.
            flag = Constant.ORDER_OF_CART
            findViewById<TextView>(R.id.spec).performClick()
        }
        else{
            val json = JSONObject()
            json.put("session", session)

            val cartItem = JSONObject()
            // orderCount is 1 unless the spec popup's AmountView has changed it earlier.
            cartItem.put("count", orderCount)
            cartItem.put("productId", bean.id)
            json.put("cartItem", cartItem)

            OkGo.post<String>(Api.saveCartItem())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        centerToast(this@ProductActivity,"加入购物车成功")
                    }

                    override fun onFail(info: String) {
                        centerToast(this@ProductActivity,info)
                    }

                })
        }
    }

    /**
     * Mirrors addProductToCart but ends in ConfirmOrderActivity. flag is assigned after
     * performClick; this works because the popup button reads flag only when it is tapped later.
     */
    private fun goConfirmOrder(){
        if (!::bean.isInitialized) return

        if(bean.productPropertys.isNotEmpty()){
            findViewById<TextView>(R.id.spec).performClick()
            flag = Constant.ORDER_OF_PRODUCT
        }else {
            val intent = Intent(this, ConfirmOrderActivity::class.java)
            intent.putExtra("orderCount", orderCount)
            // flag is sent as ORDER_OF_PRODUCT, and no propertysId or productProperty extras are
            // added on this path.
            intent.putExtra("flag",Constant.ORDER_OF_PRODUCT)
            // Passing bean as an extra requires ProductDetail to be Serializable or Parcelable.
            // The same applies to productProperty below.
            intent.putExtra("bean", bean)
            startActivity(intent)
        }
    }


    /**
     * The product id comes from the "ProductId" extra and falls back to 0 when the extra is
     * absent.
     */
    private fun initProductDetail() {
        Log.e("TAG",intent.toString())
        Log.e("TAG",intent.extras.toString())
        val json = JSONObject()
        json.put("id",intent.getIntExtra("ProductId",0))
        OkGo.post<String>(Api.findProductById())
            .upJson(json)
            .execute(object : MyCallback() {
                override fun onFail(info: String) {
                    centerToast(this@ProductActivity,info)
                }

                override fun onSuccess(response: String?) {
                    Log.e("TAG",response)
                    // Once this assignment runs, the isInitialized guards in the click handlers
                    // let their actions go ahead.
                    bean = Gson().fromJson(response,ProductDetail::class.java)
                    // initTop takes bean as a parameter, while initEnshrine and initScore read the
                    // field, so all three need this assignment to happen first.
                    initBanner(bean.slides)
                    initTop(bean)
                    initEnshrine()
                    initScore()
                }
            })
    }

    /**
     * Asks whether this product is in the user's collection; the response's "ok" boolean picks the
     * checked or unchecked icon, and a failure leaves the icon unchanged.
     */
    private fun initEnshrine() {
        val json = JSONObject()
        json.put("session",session)
        json.put("id",bean.id)
        OkGo.post<String>(Api.findMyCollectionById())
            .upJson(json)
            .execute(object :MyCallback() {
                override fun onFail(info: String?) {
                }

                override fun onSuccess(response: String?) {
                    val jsonobject = JSONObject(response)
                    if(jsonobject.getBoolean("ok")){
                        findViewById<ImageView>(R.id.enshrine).setImageResource(R.mipmap.shoucang_check)
                    }
                    else{
                        findViewById<ImageView>(R.id.enshrine).setImageResource(R.mipmap.shoucang_uncheck)
                    }
                }
            })
    }

    /**
     * Fills the header and loads the HTML detail; the price and originalPrice views both show
     * bean.price, the second in parentheses with a currency sign.
     */
    private fun initTop(bean: ProductDetail) {
        findViewById<TextView>(R.id.name).text = bean.name
        findViewById<TextView>(R.id.price).text = bean.price.toString()
        findViewById<TextView>(R.id.originalPrice).text = """(￥${bean.price})"""

        initWebView()
        // The img width rule scales every detail image to the page width; bean.details is inserted
        // into the body as raw HTML.
        val data = "<html><style>img{width:100%}</style><body style='width:100%;margin:0;padding:0'>${bean.details}</body></html>"
        findViewById<WebView>(R.id.detail).loadData(data, "text/html", "UTF-8")

        // The two title tabs move the PageContainer between the product page and the detail page;
        // the highlighting is handled in initScroll.
        findViewById<TextView>(R.id.title_detail).setOnClickListener {
            findViewById<PageContainer>(R.id.container).scrollToBottom()
        }
        findViewById<TextView>(R.id.title_product).setOnClickListener {
            findViewById<PageContainer>(R.id.container).backToTop()
        }
    }

    /**
     * Configures the detail WebView before loadData; it is called from initTop, so it runs once
     * per successful product load.
     */
    private fun initWebView() {
        setting = findViewById<WebView>(R.id.detail).settings
        setting.javaScriptEnabled = true
        setting.useWideViewPort = true
        setting.loadWithOverviewMode = true
        setting.setSupportZoom(false)
        setting.builtInZoomControls = false
        setting.displayZoomControls = false
        // LOAD_CACHE_ELSE_NETWORK uses cached resources whenever they exist, even expired ones,
        // and only fetches from the network when there is no cached copy.
        setting.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        setting.allowFileAccess = true
        setting.javaScriptCanOpenWindowsAutomatically = true
        setting.loadsImagesAutomatically = true
        setting.defaultTextEncodingName = "utf-8"
    }

    /**
     * Each tap inflates a new coupon view and a new popup anchored at the bottom, assigned to
     * mCouponPopWindow.
     */
    private fun initCoupon() {
        findViewById<LinearLayout>(R.id.coupon).setOnClickListener {
            val contentView = layoutInflater.inflate(R.layout.coupon_view, null)
            handleCoupon(contentView)
            // The popup is shown at the bottom, and the window is dimmed to 0.3 until dismiss
            // restores 1.
            mCouponPopWindow = CustomPopWindow.PopupWindowBuilder(this)
                .size(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                .setView(contentView)
                .setOutsideTouchable(true)
                .setOnDissmissListener { setBackgroundAlpha(1F)}
                .setAnimationStyle(R.style.pop_style)
                .create()
                .showAtLocation(findViewById<TextView>(R.id.spec),Gravity.BOTTOM,0,0)
            setBackgroundAlpha(0.3f)

        }
    }

    /**
     * Fills the coupon popup: the dismiss icon closes mCouponPopWindow, and the list shows
     * couponList with an empty-state view.
     */
    private fun handleCoupon(contentView: View) {
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)
        val dismiss = contentView.findViewById<ImageView>(R.id.dismiss)

        dismiss.setOnClickListener {
            mCouponPopWindow.dissmiss()
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        val couponAdapter = CouponAdapter(R.layout.coupon_item, couponList)
        couponAdapter.emptyView = EmptyListView.getEmptyView(this,"暂无优惠活动哦",R.mipmap.coupon_empty)
        recyclerView.adapter = couponAdapter
    }

    /**
     * Opening needs bean for the thumbnail, price, properties and categories, so taps before the
     * product loads are ignored.
     */
    private fun initSpec() {
        findViewById<TextView>(R.id.spec).setOnClickListener {
            if (!::bean.isInitialized) return@setOnClickListener
            // Each open builds fresh selection sets, so the popup always starts with nothing
            // checked. propertysId and productProperty are fields and are not cleared here.
            val contentView = layoutInflater.inflate(R.layout.spec_view, null)
            handleSpec(contentView)
            mSpecPopWindow = CustomPopWindow.PopupWindowBuilder(this@ProductActivity)
                .size(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                .setView(contentView)
                .setOutsideTouchable(true)
                .setOnDissmissListener { setBackgroundAlpha(1F) }
                .setAnimationStyle(R.style.pop_style)
                .create()
                .showAtLocation(findViewById<TextView>(R.id.spec),Gravity.BOTTOM, 0, 0)
            setBackgroundAlpha(0.3f)
        }
    }


    /**
     * Builds the spec chooser. Each property's comma-separated specIds becomes one available
     * group, each spec category becomes one row of ids in specRow, and a tap recomputes the
     * checked and enabled ids and then looks for a property matching the checked set exactly.
     */
    private fun handleSpec(contentView: View) {


        val specLl = contentView.findViewById<LinearLayout>(R.id.specLl)
        val image = contentView.findViewById<ImageView>(R.id.image)
        val dismiss = contentView.findViewById<ImageView>(R.id.dismiss)
        val addcart = contentView.findViewById<TextView>(R.id.addcart)
        val price = contentView.findViewById<TextView>(R.id.price)
        val originalPrice = contentView.findViewById<TextView>(R.id.originalPrice)
        val amountView = contentView.findViewById<AmountView>(R.id.amount_view)

        // init Views
        Glide.with(this).load(bean.thumb).into(image)
        price.text = bean.price.toString()
        originalPrice.text = """(￥${bean.price})"""
        dismiss.setOnClickListener {
            mSpecPopWindow.dissmiss()
        }
        // init productPropertys
        // 所有可用id
        var ableIds = HashSet<Int>()
        // 所有选中id
        var checkIds = HashSet<Int>()
        // 所有可用id组
        val ableGroups = HashSet<IntArray>()
        // 所有specs
        val specRow = ArrayList<IntArray>()
        // 所有id
        val allIds = HashSet<Int>()

        bean.productPropertys.forEach {
            // For example, "1,3" becomes the group [1,3] and adds 1 and 3 to ableIds and allIds; a
            // piece that is not an integer, such as an empty one from a trailing comma, makes
            // toInt throw.
            val strs = it.specIds.split(",")
            val intarr = IntArray(strs.size)
            strs.forEachIndexed { index, value ->
                intarr[index] = value.toInt()
            }
            ableGroups.add(intarr)
            strs.forEach {
                val id = it.toInt()
                ableIds.add(id)
                allIds.add(id)
            }
        }

        // Holds one adapter per category row so that a tap in any row can rebind all rows.
        var adapterArray = ArrayList<BaseQuickAdapter<*, *>>()
        // init specs
        bean.specCategorys.forEach { item ->
            val intarr = IntArray(item.specs.size)
            item.specs.forEachIndexed{ index, value ->
                intarr[index] = value.id
            }
            specRow.add(intarr)

            val title = TextView(this)
            title.text = item.name
            title.setPadding(0,10,0,0)

            val rv = RecyclerView(this)
            val manager = FlexboxLayoutManager()
            manager.flexWrap = FlexWrap.WRAP
            manager.flexDirection = FlexDirection.ROW
            manager.alignItems = AlignItems.STRETCH
            manager.justifyContent = JustifyContent.FLEX_START

            rv.layoutManager = manager
            val adapter = object : BaseQuickAdapter<Spec, BaseViewHolder>(R.layout.flow_tv,item.specs){
                override fun convert(helper: BaseViewHolder, spec: Spec) {
                    val textView = helper.getView<TextView>(R.id.text)
                    textView.text = spec.name

                    // A spec outside ableIds is drawn disabled; the checked style below is applied
                    // afterwards, so it replaces the background and text colour.
                    if (!ableIds.contains(spec.id)){
                        textView.setBackgroundResource(R.drawable.flow_tv_unable)
                        textView.setTextColor(obtainColor(this@ProductActivity, R.color.title_text))
                        textView.isEnabled = false
                    }else{
                        textView.setBackgroundResource(R.drawable.flow_tv_unchecked)
                        textView.setTextColor(obtainColor(this@ProductActivity,R.color.title_text))
                        textView.isEnabled = true
                    }
                    // 选中颜色
                    if (checkIds.contains(spec.id)){
                        textView.setBackgroundResource(R.drawable.flow_tv_checked)
                        textView.setTextColor(obtainColor(this@ProductActivity,R.color.main_color))
                    }
                    textView.setOnClickListener {
                        // 点击后的 选中id
                        val newCheckIds = SpecUtils.pushOrReplaceId(checkIds,item.specs[helper.adapterPosition].id,specRow)
                        // 点击后 可用id
                        val newAbleIds = HashSet<Int>()
                        // For every id ever seen, the selection that picking that id would produce
                        // is tested against each available group, and the id stays enabled if
                        // includesArr accepts at least one group.
                        allIds.forEach{ id ->
                            val arrList = SpecUtils.pushOrReplaceId(newCheckIds,id,specRow)
                            ableGroups.forEach { group ->
                                if (SpecUtils.includesArr(group,arrList.toIntArray()))
                                    newAbleIds.add(id)
                            }
                        }
                        // Both sets are replaced before notifyDataSetChanged so that every row
                        // rebinds against the new state.
                        ableIds = newAbleIds
                        checkIds = newCheckIds
                        adapterArray.forEach {
                            it.notifyDataSetChanged()
                        }

                        // 选中图片,价格变化
                        for (property in bean.productPropertys) {
                            val strs = property.specIds.split(",")
                            val propertySpecIds = HashSet<Int>()
                            strs.forEach {
                                propertySpecIds.add(it.toInt())
                            }
                            Log.e("TAG","strs == checkIds "+(propertySpecIds == checkIds))
                            if (propertySpecIds != checkIds){
                                propertysId = 0
                                productProperty = null
                            }else{
                                // On a match, the image and the main price switch to the
                                // property's values, while originalPrice stays at the product's
                                // base price.
                                Glide.with(this@ProductActivity).load(property.thumb).into(image)
                                price.text = property.price.toString()
                                originalPrice.text = """(￥${bean.price})"""
                                propertysId = property.id
                                productProperty = property
                                break
                            }
                        }
                    }
                }
            }
            rv.adapter = adapter

            adapterArray.add(adapter)
            specLl.addView(title)
            specLl.addView(rv)
        }
        // 设置点击 addcart
        addcart.setOnClickListener {
            // flag picks the action. ORDER_OF_CART with a full combination posts a cart item that
            // includes productPropertyId. Without a full combination, this popup closes and
            // addProductToCart opens spec again, still in ORDER_OF_CART.
            if (flag ==Constant.ORDER_OF_CART){
                // 加购物车
                if (propertysId!=0){
                    // The quantity is read from the AmountView when the button is tapped, not
                    // while it changes.
                    orderCount = amountView.amount
                    val json = JSONObject()
                    json.put("session", session)

                    val cartItem = JSONObject()
                    cartItem.put("count", orderCount)
                    cartItem.put("productId", bean.id)
                    // Unlike the cart post in addProductToCart, this one also sends the chosen
                    // productPropertyId.
                    cartItem.put("productPropertyId",propertysId)
                    json.put("cartItem", cartItem)

                    OkGo.post<String>(Api.saveCartItem())
                        .upJson(json)
                        .execute(object : MyCallback() {
                            override fun onSuccess(response: String?) {
                                centerToast(this@ProductActivity,"加入购物车成功")
                            }

                            override fun onFail(info: String) {
                                centerToast(this@ProductActivity,info)
                            }

                        })
                }else{
                    mSpecPopWindow.dissmiss()
                    addProductToCart()
                }
            }else if (flag==Constant.ORDER_OF_PRODUCT){
                // 下单
                if (propertysId!=0) {
                    orderCount = amountView.amount
                    mSpecPopWindow.dissmiss()
                    val intent = Intent(this, ConfirmOrderActivity::class.java)
                    intent.putExtra("orderCount",orderCount)
                    intent.putExtra("flag",Constant.ORDER_OF_PRODUCT)
                    intent.putExtra("bean", bean)
                    intent.putExtra("propertysId", propertysId)
                    intent.putExtra("productProperty",productProperty)
                    startActivity(intent)
                }else{
                    // Without a complete combination the quantity is still saved, and
                    // goConfirmOrder reopens the spec popup for a product that has properties.
                    orderCount = amountView.amount
                    mSpecPopWindow.dissmiss()
                    goConfirmOrder()
                }
            }
        }
    }

    /**
     * The recommendation row uses a horizontal list; a tap on any item starts a new
     * ProductActivity with no "ProductId" extra, so that screen requests id 0.
     */
    private fun initRec() {
        val manager = LinearLayoutManager(this)
        val adapter = RecAdapter(R.layout.rec_item,recommendNames)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = manager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.setOnItemClickListener { _, _, _ ->
            val intent = Intent(this, ProductActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Runs on every focus change, so initScroll registers its listeners again each time, reading
     * the banner height after layout.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 获取Banner高度
        initScroll()
    }

    /**
     * bH is captured once per call. scrollY 0 or less gives a transparent header; from 1 to bH/2
     * the alpha is scrollY/bH*255 (bH 600, scrollY 150 gives 63, reaching 127 at 300); beyond bH/2
     * the header turns opaque with dark icons and the title tabs shown.
     */
    private fun initScroll() {
        val bH = findViewById<Banner>(R.id.banner).height
        findViewById<Page>(R.id.scrollOne).setScrollChangeListener(object :Page.ScrollChangeListener{
            override fun onScrollChanged(view: Page?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // If the banner height is 0, bH/2 is 0, so every positive scroll goes to the
                // opaque branch and the division below is never reached.
                if (scrollY<=0){
                    findViewById<RelativeLayout>(R.id.topRl).setBackgroundColor(Color.argb(0,255,255,255))
                }else if (1 <= scrollY && bH/2>=scrollY){
                    // 渐变顶部颜色
                    val factor = (scrollY.toFloat()/bH) * 255
                    findViewById<RelativeLayout>(R.id.topRl).setBackgroundColor(Color.argb(factor.toInt(),255,255,255))
                    // 透明图标
                    findViewById<ImageView>(R.id.back).setImageResource(R.mipmap.back_trans)
                    findViewById<ImageView>(R.id.share).setImageResource(R.mipmap.share_trans)

                    findViewById<LinearLayout>(R.id.titleLl).visibility = View.GONE
                }else{
                    // 图标变颜色
                    findViewById<ImageView>(R.id.back).setImageResource(R.mipmap.back)
                    findViewById<ImageView>(R.id.share).setImageResource(R.mipmap.share)
                    findViewById<RelativeLayout>(R.id.topRl).setBackgroundColor(Color.argb(255,255,255,255))

                    findViewById<LinearLayout>(R.id.titleLl).visibility = View.VISIBLE
                }
            }
        })

        // toTop highlights the product tab and hides back_top, and toBottom highlights the detail
        // tab and shows back_top.
        findViewById<PageContainer>(R.id.container).setOnPageChanged(object : PageBehavior.OnPageChanged{
            override fun toTop() {
                findViewById<TextView>(R.id.title_product).setTextColor(obtainColor(this@ProductActivity,R.color.main_color))
                findViewById<TextView>(R.id.title_product).setBackgroundResource(R.drawable.product_title_checked_left)
                findViewById<TextView>(R.id.title_detail).setTextColor(obtainColor(this@ProductActivity,R.color.gray_66))
                findViewById<TextView>(R.id.title_detail).setBackgroundResource(R.drawable.product_title_unchecked_right)
                findViewById<ImageView>(R.id.back_top).visibility = View.GONE
            }

            override fun toBottom() {
                findViewById<TextView>(R.id.title_product).setTextColor(obtainColor(this@ProductActivity,R.color.gray_66))
                findViewById<TextView>(R.id.title_product).setBackgroundResource(R.drawable.product_title_unchecked_left)
                findViewById<TextView>(R.id.title_detail).setTextColor(obtainColor(this@ProductActivity,R.color.main_color))
                findViewById<TextView>(R.id.title_detail).setBackgroundResource(R.drawable.product_title_checked_right)
                findViewById<ImageView>(R.id.back_top).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Loads the slide URLs through GlideBannerLoader and keeps the counter text in sync with the
     * selected slide.
     */
    private fun initBanner(images: List<String>) {
        findViewById<Banner>(R.id.banner).setImageLoader(GlideBannerLoader())
        findViewById<Banner>(R.id.banner).setImages(images)
        findViewById<Banner>(R.id.banner).setOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // The position is 0-based, so with 3 images the first slide reads "1/3".
                findViewById<TextView>(R.id.banner_num).text = "${position+1}/${images.size}"
            }
        })
        findViewById<Banner>(R.id.banner).start()
    }


    /**
     * Changes the alpha of the whole window; the attributes must be assigned back to window for
     * the change to apply, and the popups pass 0.3 to dim and 1 to restore.
     */
    private fun setBackgroundAlpha(bgAlpha: Float) {
        val lp = window.attributes
        lp.alpha = bgAlpha
        window.attributes = lp
    }

    /**
     * Posts the product id inside myCollection with the session; success only sets the checked
     * icon, and nothing here removes the product from the collection.
     */
    private fun saveMyCollection(){
        if (!::bean.isInitialized) return
        val json = JSONObject()
        val myCollection = JSONObject()
        myCollection.put("productId",bean.id)
        json.put("session",session)
        json.put("myCollection",myCollection)
        OkGo.post<String>(Api.saveMyCollection())
            .upJson(json)
            .execute(object :MyCallback() {
                override fun onSuccess(response: String?) {
                    centerToast(this@ProductActivity,"添加收藏成功")
                    findViewById<ImageView>(R.id.enshrine).setImageResource(R.mipmap.shoucang_check)
                }

                override fun onFail(info: String) {
                    centerToast(this@ProductActivity,info)
                }
            })

    }





}
