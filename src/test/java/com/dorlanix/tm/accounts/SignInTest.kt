/*
 * Tests each sign-in path against the mall server: password login behind the login gate, WeChat
 * sign-in, registering with an SMS code, resetting a forgotten password and changing the login
 * password. start keeps the ActivityController, so a test can destroy the login screen and see
 * what the gate does afterwards. code requests an SMS code and reads it back from the server.
 * canLogIn checks a password by calling the server directly, and signedInAs checks everywhere a
 * finished sign-in must leave the session, then checks that MainActivity follows.
 */
package com.dorlanix.tm.accounts

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.dorlanix.tm.App
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Configure
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.AgreementActivity
import com.dorlanix.tm.ui.activity.FindPasswordOneActivity
import com.dorlanix.tm.ui.activity.FindPasswordTwoActivity
import com.dorlanix.tm.ui.activity.Login4PasswordActivity
import com.dorlanix.tm.ui.activity.LoginPsSettingActivity
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.PsSettingActivity
import com.dorlanix.tm.ui.activity.RegisterActivity
import com.dorlanix.tm.ui.activity.SettingActivity
import com.dorlanix.tm.wxapi.WXEntryActivity
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import mallserver.Fail
import mallserver.obj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Log in, WeChat sign-in, register, forgotten password and login password change. */
class SignInTest : AppTest() {

    /**
     * Unlike launch, returns the controller so the test can pause, stop and destroy the activity;
     * idle runs what setup posted.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, (intent ?: Intent()).setClass(RuntimeEnvironment.getApplication(), cls)).setup().also { idle() }

    /** Taps the view as a user can: only when it is shown, enabled and clickable. */
    private fun Activity.click(id: Int) = findViewById<View>(id).let { assertTrue("tappable", it.isShown && it.isEnabled && it.isClickable); it.performClick() }
    /**
     * Advances the main looper's clock by ms, running delayed posts such as the move to
     * MainActivity or the SMS countdown.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The session saved in the default shared preferences, or an empty string when none is saved.
     */
    private fun stored() = RuntimeEnvironment.getApplication().getSharedPreferences(
        RuntimeEnvironment.getApplication().packageName + "_preferences", 0).getString("session", "")
    /**
     * Returns true if the server's login answers and false on Fail, so a stored password is
     * checked without the UI.
     */
    private fun canLogIn(phone: String, pw: String) =
        try { server.call("UserService/login", obj("username" to phone, "password" to pw)); true } catch (e: Fail) { false }


    /** Asks for the SMS code on [a] and answers the code the stand-in keeps for [phone]. */
    private fun code(a: Activity, phone: String): String {
        a.click(R.id.getCode)
        waitFor("the SMS code") { server.lastCode(phone) != null }
        // After the code appears on the server, one more idle runs the work the app posted for the
        // send answer before the caller reads the button.
        idle()
        return server.lastCode(phone)!!
    }

    /** Checks the session the sign-in left in all three places and that MainActivity follows. */
    private fun signedInAs(a: Activity, phone: String) {
        assertEquals(phone, App.user!!.username)
        assertTrue(Configure.SESSION.isNotEmpty())
        assertEquals(Configure.SESSION, stored())
        // The server must map the session back to the same user, so an invented session fails.
        assertEquals(phone, server.call("UserService/loginBySession", obj("session" to Configure.SESSION)).asJsonObject["username"].asString)
        // MainActivity is started a second after success, and later(1000) runs that delay.
        later(1000)
        assertEquals(MainActivity::class.java.name, opened(a))
    }

