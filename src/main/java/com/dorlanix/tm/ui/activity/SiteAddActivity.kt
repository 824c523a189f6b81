/*
 * Collects a shipping address from a form and posts it to the server. Tapping editThree opens a
 * bottom dialog holding an AddressSelector, whose listener fills the province, city and area
 * fields and the text shown in editThree. Tapping save runs checkSave, which checks the fields in
 * form order and calls saveAddress only when all of them pass. saveAddress builds a JSON body from
 * the session value, the form fields and the region fields, and sends it with OkGo; on success the
 * activity closes after a short delay.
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
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.ui.widget.MyDialog

import kotlinx.android.synthetic.main.activity_add_site.*

import org.json.JSONObject

class SiteAddActivity : AppCompatActivity() {

    /**
     * Read through the Preference delegate under key "session", with "" as its default, and sent
     * unchanged in the request body.
     */
    var session: String by Preference("session", "")
    /**
     * Only onAddressSelected assigns these three fields, so any code reading them must first check
     * isInitialized, as checkSave does.
     */
    lateinit var province: String
    lateinit var city: String
    lateinit var area: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_site)
        initView()
    }

    private fun initView() {
        back.setOnClickListener { finish() }
        editThree.setOnClickListener { initAddressSelector() }
        save.setOnClickListener { checkSave() }
    }

    /**
     * Stops at the first failing check, so each tap shows one toast; for example, an empty name is
     * reported alone even when the phone is also empty.
     */
    private fun checkSave() {
        if (editOne.text.toString().isEmpty()) {
            centerToast("请输入姓名")
            return
        }
        if (editTwo.text.toString().isEmpty()) {
            centerToast("请输入电话号码")
            return
        }
        // Region fields stay unset until the address selector has been used
        if (!::province.isInitialized || province.isEmpty()
            || !::city.isInitialized || city.isEmpty()
            || !::area.isInitialized || area.isEmpty()) {
            centerToast("请选择地址")
            return
        }
        if (editFour.text.toString().isEmpty()) {
            centerToast("请输入地址")
            return
        }
        saveAddress()
    }

    private fun saveAddress() {
        val datas = JSONObject()
        datas.put("session", session)
        val address = JSONObject()
        address.put("realnname", editOne.text.toString())
        address.put("phone", editTwo.text.toString())
        address.put("province", province)
        address.put("city", city)
        address.put("area", area)
        address.put("detail", editFour.text.toString())
        datas.put("address", address)
        // isDefault sits at the top level of the body beside address, not inside the address
        // object.
        datas.put("isDefault", setDefault.isChecked)
        OkGo.post<String>(Api.saveAddress())
            .upJson(datas)
            .execute(object : MyCallback() {
                override fun onSuccess(response: String?) {
                    centerToast("保存地址成功")
                    // Waiting 1000 ms before finish keeps the success toast visible before the
                    // screen closes.
                    Handler().postDelayed({ finish() }, 1000)
                }
                override fun onFail(info: String) {
                    centerToast(info)
                }
            })
    }

    private fun initAddressSelector() {
        // Builds a new dialog and selector on each tap of editThree, so nothing from an earlier
        // dialog is reused.
        val view = layoutInflater.inflate(R.layout.bottom_dialog, null)
        val dialog = MyDialog(this, R.style.MyDialogStyle, view)
        val selector = AddressSelector(this)
        selector.setOnAddressSelectedListener(object : OnAddressSelectedListener {
            // A level is stored only when it is non-null with a non-empty name, so a pick without
            // a county leaves area unset or holding an earlier value. Street is added to the
            // displayed text but never to the request; picking A, B, C, D shows "ABCD".
            override fun onAddressSelected(province: Province?, city: City?, county: County?, street: Street?) {
                val sb = StringBuffer()
                if (province != null && !TextUtils.isEmpty(province.name)) {
                    this@SiteAddActivity.province = province.name
                    sb.append(province.name)
                }
                if (city != null && !TextUtils.isEmpty(city.name)) {
                    this@SiteAddActivity.city = city.name
                    sb.append(city.name)
                }
                if (county != null && !TextUtils.isEmpty(county.name)) {
                    this@SiteAddActivity.area = county.name
                    sb.append(county.name)
                }
                if (street != null && !TextUtils.isEmpty(street.name)) {
                    sb.append(street.name)
                }
                editThree.setText(sb.toString())
                dialog.dismiss()
            }
        })
        val root = view.findViewById(R.id.root) as LinearLayout
        val title = view.findViewById(R.id.title) as TextView
        val close = view.findViewById(R.id.close) as ImageView
        title.text = "选择地区"
        // Places the selector's view inside the dialog's root layout; the close button dismisses
        // the dialog without changing any field.
        root.addView(selector.view)
        close.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
