/*
 * Collects WeChat pay fields into one PayReq through a chained builder and hands that request to
 * the WeChat Open SDK. Each setter writes one field and returns the builder. build wraps the
 * request, and toWXPay creates an API object for App.WXAPPID, registers it and sends the request.
 */
package com.dorlanix.tm.wxapi

import android.content.Context
import com.dorlanix.tm.App
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * A WeChat pay request built from the server's pay parameters; the result comes back to
 * WXPayEntryActivity.
 */
class WXPayUtils(private val req: PayReq) {

    fun toWXPay(context: Context) {
        val api = WXAPIFactory.createWXAPI(context, App.WXAPPID)
        api.registerApp(App.WXAPPID)
        api.sendReq(req)
    }

    class WXPayBuilder {
        private val req = PayReq()

        fun setAppId(appId: String) = apply { req.appId = appId }
        fun setPartnerId(partnerId: String) = apply { req.partnerId = partnerId }
        fun setPrepayId(prepayId: String) = apply { req.prepayId = prepayId }
        fun setPackageValue(packageValue: String) = apply { req.packageValue = packageValue }
        fun setNonceStr(nonceStr: String) = apply { req.nonceStr = nonceStr }
        fun setTimeStamp(timeStamp: String) = apply { req.timeStamp = timeStamp }
        fun setSign(sign: String) = apply { req.sign = sign }
        /**
         * The built object keeps the builder's own PayReq rather than a copy, so setters called
         * after build still change what toWXPay sends.
         */
        fun build() = WXPayUtils(req)
    }
}
