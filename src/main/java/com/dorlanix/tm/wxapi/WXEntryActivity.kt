/*
 * Receives WeChat SDK callbacks for sharing and login. The activity hands each incoming intent to
 * the SDK, which reports the outcome through onResp. A successful login's auth code is posted on
 * the default EventBus as a WXLoginEvent, failures show a toast, and every response path finishes
 * the activity.
 */
package com.dorlanix.tm.wxapi

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast
import com.dorlanix.tm.App
import com.dorlanix.tm.message.WXLoginEvent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    lateinit var api: IWXAPI;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("TAG", "WXEntryActivity")
        // The false argument turns off signature checking. The API must exist before handleIntent
        // runs, and onNewIntent depends on this lateinit being set here.
        api = WXAPIFactory.createWXAPI(this, App.WXAPPID, false)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
        // Finishes right after dispatch, even when the intent carries no response.
        finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(baseResp: BaseResp) {
        // Share responses close the activity here and then still fall through to the error-code
        // branches below.
        if (baseResp.javaClass == SendMessageToWX.Resp::class.java) {
            finish()
        }

        when(baseResp.errCode){
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Toast.makeText(this, "发送被拒绝", Toast.LENGTH_LONG).show()
                finish()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Toast.makeText(this, "发送取消", Toast.LENGTH_LONG).show()
                finish()
            }
            BaseResp.ErrCode.ERR_OK -> {
                // Only login responses carry an auth code; share responses just close
                if (baseResp is SendAuth.Resp) {
                    EventBus.getDefault().post(WXLoginEvent(baseResp.code));
                }
                finish()
            }
            else -> {
                Toast.makeText(this, "发送返回", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

}
