/*
 * Shows a two-pane province and city picker built from a bundled JSON file and returns the chosen
 * name to the caller. onCreate wires the back button, starts a background thread that parses the
 * file, and attaches one adapter to each list. The parsed provinces are added on the UI thread,
 * which runs after onCreate returns. Tapping a province rebuilds the city list from the stored
 * JSON. Tapping a city puts its name into the launching intent as "address", sets RESULT_OK and
 * finishes.
 */
package com.dorlanix.tm.ui.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils
import com.dorlanix.tm.bean.AddressBean
import com.dorlanix.tm.obtainColor

import kotlinx.android.synthetic.main.activity_choose_city.*

import org.json.JSONObject

class CityChooseActivity : AppCompatActivity() {
    /**
     * Assigned only on the background thread, so reading it earlier throws
     * UninitializedPropertyAccessException; the province click handler relies on the parse having
     * finished.
     */
    lateinit var json: JSONObject
    var provinces = ArrayList<AddressBean>()
    var citys = ArrayList<AddressBean>()
    /**
     * Each adapter wraps the same list instance held in these fields, so the screens update by
     * mutating provinces or citys in place and then calling notifyDataSetChanged.
     */
    var provinceAdapter = ProAdapter(R.layout.address_item, provinces)
    var cityAdapter = CityAdapter(R.layout.address_item, citys)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_city)
        initView()
        initJson()
        initList()
    }

    private fun initJson() {
        Thread(Runnable {
            json = JSONObject(Utils.getJson("pcaa.json", this))
            Log.e("TAG", json.toString())
            // Key "86" maps province ids to names; every other id looked up later maps its child
            // ids to names in the same way.
            val provinceJson = json.getJSONObject("86")
            val keys = provinceJson.keys()
            // Rows are gathered here and handed to the attached list on the UI thread.
            val rows = ArrayList<AddressBean>()
            while (keys.hasNext()) {
                val key = keys.next()
                val name = provinceJson.getString(key)
                val bean = AddressBean(key, name)
                rows.add(bean)
                Log.e("tag", bean.toString())
            }
            runOnUiThread {
                provinces.addAll(rows)
                provinceAdapter.notifyDataSetChanged()
                cityAdapter.notifyDataSetChanged()
                // Select the first province once the list has been laid out
                recyclerViewOne.post { recyclerViewOne.getChildAt(0).performClick() }
            }
        }).start()
    }

    private fun initView() {
        back.setOnClickListener { finish() }
    }

    private fun initList() {
        recyclerViewOne.layoutManager = LinearLayoutManager(this)
        recyclerViewTwo.layoutManager = LinearLayoutManager(this)
        recyclerViewOne.adapter = provinceAdapter
        recyclerViewTwo.adapter = cityAdapter
        provinceAdapter.setOnItemClickListener { _, _, position ->
            for (i in 0 until provinces.size) provinces[i].isselector = false
            provinces[position].isselector = true
            citys.clear()
            val cityJson = json.getJSONObject(provinces[position].id)
            val keys = cityJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A matching entry is not shown itself; its own id is looked up at the top level
                // of the JSON, and its children are listed instead.
                if (cityJson.getString(key) != "市辖区") {
                    val name = cityJson.getString(key)
                    val bean = AddressBean(key, name)
                    citys.add(bean)
                } else {
                    // Municipality: list the districts directly instead of the city entry
                    val districtJson = json.getJSONObject(key)
                    val districtKeys = districtJson.keys()
                    while (districtKeys.hasNext()) {
                        val key = districtKeys.next()
                        val name = districtJson.getString(key)
                        val bean = AddressBean(key, name)
                        citys.add(bean)
                    }
                    // Stops scanning the remaining keys, so for keys A (normal) then B (matching)
                    // then C, the list holds A plus B's children, and C is dropped.
                    break
                }
            }
            // Both adapters are refreshed: one for the moved highlight and one for the rebuilt
            // city list.
            provinceAdapter.notifyDataSetChanged()
            cityAdapter.notifyDataSetChanged()
        }
        cityAdapter.setOnItemClickListener { _, _, position ->
            Log.e("tag", citys[position].name)
            // Reuses the intent that started this activity as the result carrier.
            intent.putExtra("address", citys[position].name)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Selected rows get the main colour and a trailing drawable. setBounds is needed because
     * setCompoundDrawables draws with the drawable's existing bounds. Unselected rows reset both,
     * since recycled views keep their old styling.
     */
    class ProAdapter(layoutResId: Int, data: MutableList<AddressBean>) : BaseQuickAdapter<AddressBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: AddressBean) {
            val title = helper.getView<TextView>(R.id.title)
            title.text = item.name
            if (item.isselector) {
                title.setTextColor(mContext.obtainColor(R.color.main_color))
                var drawable = mContext.resources.getDrawable(R.mipmap.address_more)
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                title.setCompoundDrawables(null, null, drawable, null)
            } else {
                title.setTextColor(mContext.obtainColor(R.color.title_text))
                title.setCompoundDrawables(null, null, null, null)
            }
        }
    }

    /**
     * City rows show only the name, with no selection state.
     */
    class CityAdapter(layoutResId: Int, data: MutableList<AddressBean>) : BaseQuickAdapter<AddressBean, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, item: AddressBean) {
            helper.setText(R.id.title, item.name)
        }
    }
}
