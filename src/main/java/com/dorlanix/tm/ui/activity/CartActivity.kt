/*
 * Shows the user's shopping cart as a paged, refreshable list in which rows can be checked,
 * re-counted, deleted or switched to another product variant in a bottom popup. The activity loads
 * pages of ten items from the cart endpoint into `beans`, and the nested CartAdapter binds that
 * list and derives the checked total and checked items from it. Changes flow back to the activity
 * through two listener interfaces: one pushes a new total, the other asks for a full reload. Swipe
 * refresh restarts from the first page and load-more appends the next one, and each disables the
 * other while its delayed request is pending. Checked rows are handed to ConfirmOrderActivity as
 * parcelables.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.allen.kotlinapp.loadmore.CustomLoadMoreView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.CartItemBean
import com.dorlanix.tm.bean.CartItemBeanList
import com.dorlanix.tm.bean.ProductDetail
import com.dorlanix.tm.bean.Spec
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.obtainColor
import com.dorlanix.tm.setBackgroundAlpha
import com.dorlanix.tm.ui.widget.AmountView
import com.dorlanix.tm.ui.widget.CustomPopWindow
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.IosDialog
import com.dorlanix.tm.util.SpecUtils

import kotlinx.android.synthetic.main.activity_cart.*

import org.json.JSONObject
import java.math.BigDecimal

/**
 * Serves as its own swipe-refresh listener and as the adapter's load-more listener, so both paging
 * paths end in this class.
 */
class CartActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Only written into `total` once during setup, before any data arrives; every later total
     * comes from `adapter.total`.
     */
    var cartTotal = 0
    /**
     * Offset of the next page to request. getCartList resets it to 0 and then sets it to 10, and
     * each non-empty appended page adds 10, so after the first load and two more pages it is 30.
     */
    var skip: Int = 0
    /**
     * Handed to the adapter at construction; the activity edits this list in place and then
     * notifies the adapter, instead of giving it a new list.
     */
    var beans: ArrayList<CartItemBean> = ArrayList()
    /**
     * Read through the `Preference` delegate under the key "session" with an empty default, and
     * sent with every cart request.
     */
    var session: String by Preference("session", "")
    var adapter: CartAdapter = CartAdapter(R.layout.item_cart, beans)

    /**
     * Reloads the first page every time the screen comes to the foreground; on first start this
     * runs right after onCreate's own load.
     */
    override fun onResume() {
        super.onResume()
        getCartList()
    }

    /**
     * initView must run before initCheckChange and getCartList, because it wires the adapter's
     * listeners and attaches the adapter to the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        initView()
        initCheckChange()
        getCartList()
    }

    private fun initView() {
        back.setOnClickListener {
            finish()
        }
        swipeLayout.setOnRefreshListener(this)
        goPay.setOnClickListener { toPay() }
        recyclerView.layoutManager = LinearLayoutManager(this@CartActivity)
        adapter?.let {
            it.emptyView = EmptyListView.getEmptyView(this@CartActivity, "购物车空空的哦",R.mipmap.gouwuche_empty)
            it.setLoadMoreView(CustomLoadMoreView())
            // Registers this activity so the adapter calls onLoadMoreRequested when `recyclerView`
            // is scrolled to its end.
            it.setOnLoadMoreListener(this, recyclerView)
            // The adapter calls this after a delete or a variant change, and the whole list is
            // reloaded from the first page rather than patched locally.
            it.setOnRefreshListener(object : CartAdapter.OnRefreshListener{
                override fun refreshActivity() {
                    getCartList()
                }
            })
            recyclerView.adapter = it
        }
        total.text = "" + cartTotal
    }

    /**
     * `clickList` is rebuilt from the checked rows on each access, so the order screen gets
     * exactly what is checked at the moment of the tap.
     */
    private fun toPay() {
        if (adapter.clickList.isEmpty()) {
            centerToast(this@CartActivity, "请选择商品")
        } else {
            var intent = Intent(this@CartActivity, ConfirmOrderActivity::class.java)
            intent.putExtra("flag", Constant.ORDER_OF_CART)
            // Requires CartItemBean to be Parcelable, since the items are passed to the next
            // activity inside the intent.
            intent.putParcelableArrayListExtra("beans", adapter.clickList)
            startActivity(intent)
        }
    }

    private fun initCheckChange() {
        // The master checkbox overwrites every row's flag, then rebinds all rows so their
        // checkboxes show it, and shows the new total.
        check.setOnCheckedChangeListener { _, isChecked ->
            beans.forEach {
                it.isCheck = isChecked
            }
            adapter.notifyDataSetChanged()
            total.text = "" + adapter.total
        }
        // Called by rows whenever a checkbox changes or a quantity update succeeds, and it
        // receives the full recomputed total rather than a difference.
        adapter.setOnTotalChangeListener(object : CartAdapter.OnTotalChangeListener {
            override fun onTotalChange(num: Double) {
                total.text = "" + num
            }
        })
    }

    /**
     * Requests items 0 to 9 and, on success, replaces the whole list, which drops any pages that
     * were appended earlier. On failure the old rows stay and only the spinner stops.
     */
    private fun getCartList() {
        skip = 0
        val ob = JSONObject().apply {
            put("session", session)
            put("opts", JSONObject().apply {
                put("skip", skip)
                put("take", 10)
            })
        }
        OkGo.post<String>(Api.findCartItem()).upJson(ob)
                .execute(object : MyCallback() {
                    override fun onSuccess(result: String?) {
                        var beanList = Gson().fromJson<CartItemBeanList>(result, CartItemBeanList::class.java)
                        beans.clear()
                        beans.addAll(beanList.list)
                        // Set only after success, so the next load-more asks for items 10 to 19.
                        skip = 10
                        adapter.notifyDataSetChanged()
                        total.text = "" + adapter.total
                        // Turns load-more back on, since onRefresh switched it off before this
                        // request.
                        adapter.isEnableLoadMore = true
                        swipeLayout.isRefreshing = false
                    }

                    override fun onFail(errorMessage: String) {
                        centerToast(this@CartActivity, errorMessage)
                        adapter.isEnableLoadMore = true
                        swipeLayout.isRefreshing = false
                    }
                })
    }

    /**
     * Asks for the page at the current `skip`. An empty page ends load-more, and `skip` grows only
     * when a page arrives, so a failed page is retried at the same offset.
     */
    private fun getCartListMore() {
        val ob = JSONObject().apply {
            put("session", session)
            put("opts", JSONObject().apply {
                put("skip", skip)
                put("take", 10)
            })
        }
        OkGo.post<String>(Api.findCartItem()).upJson(ob)
                .execute(object : MyCallback() {
                    override fun onSuccess(result: String?) {
                        var beanList = Gson().fromJson<CartItemBeanList>(result, CartItemBeanList::class.java)
                        if (beanList.list.isEmpty()) {
                            adapter.loadMoreEnd()
                            // Swipe refresh is turned back on in every outcome, because
                            // onLoadMoreRequested disabled it.
                            swipeLayout.isEnabled = true
                        } else {
                            beans.addAll(beanList.list)
                            adapter.notifyDataSetChanged()
                            adapter.loadMoreComplete()
                            swipeLayout.isEnabled = true
                            skip += 10
                        }

                    }

                    override fun onFail(errorMessage: String) {
                        centerToast(this@CartActivity, errorMessage)
                        swipeLayout.isEnabled = true
                        adapter.loadMoreFail()

                    }
                })
    }

    /**
     * Load-more is disabled first so that no page can be appended while the list is being reset;
     * the reload starts one second later.
     */
    override fun onRefresh() {
        adapter.isEnableLoadMore = false
        Handler().postDelayed({ getCartList() }, 1000)
    }

    /**
     * Mirrors onRefresh: swiping is blocked until getCartListMore reports back, one second after
     * this call.
     */
    override fun onLoadMoreRequested() {
        swipeLayout.isEnabled = false
        Handler().postDelayed({
            getCartListMore()
        }, 1000)

    }

    /**
     * Binds one cart row per item and owns the checked-total logic, the quantity and delete
     * requests, and the variant-picker popup.
     */
    class CartAdapter(layoutResId: Int, data: List<CartItemBean>) : BaseQuickAdapter<CartItemBean, BaseViewHolder>(layoutResId, data) {
        /**
         * Reads the same "session" preference key as the activity.
         */
        var session: String by Preference("session", "")
        private var onTotalChangeListener: OnTotalChangeListener? = null
        /**
         * Sums count × price over the checked rows, using the variant price when `productProperty`
         * is set and the product price otherwise. BigDecimal.valueOf takes the double's shortest
         * decimal string, so 2 × 19.9 + 1 × 5.5 sums to exactly 45.3 before the final conversion.
         */
        val total: Double
            get() {
                var total = BigDecimal.ZERO
                mData.forEach(){
                    if(it.isCheck){
                        if(it.productProperty != null){
                            total += BigDecimal(it.count) * BigDecimal.valueOf(it.productProperty!!.price)
                        } else{
                            total += BigDecimal(it.count) * BigDecimal.valueOf(it.product.price)
                        }
                    }

                }
                return total.toDouble()
            }

        /**
         * A new list on each access, in data order, which holds the same item objects that are in
         * `mData`.
         */
        val clickList: ArrayList<CartItemBean>
            get() {
                var clickList = ArrayList<CartItemBean>()
                mData.forEach(){
                    if(it.isCheck){
                      clickList.add(it)
                    }
                }
                return clickList
            }


        /**
         * Assigned when a spec label is clicked. Listeners that handleSpec installs read it later
         * on a click, after the assignment has run.
         */
        lateinit var mSpecPopWindow: CustomPopWindow

        /**
         * Must be set before any delete or variant callback fires; the activity sets it in
         * initView.
         */
        private lateinit var onRefreshListener: OnRefreshListener
        fun setOnTotalChangeListener(listener: CartAdapter.OnTotalChangeListener) {
            this.onTotalChangeListener = listener
        }

        fun setOnRefreshListener(onRefreshListener: CartAdapter.OnRefreshListener) {
            this.onRefreshListener = onRefreshListener
        }

        /**
         * Every listener set here captures `item`, so after a row is recycled its new listeners
         * act on the item it now shows.
         */
        override fun convert(helper: BaseViewHolder, item: CartItemBean) {
            if(item.productProperty != null){
                Glide.with(mContext).load(item.productProperty?.thumb).into(helper.getView(R.id.image) as ImageView)
                (helper.getView(R.id.price) as TextView).text = "" + item.productProperty?.price
                (helper.getView(R.id.originalPrice) as TextView).text = "" + "(￥" + item.product?.price  + ")"
            } else{
                Glide.with(mContext).load(item.product?.thumb).into(helper.getView(R.id.image) as ImageView)
                (helper.getView(R.id.price) as TextView).text = "" + item.product?.price
                (helper.getView(R.id.originalPrice) as TextView).text = "" + item.product?.price
                (helper.getView(R.id.originalPrice) as TextView).text = "" + "(￥" + item.product?.price  + ")"

            }
            (helper.getView(R.id.name) as TextView).text = item.product?.name
            (helper.getView(R.id.amount_view) as AmountView).setAmount(item.count)
            // The recycled row's listener belongs to the item it showed before, so it goes first.
            (helper.getView(R.id.check) as CheckBox).setOnCheckedChangeListener(null)
            (helper.getView(R.id.check) as CheckBox).isChecked = item.isCheck
            (helper.getView(R.id.check) as CheckBox).setOnCheckedChangeListener { _, isChecked ->
                item.isCheck = isChecked
                // Passes the total of all checked rows, recomputed after this row's flag changed.
                if(onTotalChangeListener != null) {
                    onTotalChangeListener!!.onTotalChange(total)
                }
            }

            // Concatenates, with no separator, the names of the specs whose ids appear in the
            // comma-separated `specIds`, in that order: "3,7" gives spec 3's name followed by spec
            // 7's. A non-numeric id makes `toInt` throw.
            if(item.productProperty != null){
                var spec = ""
                item.productProperty?.specIds?.split(",")?.forEach { specId ->
                    item.product.specCategorys.forEach {
                        it.specs.forEach {
                            if(it.id == specId.toInt()){
                                spec += it.name
                            }
                        }
                    }
                }
                helper.setText(R.id.specText, spec)
                helper.setVisible(R.id.specText, true)
            } else{
                helper.setVisible(R.id.specText, false)
            }


            (helper.getView(R.id.amount_view) as AmountView).setOnAmountChangeListener(object : AmountView.OnAmountChangeListener {
                // The server is told first. The local count changes only on success, so the total
                // never counts an amount the server refused.
                override fun onAmountChange(textView: View?, amount: Int) {
                    //更新到服务器
                    val ob = JSONObject().apply {
                        var opts = JSONObject().apply {
                            put("count", amount)
                            put("id", item.id)
                        }
                        put("session", session)
                        put("cartItem", opts)
                    }
                    OkGo.post<String>(Api.updateCartItem()).upJson(ob)
                            .execute(object : MyCallback() {
                                override fun onSuccess(result: String?) {
                                    //更新客户端
                                    item.count = amount
                                    if(onTotalChangeListener != null) {
                                        onTotalChangeListener!!.onTotalChange(total)
                                    }
                                }

                                override fun onFail(errorMessage: String) {
                                    centerToast(mContext, errorMessage)
                                    // Rebinds every row, so this AmountView shows the unchanged
                                    // `item.count` again.
                                    notifyDataSetChanged()
                                }
                            })
                }
            })
            (helper.getView(R.id.btnDelete) as TextView).setOnClickListener(object : View.OnClickListener {
                // The row is deleted only after the dialog is confirmed, and on success the list
                // is reloaded from the server instead of having the row removed locally.
                override fun onClick(view: View?) {
                    IosDialog.showIosDialog(mContext, "确定删除吗") {
                        val ob = JSONObject().apply {
                            put("session", session)
                            put("cartItemId", item.id)

                        }
                        OkGo.post<String>(Api.deleteCartItem()).upJson(ob)
                                .execute(object : MyCallback() {
                                    override fun onSuccess(result: String?) {
                                        centerToast(mContext, "删除成功")
                                        onRefreshListener?.refreshActivity()
                                        IosDialog.dismissDialog()
                                    }

                                    override fun onFail(errorMessage: String) {
                                        centerToast(mContext, errorMessage)
                                        IosDialog.dismissDialog()
                                    }
                                })
                    }


                }
            })

            (helper.getView(R.id.specText) as TextView).setOnClickListener(object : View.OnClickListener {
                // Builds a new popup on each click and dims the window to 0.3; the dismiss
                // listener restores full opacity.
                override fun onClick(view: View?) {
                    var contentView = LayoutInflater.from(mContext).inflate(R.layout.spec_view, null)
                    // Runs before the popup exists, but it only installs listeners, and those
                    // first read `mSpecPopWindow` on a later click.
                    handleSpec(contentView, item.product, item.id)
                    mSpecPopWindow = CustomPopWindow.PopupWindowBuilder(mContext)
                            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            .setView(contentView)
                            .setOutsideTouchable(true)
                            .setOnDissmissListener(object : PopupWindow.OnDismissListener {
                                override fun onDismiss() {
                                    setBackgroundAlpha(mContext, 1.0f)
                                }
                            })
                            .setAnimationStyle(R.style.pop_style)
                            .create()
                            .showAtLocation(view, Gravity.BOTTOM, 0, 0)
                    setBackgroundAlpha(mContext, 0.3f)
                }
            })
        }

        /**
         * Builds the variant picker for one cart item. `checkIds` is the current selection and
         * `ableIds` holds the specs that can still be tapped. After each tap both sets are
         * recomputed and every category list is redrawn. The property whose spec-id set equals the
         * selection exactly sets the shown price and image and `propertyId`, which confirm sends
         * for cart item `id`.
         */
        private fun handleSpec(view: View, detail: ProductDetail, id: Int) {
            //需要记录 一个变量：被选中的ID   ，一个变量 ：可以被选择的ID
            val specll: LinearLayout = view.findViewById<View>(R.id.specLl) as LinearLayout
            val image = view.findViewById<View>(R.id.image) as ImageView
            val dismiss = view.findViewById<View>(R.id.dismiss) as ImageView
            val confirm = view.findViewById<View>(R.id.confirm) as TextView
            var price = view.findViewById<View>(R.id.price) as TextView
            var originPrice = view.findViewById<View>(R.id.originalPrice) as TextView
            var aiv = view.findViewById<View>(R.id.amount_view) as AmountView

            Glide.with(mContext).load(detail.thumb).into(image)
            price.text = "" + detail.price
            originPrice.text = "(￥" + detail.price + ")"



            // Closing the picker also reloads the cart, even when nothing was confirmed.
            dismiss.setOnClickListener({
                mSpecPopWindow.dissmiss()
                onRefreshListener?.refreshActivity()
            })

            // `count` starts at 1 and follows only this popup's AmountView, not the row's current
            // count. A `propertyId` of 0 means no property matches the selection.
            var count: Int = 1
            var propertyId = 0

            aiv.setOnAmountChangeListener { _, amount -> count = amount }
            // Holds every spec id that occurs in any property; specs that no property uses never
            // enter this set.
            var allIds: HashSet<Int> = HashSet<Int>()
            var ableIds: HashSet<Int> = HashSet<Int>()
            // Starts empty, so no spec looks selected when the popup opens.
            var checkIds: HashSet<Int> = HashSet<Int>()
            // HashSet compares IntArray by identity, so two properties with the same ids are kept
            // as two entries.
            var ablePropertys: HashSet<IntArray> = HashSet<IntArray>()
            // One array of spec ids per category, in category order, passed to SpecUtils for each
            // selection change.
            var allIdsArr = ArrayList<IntArray>()
            var adapterList = ArrayList<BaseQuickAdapter<Any, BaseViewHolder>>()

            //将可被选择的规格放入一个集合
            //将所有的规格放入一个集合
            //准备一个用于建立关联关系的抽屉原理集合,各个category规格的ID集合

            detail.productPropertys.forEach { property ->
                var arr = property.specIds.split(",")
                // Each property's comma-separated ids become one int array. Every id also goes
                // into `ableIds` and `allIds`, so before any tap exactly the specs used by some
                // property are enabled.
                var intarr = IntArray(arr.size)
                for (i in arr.indices) {
                    intarr[i] = arr[i].toInt()
                }
                ablePropertys.add(intarr)
                arr.forEach {
                    ableIds.add(it.toInt())
                    allIds.add(it.toInt())
                }
            }

            var specSize = detail.specCategorys.size

            detail.specCategorys.forEach { category ->
                var allids = IntArray(category.specs.size)
                for (i in allids.indices) {
                    allids[i] = category.specs[i].id
                }
                allIdsArr.add(allids)
            }

            // Each category gets a title and a wrapping flexbox list of its specs, stacked in
            // `specLl` in category order.
            for (i in 0 until specSize) {
                var category = detail.specCategorys[i]

                var categoryTv = TextView(mContext)
                categoryTv.text = category.name
                categoryTv.setPadding(0, 10, 0, 0)
                var specView = RecyclerView(mContext)
                var flexboxLayoutManager = FlexboxLayoutManager()
                flexboxLayoutManager.flexWrap = FlexWrap.WRAP//设置是否换行
                flexboxLayoutManager.flexDirection = FlexDirection.ROW//设置主轴排列方式
                flexboxLayoutManager.alignItems = AlignItems.STRETCH//设置子条目在其行中的对齐方式
                flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START//设置内容在主轴上的对齐方式
                specView.layoutManager = flexboxLayoutManager
                // Disabled styling comes from `ableIds` and is then overridden by the checked
                // style from `checkIds`. A selected spec that stops being available keeps the
                // checked look but cannot be clicked.
                var specAdapter = object : BaseQuickAdapter<Spec, BaseViewHolder>(R.layout.flow_tv, category.specs) {
                    override fun convert(helper: BaseViewHolder, item: Spec) {
                        var flowTv = (helper.getView(R.id.text) as TextView)
                        flowTv.text = item.name
                        if (!ableIds.contains(item.id)) {
                            flowTv.setBackgroundResource(R.drawable.flow_tv_unable)
                            flowTv.setTextColor(mContext.obtainColor(R.color.title_text))
                            flowTv.isEnabled = false
                        } else {
                            flowTv.setBackgroundResource(R.drawable.flow_tv_unchecked)
                            flowTv.setTextColor(mContext.obtainColor(R.color.title_text))
                            flowTv.isEnabled = true
                        }
                        if (checkIds.contains(item.id)) {
                            flowTv.setBackgroundResource(R.drawable.flow_tv_checked)
                            flowTv.setTextColor(mContext.obtainColor(R.color.main_color))
                        }


                        flowTv.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                // `category.specs[helper.adapterPosition]` is the tapped spec,
                                // read from the category this adapter was built for.
                                var newCheckIds = SpecUtils.pushOrReplaceId(checkIds, category.specs[helper.adapterPosition].id, allIdsArr)
                                var nowAbleIds = HashSet<Int>()
                                // A spec stays enabled when SpecUtils.includesArr accepts some
                                // property's id group against the selection with that spec pushed
                                // in.
                                allIds.forEach { specId ->
                                    var pushSpecId = SpecUtils.pushOrReplaceId(newCheckIds, specId, allIdsArr)
                                    ablePropertys.forEach { group ->
                                        if (SpecUtils.includesArr(group, pushSpecId.toIntArray())) {
                                            nowAbleIds.add(specId)
                                        }

                                    }
                                }
                                // These locals are captured by reference, so after the
                                // reassignment every category adapter's convert reads the new sets
                                // when it is notified.
                                ableIds = nowAbleIds
                                checkIds = newCheckIds
                                adapterList.forEach {
                                    it.notifyDataSetChanged()
                                }
                                //更新价格和图片 检索关联关系

                                for (property in detail.productPropertys) {
                                    // Set equality ignores order, so a property stored as "7,3"
                                    // matches a selection of {3, 7}. The first exact match updates
                                    // the image, price and `propertyId` and stops the loop; if
                                    // none matches, `propertyId` ends at 0.
                                    var arr = property.specIds.split(",")
                                    var propertys = HashSet<Int>()
                                    arr.forEach {
                                        propertys.add(it.toInt())
                                    }
                                    Log.e("TAG", "strs == checkIds " + (propertys == checkIds))
                                    if (propertys == checkIds) {
                                        Glide.with(mContext).load(property.thumb).into(image)
                                        price.text = "" + property.price
                                        originPrice.text = "(￥" + detail.price + ")"
                                        propertyId = property.id
                                        break
                                    } else{
                                        propertyId = 0
                                    }

                                }

                            }
                        })
                    }
                }
                // The unchecked cast only lets adapters of every category sit in one list so that
                // each tap can redraw them all.
                adapterList.add(specAdapter as BaseQuickAdapter<Any, BaseViewHolder>)
                specView.adapter = specAdapter
                specll.addView(categoryTv)
                specll.addView(specView)

            }


            // Sends this popup's count and the matched property for cart item `id`. Without a full
            // match nothing is sent and a toast is shown instead.
            confirm.setOnClickListener({
                if (propertyId != 0) {

                    val ob = JSONObject().apply {
                        var opts = JSONObject().apply {
                            put("count", count)
                            put("id", id)
                            put("productPropertyId", propertyId)
                        }
                        put("session", session)
                        put("cartItem", opts)
                    }
                    OkGo.post<String>(Api.updateCartItem()).upJson(ob)
                            .execute(object : MyCallback() {
                                override fun onSuccess(result: String?) {
                                    //更新客户端
                                    mSpecPopWindow.dissmiss()
                                    onRefreshListener?.refreshActivity()

                                }

                                override fun onFail(errorMessage: String) {
                                    centerToast(mContext, errorMessage)
                                }
                            })

                } else {
                    centerToast(mContext, "请选择规格")
                }
            })
        }

        /**
         * Implemented by the activity to reload the whole cart list.
         */
        interface OnRefreshListener {
            fun refreshActivity();
        }

        /**
         * Receives the recomputed total of all checked rows.
         */
        interface OnTotalChangeListener {
            fun onTotalChange(num: Double)
        }

    }
}
