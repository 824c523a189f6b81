package com.dorlanix.tm.shop

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.*
import mallserver.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class AddressTest : ShopCase() {

    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun addressesAreListedAddedEditedMadeDefaultAndDeleted() {
        signIn()
        val screen = Robolectric.buildActivity(SiteActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SiteActivity::class.java)).setup()
        val site = screen.get()
        settle()
        val list = site.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("张三", list.row(0).text(R.id.name))
        assertTrue(list.row(0).visible(R.id.default_tag))
        assertFalse(list.row(0).visible(R.id.setDefault))

        site.click(R.id.add_site)
        val add = launch(SiteAddActivity::class.java, next(site))
        add.type(R.id.editOne, "李四")
        add.type(R.id.editTwo, "13900000000")
        add.click(R.id.editThree)
        pickRegion("江苏省", "南京市", "玄武区")
        assertEquals("江苏省南京市玄武区", add.text(R.id.editThree))
        add.type(R.id.editFour, "中山路2号")
        add.click(R.id.save)
        settle()
        assertEquals("保存地址成功", toast())
        later()
        assertTrue(add.isFinishing)
        screen.pause().resume()
        settle()
        assertEquals("江苏省南京市玄武区中山路2号", list.row(1).text(R.id.address))
        assertFalse(list.row(1).visible(R.id.default_tag))

        list.row(1).click(R.id.setDefault)
        settle()
        assertEquals("设置默认地址成功", toast())
        assertTrue(list.row(1).visible(R.id.default_tag))
        assertTrue(list.row(0).visible(R.id.setDefault))
        assertEquals(2, server.t("users")[1]!!.i("defaultAddressId"))

        list.row(1).click(R.id.edit)
        val edit = launch(SiteEditActivity::class.java, next(site)!!.delivered())
        assertEquals("江苏省南京市玄武区", edit.text(R.id.editThree))
        assertTrue(edit.findViewById<CheckBox>(R.id.setDefault).isChecked)
        edit.type(R.id.editFour, "科技园路9号")
        edit.click(R.id.save)
        settle()
        assertEquals("修改地址成功", toast())
        screen.pause().resume()
        settle()
        assertEquals("江苏省南京市玄武区科技园路9号", list.row(1).text(R.id.address))
        assertEquals(2, server.t("users")[1]!!.i("defaultAddressId"))

        list.row(0).click(R.id.delete)
        assertEquals("确定要删除该地址吗", dialogTexts()[0])
        dialogOk()
        settle()
        assertEquals("删除成功", toast())
        assertEquals(listOf("李四"), (list.adapter as SiteActivity.SiteAdapter).data.map { it.realnname })
        assertEquals(listOf("李四"), rows("addresses").map { it.s("realnname") })
    }

    @Test
    fun theAddressFormChecksNamePhoneRegionAndDetailInTurnAndTheServerThePhone() {
        signIn()
        val add = launch(SiteAddActivity::class.java)
        for ((message, fill) in listOf<Pair<String, () -> Unit>>(
                "请输入姓名" to { add.type(R.id.editOne, "李四") },
                "请输入电话号码" to { add.type(R.id.editTwo, "1390000") },
                "请选择地址" to { add.click(R.id.editThree); pickRegion("北京市", "市辖区", "海淀区") },
                "请输入地址" to { add.type(R.id.editFour, "中关村1号") })) {
            add.click(R.id.save)
            assertEquals(message, toast())
            fill()
        }
        add.click(R.id.save)
        settle()
        assertEquals("手机号格式不正确", toast())
        later()
        assertFalse(add.isFinishing)
        assertEquals(1, rows("addresses").size)
    }
}
