/*
 * Application subclass that, at process start, publishes itself through the companion, builds one
 * OkHttp client, installs it as OkGo's global client and then initializes MobSDK. Full request and
 * response bodies are logged only when the app is debuggable. Cookies are kept by SPCookieStore,
 * so the server session carries across requests. The companion also holds the shared current user
 * and the WeChat ids.
 */
package com.dorlanix.tm

import android.app.Application
import android.content.pm.ApplicationInfo
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheEntity
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.SPCookieStore
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.dorlanix.tm.bean.UserBean
import com.mob.MobSDK
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import okhttp3.OkHttpClient

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Assigned before anything else so code that runs during startup can read App.instance;
        // reading it before this line throws, because it is lateinit.
        instance = this

        val builder = OkHttpClient.Builder()

        //log相关
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            val loggingInterceptor = HttpLoggingInterceptor("OkGo")    //log打印拦截器
            loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
            loggingInterceptor.setColorLevel(Level.SEVERE)
            builder.addInterceptor(loggingInterceptor)
        }

        //超时时间设置，默认60秒
        builder.readTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)       //全局的读取超时时间
        builder.writeTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)      //全局的写入超时时间
        builder.connectTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)

        //自动管理cookie（或者叫session的保持）
        builder.cookieJar(CookieJarImpl(SPCookieStore(this)))

        // The client is built here, so an interceptor or timeout added to builder after this call
        // never takes effect; with no cache and a retry count of zero, each request goes to the
        // network once.
        OkGo.getInstance()
                .init(this)
                .setOkHttpClient(builder.build())
                .setCacheMode(CacheMode.NO_CACHE)
                .setCacheTime(CacheEntity.CACHE_NEVER_EXPIRE)
                .setRetryCount(0)


        MobSDK.init(this);

    }


    companion object {

        /**
         * Starts as null and is never set here, so every reader has to handle null.
         */
        var user: UserBean? = null

        lateinit var instance: App
            private set

        var WXAPPID = "WX_APP_ID_PLACEHOLDER"
        var WXPartnerId = "WX_PARTNER_ID_PLACEHOLDER"

    }

}
