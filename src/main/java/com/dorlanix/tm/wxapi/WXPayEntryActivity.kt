/*
 * Receives WeChat Pay results. The SDK API is registered with the app id, handed each launching
 * intent, and reports back through onResp. Pay responses show a centered toast that depends on the
 * outcome, post a PaySuccessEvent on success, and close the activity.
 */
package com.dorlanix.tm.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.dorlanix.tm.App
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.message.PaySuccessEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null;
    override fun onReq(req: BaseReq?) {
        Log.e("TAG", req.toString());
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, null);

        api!!.registerApp(App.WXAPPID);
        api!!.handleIntent(intent, this);
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Uses the api built in onCreate. Unlike the other entry activity, this one stays open
        // here unless onResp finishes it.
        api!!.handleIntent(intent, this);
    }

    override fun onResp(resp: BaseResp) {
        Log.e("WXPAY", "onPayFinish, errCode = ${resp.errCode}");
        // Responses of any other type are ignored and leave the activity open.
        if (resp.type== ConstantsAPI.COMMAND_PAY_BY_WX) {

            if (resp.errCode==BaseResp.ErrCode.ERR_OK) {
                centerToast(this, "支付成功");
                EventBus.getDefault().post(PaySuccessEvent("微信支付成功"))
            }else if(resp.errCode==BaseResp.ErrCode.ERR_USER_CANCEL){
                centerToast(this, "支付取消");
            }else{
                centerToast(this, "支付失败");
            }
            // Every pay outcome reaches this call, so the activity closes after a single result.
            finish();
        }
    }
}
