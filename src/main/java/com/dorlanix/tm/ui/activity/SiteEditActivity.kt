/*
 * Lets the user edit an existing address that arrives in the intent as a SiteBean. initView fills
 * the form from the bean and seeds the province, city and area fields. The region picker dialog
 * can overwrite those three fields and the region text. checkSave validates the form and only then
 * calls saveAddress. saveAddress posts the form as JSON with the bean's id and closes the screen
 * one second after a success toast.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import chihane.jdaddressselector.AddressSelector
import chihane.jdaddressselector.OnAddressSelectedListener
import chihane.jdaddressselector.model.City
import chihane.jdaddressselector.model.County
import chihane.jdaddressselector.model.Province
import chihane.jdaddressselector.model.Street
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.bean.SiteBean
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.ui.widget.MyDialog
import kotlinx.android.synthetic.main.activity_add_site.*
import org.json.JSONObject

class SiteEditActivity : AppCompatActivity() {
    /**
     * Delegated to Preference under key "session" with default "", and sent as the top-level
     * session field of the update request.
     */
    var session: String by Preference("session","")
    /**
     * province, city and area hold the chosen region apart from editThree, which only displays it;
     * checkSave and saveAddress read these fields, not the text.
     */
    private var province:String?=null
    private var city:String?=null
    private var area:String?=null
    /**
     * Set in initView from the intent extra; saveAddress reads its id, so the update targets the
     * record being edited.
     */
    lateinit var sitebean:SiteBean
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_site)
        initView()
    }

    private fun initView() {
        back.setOnClickListener { finish() }
        editThree.setOnClickListener { initAddressSelector() }
        save.setOnClickListener { checkSave() }
        sitebean=intent.getParcelableExtra("SiteBean")
        editOne.setText(sitebean.realnname)
        editTwo.setText(sitebean.phone)
        // Parts are joined with no separator, so province "A", city "B" and area "C" display as
        // "ABC".
        editThree.setText("${sitebean.province}${sitebean.city}${sitebean.area}")
        province=sitebean.province
        city=sitebean.city
        area=sitebean.area
        editFour.setText(sitebean.detail)
        setDefault.isChecked = sitebean.isDefault
    }

    /**
     * Checks run in order and only the first failing one shows a toast; saveAddress runs only when
     * all pass. A region loaded from the bean already counts as selected.
     */
    private fun checkSave() {
        if (editOne.text.toString().isEmpty()){
            centerToast(this, "请输入姓名")
        } else if (editTwo.text.toString().isEmpty()){
            centerToast(this, "请输入电话号码")
        } else if (province.isNullOrEmpty() || city.isNullOrEmpty() || area.isNullOrEmpty()) {
            centerToast(this, "请选择地址")
        } else if (editFour.text.toString().isEmpty()) {
            centerToast(this, "请输入地址")
        } else {
            saveAddress()
        }
    }

    /**
     * Builds {"session", "address": {fields plus "id"}, "isDefault"}, with isDefault at the top
     * level, not inside address.
     */
    private fun saveAddress() {
        val params = JSONObject()
        params.put("session", session)
        val address = JSONObject()
        address.put("realnname", editOne.text.toString())
        address.put("phone", editTwo.text.toString())
        address.put("province", province)
        address.put("city", city)
        address.put("area", area)
        address.put("detail", editFour.text.toString())
        address.put("id", sitebean.id)
        params.put("address", address)
        params.put("isDefault", setDefault.isChecked)
        OkGo.post<String>(Api.updateAddress())
                .upJson(params)
                .execute(object : MyCallback() {
                    override fun onSuccess(response: String?) {
                        centerToast(this@SiteEditActivity, "修改地址成功")
                        // Finishes after a 1000 ms delay so the success toast stays visible
                        // briefly.
                        Handler().postDelayed({
                            finish()
                        },1000)
                    }

                    // Shows the failure text as given and keeps the form open, so the user can
                    // change it and save again.
                    override fun onFail(info: String) {
                        centerToast(this@SiteEditActivity, info)
                    }
                })
    }
    /**
     * Builds a new dialog and selector each time editThree is tapped.
     */
    private fun initAddressSelector() {
        val dialogView = layoutInflater.inflate(R.layout.bottom_dialog, null)
        val dialog = MyDialog(this, R.style.MyDialogStyle, dialogView)
        val selector = AddressSelector(this)
        selector.setOnAddressSelectedListener(object : OnAddressSelectedListener {
            // A field is overwritten only when its level is non-null with a non-empty name, so
            // skipped levels keep earlier values. Street goes into the text but is never stored or
            // sent. Picking P, C, X and S shows "PCXS" while area becomes X.
            override fun onAddressSelected(province: Province?, city: City?, county: County?, street: Street?) {
                val sb = StringBuffer()
                if (province != null && !TextUtils.isEmpty(province.name)) {
                    this@SiteEditActivity.province = province.name
                    sb.append(province.name)
                }
                if (city != null && !TextUtils.isEmpty(city.name)) {
                    this@SiteEditActivity.city = city.name
                    sb.append(city.name)
                }
                if (county != null && !TextUtils.isEmpty(county.name)) {
                    this@SiteEditActivity.area = county.name
                    sb.append(county.name)

                }
                if (street != null && !TextUtils.isEmpty(street.name)) {
                    sb.append(street.name)
                }
                this@SiteEditActivity.editThree.setText(sb.toString())
                dialog.dismiss()
            }
        })
        val root = dialogView.findViewById(R.id.root) as LinearLayout
        val title = dialogView.findViewById(R.id.title) as TextView
        val iv_close = dialogView.findViewById(R.id.close) as ImageView
        title.text = "选择地区"
        // The selector's view goes into the dialog's root layout before the dialog is shown.
        root.addView(selector.view)
        iv_close.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
