/*
 * Shows the user's saved delivery addresses in a list, marks the default one, and lets the user
 * add, edit, delete or choose a default. Two posts run side by side: one fetches the default
 * address id and the other fetches the address list. Each callback reconciles the isDefault flags,
 * since the two responses may arrive in either order. When started with CHOOSE_SITE_FLAG, tapping
 * a row returns that SiteBean as the result.
 */
package com.dorlanix.tm.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.CheckBox

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Constant
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.SiteBean
import com.dorlanix.tm.bean.SiteBeanList
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.EmptyListView
import com.dorlanix.tm.ui.widget.IosDialog

import kotlinx.android.synthetic.main.activity_site.*

import org.json.JSONObject

class SiteActivity : AppCompatActivity() {

	/**
	 * Id from the default-address call; stays 0 until that call succeeds, and getSiteList compares
	 * each fetched address against it.
	 */
	var defaultSiteId: Int = 0
	/**
	 * Read from the preference key "session" and sent in every request body.
	 */
	var session: String by Preference("session", "")
	var siteList = ArrayList<SiteBean>()
	/**
	 * The adapter wraps this same siteList instance, so clearing and refilling the list and then
	 * calling notifyDataSetChanged is how the screen redraws.
	 */
	var siteAdapter = SiteAdapter(R.layout.item_site, siteList)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_site)
		initView()
		getDefaultSite()
		getSiteList()
	}

	private fun initView() {
		back.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				finish()
			}
		})

		add_site.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				startActivity(Intent(this@SiteActivity, SiteAddActivity::class.java))
			}
		})

		recyclerView.layoutManager = LinearLayoutManager(this)
		siteAdapter.setEmptyView(EmptyListView.getEmptyView(this, "还没有收货地址哦", R.mipmap.dizhi_empty))
		// After a row is set as default, both loads run again so the flags and the list match the
		// server.
		siteAdapter.setOnRefreshListener(object : SiteAdapter.OnRefreshListener {
			override fun refreshActivity() {
				getDefaultSite()
				getSiteList()
			}
		})
		recyclerView.adapter = siteAdapter

		// Row taps are wired only in choose mode; otherwise rows react only to their own buttons.
		if (intent.getStringExtra("flag") == Constant.CHOOSE_SITE_FLAG) {
			siteAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
				override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
					val intent = Intent()
					// position indexes siteList directly, which lines up because the adapter's
					// data is that list.
					intent.putExtra("sitebean", siteList[position])
					setResult(Activity.RESULT_OK, intent)
					finish()
				}
			})
		}
	}

	// 获取默认地址id
	private fun getDefaultSite() {
		val json = JSONObject()
		json.put("session", session)
		OkGo.post<String>(Api.findDefaultAddress())
				.upJson(json)
				.execute(object : MyCallback() {
					override fun onSuccess(response: String?) {
						// 解析默认收货地址id
						val json = JSONObject(response)
						// The id arrives as a string and is parsed to Int; a non-numeric value
						// throws here.
						defaultSiteId = Integer.parseInt(json.getString("id"))
						// Sets true on the matching entry and false on every other one, so a
						// previous default loses its tag; if the list is still empty, getSiteList
						// applies the id when it arrives.
						for (siteBean in siteList) {
							siteBean.isDefault = siteBean.id == defaultSiteId
						}
						// 更新ui
						siteAdapter.notifyDataSetChanged()
					}

					override fun onFail(info: String) {
						centerToast(this@SiteActivity, info)
					}
				})
	}

	// 获取收货地址列表
	private fun getSiteList() {
		val json = JSONObject()
		json.put("session", session)
		val opts = JSONObject()
		// Asks for only the first 10 addresses.
		opts.put("skip", 0)
		opts.put("take", 10)
		json.put("opts", opts)
		OkGo.post<String>(Api.findAddress())
				.upJson(json)
				.execute(object : MyCallback() {
					override fun onSuccess(response: String?) {
						val list = Gson().fromJson(response, SiteBeanList::class.java)
						// 1. 清除之前
						siteList.clear()
						// 2. 放新的
						siteList.addAll(list.list)
						// 3. 判断是不是默认的
						for (siteBean in siteList) {
							// Only marks matches; if defaultSiteId is still 0 because the other
							// call has not returned, the loop in getDefaultSite sets the flag
							// later.
							if (siteBean.id == defaultSiteId)
								siteBean.isDefault = true
						}
						// 4. 更新ui
						siteAdapter.notifyDataSetChanged()
					}

					override fun onFail(info: String) {
						centerToast(this@SiteActivity, info)
					}
				})
	}

	override fun onResume() {
		super.onResume()
		// onResume also runs after onCreate, so on first open each request is sent twice.
		getSiteList()
		getDefaultSite()
	}

	/**
	 * Binds each SiteBean to a row and sends the delete and set-default requests itself, reading
	 * session from the same preference key as the activity.
	 */
	class SiteAdapter(layoutResId: Int, data: List<SiteBean>) : BaseQuickAdapter<SiteBean, BaseViewHolder>(layoutResId, data) {
		var session: String by Preference("session", "")
		private lateinit var onRefreshListener: OnRefreshListener

		override fun convert(helper: BaseViewHolder, item: SiteBean) {
			helper.setText(R.id.name, item.realnname)
			helper.setText(R.id.phone, item.phone)
			// The address parts are joined with no separators.
			helper.setText(R.id.address, item.province + item.city+ item.area + item.detail)
			// Reset before the new listener is attached so a recycled row does not show as
			// checked; the old listener still attached ignores an uncheck.
			helper.getView<CheckBox>(R.id.setDefault).isChecked = false
			if (item.isDefault) {
				// The default row hides its checkbox and shows the tag, so only non-default rows
				// can be made default.
				helper.getView<View>(R.id.setDefault).visibility = View.GONE
				helper.getView<View>(R.id.default_tag).visibility = View.VISIBLE
			} else {
				helper.getView<View>(R.id.setDefault).visibility = View.VISIBLE
				helper.getView<View>(R.id.default_tag).visibility = View.GONE
			}
			helper.getView<View>(R.id.edit).setOnClickListener {
				val intent = Intent()
				intent.setClass(mContext, SiteEditActivity::class.java)
				intent.putExtra("SiteBean", item)
				mContext.startActivity(intent)
			}
			helper.getView<View>(R.id.delete).setOnClickListener {
				IosDialog.showIosDialog(mContext, "确定要删除该地址吗", View.OnClickListener {
					val json = JSONObject()
					json.put("session", session)
					json.put("addressId", item.id)
					OkGo.post<String>(Api.deleteAddress())
							.upJson(json)
							.execute(object : MyCallback() {
								override fun onSuccess(response: String) {
									centerToast(mContext, "删除成功")
									// data is the activity's siteList, so the row disappears from
									// both.
									data.remove(item)
									notifyDataSetChanged()
									IosDialog.dismissDialog()
								}

								override fun onFail(info: String) {
									centerToast(mContext, info)
									IosDialog.dismissDialog()
								}
							})
				})
			}
			// Only checking acts: it posts isDefault true with just the address id, and on success
			// asks the activity to reload.
			helper.getView<CheckBox>(R.id.setDefault).setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) {
					val json = JSONObject()
					json.put("session", session)
					val address = JSONObject()
					address.put("id", item.id)
					json.put("address", address)
					json.put("isDefault", true)
					OkGo.post<String>(Api.updateAddress())
							.upJson(json)
							.execute(object : MyCallback() {
								override fun onSuccess(response: String?) {
									centerToast(mContext, "设置默认地址成功")
									if (onRefreshListener != null) {
										onRefreshListener.refreshActivity()
									}
								}

								override fun onFail(info: String) {
									centerToast(mContext, info)
								}
							})
				}
			}
		}

		fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
			this.onRefreshListener = onRefreshListener
		}

		interface OnRefreshListener {
			fun refreshActivity()
		}
	}
}
