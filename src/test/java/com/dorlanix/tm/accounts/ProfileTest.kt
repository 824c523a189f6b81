/*
 * Drives the profile screens against the mall server and checks results both on screen and in the
 * server's users rows. signedIn loads App.user from the server's session login. choose answers the
 * screen's ACTION_GET_CONTENT request with a temp image file, and pick also waits for the
 * resulting upload and returns the stored file name. row reads a user's stored fields back, so
 * each test can confirm that a success toast matches a real server write.
 */
package com.dorlanix.tm.accounts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.dorlanix.tm.App
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Configure
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.bean.UserBean
import com.dorlanix.tm.ui.activity.AboutActivity
import com.dorlanix.tm.ui.activity.AutonymActivity
import com.dorlanix.tm.ui.activity.AutonymPhotoActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.PayPsSettingActivity
import com.dorlanix.tm.ui.activity.PsSettingActivity
import com.dorlanix.tm.ui.activity.SettingActivity
import com.dorlanix.tm.ui.activity.ShareActivity
import com.dorlanix.tm.ui.activity.UserDetailActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import mallserver.obj
import mallserver.png
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Pay password, profile with avatar, real-name verification, settings and sharing. */
class ProfileTest : AppTest() {

    /** Taps the view as a user can: only when it is shown, enabled and clickable. */
    private fun Activity.click(id: Int) = findViewById<View>(id).let { assertTrue("tappable", it.isShown && it.isEnabled && it.isClickable); it.performClick() }
    /**
     * single() throws unless exactly one users row has this username, so a missing or duplicated
     * phone fails the test here.
     */
    private fun row(phone: String): JsonObject = server.t("users").find("username" to phone).single()

    /** Signs in and loads App.user as MainActivity does at start. */
    private fun signedIn(phone: String = "13800000000") {
        signIn(phone)
        // Parses the loginBySession answer into UserBean through its JSON text; tests that read
        // App.user fields, such as isPayPassword, depend on this.
        App.user = Gson().fromJson(server.call("UserService/loginBySession", obj("session" to Configure.SESSION)).toString(), UserBean::class.java)
    }

    /** Taps [id], answers Android's picker with a new image file, waits for its upload and gives the stored name. */
    private fun pick(a: Activity, id: Int, bytes: ByteArray): String {
        // Counting files before the pick lets the wait end only when a new file arrives, not
        // because of files stored earlier.
        val before = server.files.size
        choose(a, id, bytes)
        waitFor("the upload") { server.files.size > before }
        // Finds the upload by its content; single fails if no stored file, or more than one, holds
        // these bytes.
        return server.files.entries.single { it.value.contentEquals(bytes) }.key
    }

