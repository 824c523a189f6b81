/*
 * Share screen with four buttons, each calling showShare with one ShareSDK platform name.
 * showShare builds a OnekeyShare with a fixed title, text and image, adds a link carrying the
 * current user's id, and shows it from this activity.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView

import cn.sharesdk.onekeyshare.OnekeyShare
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.dorlanix.tm.App
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api

class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.qqZone).setOnClickListener {
            showShare(QZone.NAME)
        }

        findViewById<TextView>(R.id.qq).setOnClickListener {
            showShare(QQ.NAME)
        }

        findViewById<TextView>(R.id.wechat).setOnClickListener {
            showShare(Wechat.NAME)
        }

        findViewById<TextView>(R.id.wechatMoments).setOnClickListener {
            showShare(WechatMoments.NAME)
        }
    }



    /**
     * Expects App.user to be set; SettingActivity opens this screen only from its login-check
     * callback. A null platform leaves the platform unset on the OnekeyShare.
     */
    private fun showShare(platform: String?) {
        val oks = OnekeyShare()
        if (platform != null) {
            oks.setPlatform(platform)
        }
        //关闭sso授权
        oks.disableSSOWhenAuthorize()
        oks.title = "蜜蜂汇"
        // 分享文本
        oks.text = "这是你没有体验过得船新版本"
        //网络图片的url
        oks.imageUrl = "http://img.example//android/images/1535682080423.jpg"
        // For a user id of 42, both url and siteUrl become Api.SHAREURL + "?platform=1&userid=42".
        oks.url = Api.SHAREURL + "?platform=1&userid=" + App.user!!.id
        oks.siteUrl = Api.SHAREURL + "?platform=1&userid=" + App.user!!.id
        oks.show(this)
    }

}