    @Test
    fun logInThroughTheGateRunsTheDeferredEntry() {
        val settings = launch(SettingActivity::class.java)
        settings.click(R.id.password_setting)
        val login = start(Login4PasswordActivity::class.java, next(settings))
        val a = login.get()
        // login stays disabled until both fields have text.
        assertFalse(a.findViewById<View>(R.id.login).isEnabled)
        a.type(R.id.accountEdit, "13800000000"); a.type(R.id.passwordEdit, "123456")
        a.click(R.id.login)
        toasted("登陆成功")
        signedInAs(a, "13800000000")
        assertTrue(a.isFinishing)
        login.pause().stop().destroy()
        // Once the login screen is destroyed, the deferred entry runs and the settings screen
        // opens PsSettingActivity, after which CALLBACK must be cleared.
        assertEquals(PsSettingActivity::class.java.name, opened(settings))
        assertEquals(null, Configure.CALLBACK)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndTheGateStaysShut() {
        val settings = launch(SettingActivity::class.java)
        settings.click(R.id.userDetail)
        val login = start(Login4PasswordActivity::class.java, next(settings))
        login.get().type(R.id.accountEdit, "13800000000"); login.get().type(R.id.passwordEdit, "654321")
        login.get().click(R.id.login)
        toasted("账号或密码错误")
        assertEquals("", Configure.SESSION)
        login.pause().stop().destroy()
        // A failed login sets no session, and after the login screen closes the settings screen
        // starts nothing.
        assertEquals(null, opened(settings))
    }

    @Test
    fun weChatSignInTakesTheCodeFromWeChatsAnswer() {
        val login = launch(Login4PasswordActivity::class.java)
        login.click(R.id.weChatLogin)
        // The test plays WeChat's part, sending WXEntryActivity a successful SendAuth response
        // that carries the code.
        val entry = launch(WXEntryActivity::class.java)
        (entry as IWXAPIEventHandler).onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-openid-7" })
        assertTrue(entry.isFinishing)
        toasted("登陆成功")
        val user = server.t("users").find("wxId" to "wx-openid-7").single()
        assertEquals(user.get("id").asInt, App.user!!.id)
        signedInAs(login, user.get("username").asString)
        val again = server.call("UserService/wxlogin", obj("code" to "wx-openid-7")).asJsonObject
        assertEquals(user.get("id").asInt, again["id"].asInt)
        // The first wxlogin creates one user for this wxId; a second call with the same code
        // returns that user and adds no row.
        assertEquals(1, server.t("users").find("wxId" to "wx-openid-7").size)
    }

    @Test
    fun aCancelledWeChatSignInSignsNobodyIn() {
        launch(Login4PasswordActivity::class.java)
        val entry = launch(WXEntryActivity::class.java)
        (entry as IWXAPIEventHandler).onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        idle()
        assertEquals("发送取消", toast())
        assertTrue(entry.isFinishing)
        // A cancelled response only closes the entry screen with a toast and signs nobody in.
        assertEquals(null, App.user)
        assertEquals("", Configure.SESSION)
    }

    @Test
    fun registerWithTheSmsCode() {
        val a = launch(RegisterActivity::class.java)
        a.type(R.id.accountEdit, "13900000009")
        val code = code(a, "13900000009")
        val getCode = a.findViewById<TextView>(R.id.getCode)
        // Right after the code is sent, the button shows 60s and is disabled; later(60000) below
        // runs the countdown to its end and enables it again.
        assertEquals("60s", getCode.text.toString()); assertFalse(getCode.isEnabled)
        a.type(R.id.codeEdit, code); a.type(R.id.passwordOneEdit, "abc123")
        // register stays disabled until the second password is typed.
        assertFalse(a.findViewById<View>(R.id.register).isEnabled)
        a.type(R.id.passwordTwoEdit, "abc123")
        a.click(R.id.register)
        toasted("注册成功")
        signedInAs(a, "13900000009")
        assertTrue(canLogIn("13900000009", "abc123"))
        later(60000)
        assertEquals("重新获取", getCode.text.toString()); assertTrue(getCode.isEnabled)
    }

    @Test
    fun registeringChecksPasswordsCodeAndPhone() {
        val a = launch(RegisterActivity::class.java)
        a.click(R.id.getCode)
        assertEquals("请输入手机号", toast())
        a.type(R.id.accountEdit, "13900000009")
        val code = code(a, "13900000009")
        a.type(R.id.codeEdit, code); a.type(R.id.passwordOneEdit, "abc123"); a.type(R.id.passwordTwoEdit, "abc124")
        a.click(R.id.register)
        assertEquals("两次密码不一致", toast())
        // The reversed code with a 1 appended is one digit longer, so it never matches (1234
        // becomes 43211) and the server answers with the wrong-code message.
        a.type(R.id.passwordTwoEdit, "abc123"); a.type(R.id.codeEdit, code.reversed() + "1")
        a.click(R.id.register)
        toasted("验证码错误")
        a.type(R.id.accountEdit, "13800000000")
        a.click(R.id.register)
        // With an already registered phone the server refuses, so no session is made and the new
        // account never exists.
        toasted("该手机号已注册")
        assertEquals("", Configure.SESSION)
        assertFalse(canLogIn("13900000009", "abc123"))
        a.click(R.id.agreement)
        val agreement = launch(AgreementActivity::class.java, next(a))
        val page = agreement.findViewById<WebView>(R.id.webView)
        assertEquals("http://app.example/agreement.html", shadowOf(page).lastLoadedUrl)
        // The agreement page loads the app's agreement URL with file access off; a page opened
        // with any other URL gets no JavaScript interface named android.
        assertFalse(page.settings.allowFileAccess)
        val other = launch(AgreementActivity::class.java, Intent().putExtra("url", "https://example.org/"))
        assertEquals(null, shadowOf(other.findViewById<WebView>(R.id.webView)).getJavascriptInterface("android"))
    }

    @Test
    fun aForgottenPasswordIsResetInTwoSteps() {
        val one = launch(FindPasswordOneActivity::class.java)
        one.click(R.id.next)
        assertEquals("请输入验证码", toast())
        one.type(R.id.accountEdit, "13800000001")
        // next is not clickable while the code field is empty.
        assertFalse(one.findViewById<View>(R.id.next).isClickable)
        one.type(R.id.codeEdit, code(one, "13800000001"))
        one.click(R.id.next)
        val two = launch(FindPasswordTwoActivity::class.java, next(one))
        two.type(R.id.editOne, "newpass1"); two.type(R.id.editTwo, "newpass2")
        two.click(R.id.next)
        assertEquals("两次输入密码不一致", toast())
        two.type(R.id.editTwo, "newpass1")
        two.click(R.id.next)
        toasted("修改密码成功")
        signedInAs(two, "13800000001")
        assertTrue(canLogIn("13800000001", "newpass1"))
        assertFalse(canLogIn("13800000001", "123456"))
        two.click(R.id.next)
        // Submitting again after the successful reset gets the wrong-code message, so the same
        // code cannot be used twice.
        toasted("验证码错误")
    }

    @Test
    fun theLoginPasswordIsChangedFromTheSettings() {
        signIn()
        val ps = launch(PsSettingActivity::class.java)
        ps.click(R.id.setting_password)
        val a = launch(LoginPsSettingActivity::class.java, next(ps))
        assertEquals("安全验证", a.findViewById<TextView>(R.id.headline).text.toString())
        a.type(R.id.editOne, "13800000000")
        val code = code(a, "13800000000")
        // The countdown starts only after the send answer, so the test waits until getCode is
        // disabled.
        waitFor("the countdown") { !a.findViewById<View>(R.id.getCode).isEnabled }
        a.type(R.id.editTwo, code)
        a.click(R.id.next)
        // After the code check, the same screen turns into the new-password step: fields cleared,
        // next not clickable and getCode hidden.
        assertEquals("", a.findViewById<EditText>(R.id.editOne).text.toString())
        assertFalse(a.findViewById<View>(R.id.next).isClickable)
        assertEquals(View.GONE, a.findViewById<View>(R.id.getCode).visibility)
        a.type(R.id.editOne, "changed1"); a.type(R.id.editTwo, "changed2")
        a.click(R.id.next)
        assertEquals("两次密码输入不一致", toast())
        a.type(R.id.editTwo, "changed1")
        a.click(R.id.next)
        toasted("修改密码成功")
        // Changing the password also signs the user in and moves on to MainActivity, like the
        // other flows.
        signedInAs(a, "13800000000")
        assertTrue(canLogIn("13800000000", "changed1"))
    }
}