    /** Taps [id] and answers Android's picker with a new image file; its upload has not run yet. */
    private fun choose(a: Activity, id: Int, bytes: ByteArray) {
        a.click(id)
        // The tap must have started an activity for result, and the assertion requires that
        // request to be ACTION_GET_CONTENT.
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        // The picked image is a real file in the activity's cache folder, so the app can read it
        // through the file URI.
        val f = File.createTempFile("pick", ".png", a.cacheDir).apply { writeBytes(bytes) }
        // Delivers RESULT_OK with the file URI as the picker would; the upload this starts
        // finishes later, which is why pick waits and choose does not.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test
    fun changeThePayPasswordWithTheOldOne() {
        signedIn()
        val a = launch(PayPsSettingActivity::class.java)
        // The demo user already has a pay password, so step one, asking for the old one, is shown;
        // the change succeeds only because 123456 matches it.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.one_step).visibility)
        a.type(R.id.payPsOne, "123456"); a.click(R.id.one_next)
        a.type(R.id.payPsTwo, "246810"); a.click(R.id.two_next)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.thr_step).visibility)
        a.type(R.id.payPsThr, "246810"); a.click(R.id.confirm)
        toasted("设置支付密码成功")
        assertEquals("246810", row("13800000000")["payPassword"].asString)
    }

    @Test
    fun payPasswordRules() {
        signedIn("13800000001")
        // The second seeded user has no pay password, so step one is hidden and setting starts at
        // step two.
        assertEquals(0, App.user!!.isPayPassword)
        val a = launch(PayPsSettingActivity::class.java)
        assertEquals(View.GONE, a.findViewById<View>(R.id.one_step).visibility)
        a.type(R.id.payPsTwo, "135790"); a.click(R.id.two_next)
        a.type(R.id.payPsThr, "135791"); a.click(R.id.confirm)
        // The toast is read without waiting, so the mismatch must be refused on the device before
        // any server call.
        assertEquals("两次密码不正确", toast())
        a.type(R.id.payPsThr, "135790")
        a.click(R.id.confirm)
        toasted("设置支付密码成功")
        // Waits for App.user to be refreshed with isPayPassword 1, so the relaunch below shows
        // step one and asks for the old password.
        waitFor("the refreshed user") { App.user!!.isPayPassword == 1 }
        assertEquals("135790", row("13800000001")["payPassword"].asString)
        val again = launch(PayPsSettingActivity::class.java)
        again.type(R.id.payPsOne, "000000"); again.click(R.id.one_next)
        again.type(R.id.payPsTwo, "111111"); again.click(R.id.two_next)
        again.type(R.id.payPsThr, "111111"); again.click(R.id.confirm)
        toasted("原支付密码错误")
        // The wrong old password 000000 is refused and the stored password stays 135790.
        assertEquals("135790", row("13800000001")["payPassword"].asString)
    }

    @Test
    fun editTheProfileWithANewAvatar() {
        signIn()
        // Storage access is granted in advance, because choose expects the avatar tap to start the
        // picker immediately.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = launch(UserDetailActivity::class.java)
        // The profile loads asynchronously; userName shows the phone only once the server's answer
        // arrives.
        waitFor("the profile") { a.findViewById<TextView>(R.id.userName).text.toString() == "13800000000" }
        assertEquals("演示用户", a.findViewById<EditText>(R.id.nickName).text.toString())
        assertTrue(a.findViewById<RadioButton>(R.id.checkMan).isChecked)
        val name = pick(a, R.id.avatar, png(7))
        a.type(R.id.nickName, "新昵称")
        a.click(R.id.checkWoman)
        // Submitting before avatarUrl is set would only show the upload-pending toast, as the next
        // test checks, so the test waits for the address first.
        waitFor("the finished upload") { a.avatarUrl.isNotEmpty() }
        a.click(R.id.btnSubmit)
        waitFor("the saved profile") { a.isFinishing }
        assertEquals("用户信息修改成功", toast())
        val u = row("13800000000")
        assertEquals("新昵称", u["nickname"].asString)
        assertEquals(1, u["gender"].asInt)
        // The saved photo is the server base, a double slash, files/ and the stored name returned
        // by pick.
        assertEquals("${server.base}//files/$name", u["photo"].asString)
        assertEquals("新昵称", App.user!!.nickname)
        // Fetching the saved address returns the uploaded bytes, so the URL really serves the
        // file.
        assertArrayEquals(png(7), java.net.URL(u["photo"].asString).readBytes())
    }

    @Test
    fun submitWaitsForTheProfileAndTheAvatarUpload() {
        val out = launch(UserDetailActivity::class.java)
        // Signed out, the profile load fails with a toast, and submitting then shows an error
        // instead of closing the screen.
        waitFor("the refused profile") { toast() != null }
        out.type(R.id.nickName, "新昵称")
        out.click(R.id.btnSubmit)
        assertEquals("未获取到用户信息", toast())
        assertFalse(out.isFinishing)
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = launch(UserDetailActivity::class.java)
        waitFor("the profile") { a.findViewById<TextView>(R.id.userName).text.isNotEmpty() }
        choose(a, R.id.avatar, png(8))
        a.click(R.id.btnSubmit)
        // choose does not wait, so this first submit happens while the upload is pending and is
        // refused; the second submit, after avatarUrl is set, saves.
        assertEquals("请稍后，图片正在上传", toast())
        waitFor("the finished upload") { a.avatarUrl.isNotEmpty() }
        a.click(R.id.btnSubmit)
        waitFor("the saved profile") { a.isFinishing }
        assertEquals(a.avatarUrl, row("13800000000")["photo"].asString)
    }

    @Test
    fun aFailedUploadIsShownAndLeavesNoAddress() {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Every upload in this block goes to a port that nothing answers, so both screens' uploads
        // fail.
        uploadsFailing {
            val a = launch(UserDetailActivity::class.java)
            waitFor("the profile") { a.findViewById<TextView>(R.id.userName).text.isNotEmpty() }
            // A var, because the count is read again before the second screen's pick.
            var shown = ShadowToast.shownToastCount()
            choose(a, R.id.avatar, png(3))
            waitFor("the failure") { ShadowToast.shownToastCount() > shown }
            // The failed upload leaves avatarUrl empty, yet submit still saves the other fields
            // and closes the screen.
            assertEquals("", a.avatarUrl)
            a.click(R.id.btnSubmit)
            waitFor("the saved profile") { a.isFinishing }
            // Starts the photo step with the three extras the first verification step passes on.
            val b = launch(AutonymPhotoActivity::class.java, Intent().putExtra("realName", "张三")
                .putExtra("idCard", "11010519491231002X").putExtra("phone", "13800000000"))
            shown = ShadowToast.shownToastCount()
            choose(b, R.id.photo_front, png(4))
            waitFor("the failure") { ShadowToast.shownToastCount() > shown }
            assertEquals("", b.frontUrl)
            b.click(R.id.next)
            // With the front upload failed, frontUrl stays empty and next asks for the front
            // photo.
            assertEquals("请上传身份证正面照", toast())
        }
    }

    @Test
    fun anEmptyNicknameIsRefused() {
        signIn()
        val a = launch(UserDetailActivity::class.java)
        waitFor("the profile") { a.findViewById<TextView>(R.id.userName).text.isNotEmpty() }
        a.type(R.id.nickName, "")
        a.click(R.id.btnSubmit)
        assertEquals("请输入昵称", toast())
        // The empty nickname is refused on the device and the stored nickname keeps its seeded
        // value.
        assertEquals("演示用户", row("13800000000")["nickname"].asString)
    }

    @Test
    fun realNameVerificationWithBothIdPhotos() {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val one = launch(AutonymActivity::class.java)
        one.type(R.id.realName, "张三"); one.type(R.id.idCard, "11010519491231002X")
        // next stays disabled until the phone, the third field, is filled in.
        assertFalse(one.findViewById<View>(R.id.next).isEnabled)
        one.type(R.id.phone, "13800000000")
        one.click(R.id.next)
        val a = launch(AutonymPhotoActivity::class.java, next(one))
        a.click(R.id.next)
        // With no photo chosen, next shows the same upload-pending toast as during an upload.
        assertEquals("请稍后，图片正在上传", toast())
        val front = pick(a, R.id.photo_front, png(1))
        // The front photo's upload alone must make isOk hold, yet next then still asks for the
        // back photo.
        waitFor("the front upload") { a.isOk }
        a.click(R.id.next)
        assertEquals("请上传身份证反面照", toast())
        val back = pick(a, R.id.photo_back, png(2))
        waitFor("both uploads") { a.backUrl.isNotEmpty() && a.isOk }
        a.click(R.id.next)
        toasted("实名认证成功")
        val u = row("13800000000")
        assertEquals(1, u["isCertification"].asInt)
        assertEquals("张三", u["realname"].asString)
        assertEquals("11010519491231002X", u["idcard"].asString)
        assertEquals("${server.base}//files/$front", u["idcardFront"].asString)
        assertEquals("${server.base}//files/$back", u["idcardBack"].asString)
        // The move to MainActivity is delayed; advancing the main looper's clock by one second
        // runs it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, opened(a))
    }

    @Test
    fun settingsOpenTheirScreensBehindTheGateAndLogOut() {
        val out = launch(SettingActivity::class.java)
        // Signed out, each of these four entries opens the login screen instead of its own screen.
        for (id in listOf(R.id.password_setting, R.id.userDetail, R.id.real_name_auth, R.id.share_app)) {
            out.click(id)
            assertEquals(Login4PasswordActivity::class.java.name, opened(out))
        }
        // Seeds a file in the image cache folder; clearing the cache must remove both the file and
        // the folder.
        val cached = File(File(out.cacheDir, "image_manager_disk_cache").apply { mkdirs() }, "a.0").apply { writeText("x") }
        out.click(R.id.clear_cache)
        assertEquals("清除缓存成功", toast())
        assertFalse(cached.exists() || cached.parentFile!!.exists())
        out.click(R.id.about_us)
        val about = launch(AboutActivity::class.java, next(out))
        assertEquals("V1.0", about.findViewById<TextView>(R.id.version).text.toString())

        // After signing in, the same four entries open their own screens.
        signedIn()
        val a = launch(SettingActivity::class.java)
        val screens = mapOf(R.id.password_setting to PsSettingActivity::class.java, R.id.userDetail to UserDetailActivity::class.java,
            R.id.real_name_auth to AutonymActivity::class.java, R.id.share_app to ShareActivity::class.java)
        for ((id, cls) in screens) {
            a.click(id)
            assertEquals(cls.name, opened(a))
        }
        a.click(R.id.outLoginText)
        assertTrue(dialogTexts().contains("确定要退出登录吗"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ios_dialog_ok).performClick()
        assertTrue(a.isFinishing)
        assertEquals(null, App.user)
        assertEquals("", Configure.SESSION)
        // Logging out must clear App.user, Configure.SESSION and the stored session; the default
        // "x" makes a removed key fail, so only an empty stored string passes.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences(
            RuntimeEnvironment.getApplication().packageName + "_preferences", 0).getString("session", "x"))
        a.click(R.id.userDetail)
        assertEquals(Login4PasswordActivity::class.java.name, opened(a))
    }

    @Test
    fun shareTheAppOnEachPlatform() {
        signedIn()
        val a = launch(ShareActivity::class.java)
        // Each of the four share targets starts the system chooser around the same send intent,
        // whose text ends with the share URL carrying platform=1 and the demo user's id 1.
        for (id in listOf(R.id.qqZone, R.id.qq, R.id.wechat, R.id.wechatMoments)) {
            a.click(id)
            val chooser = next(a)!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("蜜蜂汇", send.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("这是你没有体验过得船新版本\n" + Api.SHAREURL + "?platform=1&userid=1", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
