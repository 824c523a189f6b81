/*
 * Central table of server endpoint URLs. Each function joins a fixed path onto a base that is read
 * from the mall.base system property, with a default host as fallback; the game page constants are
 * complete URLs. Nothing here sends a request: callers pass these strings to OkGo, whose client
 * App sets up with cookies and timeouts. The base is a private val in an object, so it is fixed
 * when Api is first touched, and setting the property afterwards changes no URL.
 */
package com.dorlanix.tm.api

/**
 * Http 接口
 */
object Api {

    /**
     * Every method below appends to this base, so changing it moves all of them. The game page
     * URLs below are full constants and do not follow it.
     */
    private val URL = (System.getProperty("mall.base") ?: "https://mall.example") + "/api/app"

    /**
     * 抛竹竿
     */
    val ZHUANPANURL = "http://mall.example/zhuanpan_pro"

    /**
     * 疯狂的拇指
     */
    val WANJIAURL = "http://mall.example/bonus_pool_pro"

    /**
     * 丢鸡蛋
     */
    val EGGURL = "http://mall.example/zadan_pro"

    /**
     * 摇苹果
     */
    val APPLEURL = "http://mall.example/guess_apple_pro"

    /**
     * 分享领取
     */
    val SHAREURL = "http://mall.example/share_pro"


    fun  upyunSignPolicy():String{
        return URL+"/upyun/signPolicy"
    }

    fun getCode(): String {
        return "$URL/UserService/code"
    }

    fun regist(): String {
        return "$URL/UserService/regist"
    }

    fun login(): String {
        return "$URL/UserService/login"
    }

    fun resetPwd(): String {
        return "$URL/UserService/resetPwd"
    }

    fun loginBySession(): String {
        return "$URL/UserService/loginBySession"
    }

    fun updateUser(): String {
        return "$URL/UserService/updateUser"
    }

    fun searchProduct(): String {
        return "$URL/UserService/searchProduct"
    }

    fun findProductList(): String {
        return "$URL/UserService/findProductList"
    }

    fun findProductById(): String {
        return "$URL/UserService/findProductById"
    }

    fun findSlide(): String {
        return "$URL/UserService/findSlide"
    }

    /**
     * The address actions are separate URLs that carry no id. Which address is meant depends on
     * the parameters callers attach to the request.
     */
    fun saveAddress(): String {
        return "$URL/UserService/saveAddress"
    }

    fun findDefaultAddress(): String {
        return "$URL/UserService/findDefaultAddress"
    }

    fun findAddress(): String {
        return "$URL/UserService/findAddress"
    }

    fun updateAddress(): String {
        return "$URL/UserService/updateAddress"
    }

    fun deleteAddress(): String {
        return "$URL/UserService/deleteAddress"
    }

    fun saveOrderCollection(): String {
        return "$URL/UserService/saveOrderCollection"
    }

    fun findOrderList(): String {
        return "$URL/UserService/findOrderList"
    }

    fun deleteOrder(): String {
        return "$URL/UserService/deleteOrder"
    }

    fun saveCartItem(): String {
        return "$URL/UserService/saveCartItem"
    }

    fun findCartItem(): String {
        return "$URL/UserService/findCartItem"
    }

    fun updateCartItem(): String {
        return "$URL/UserService/updateCartItem"
    }

    fun deleteCartItem(): String {
        return "$URL/UserService/deleteCartItem"
    }

    /**
     * This path is separate from saveOrderCollection, so changing one string leaves the other
     * endpoint untouched.
     */
    fun saveOrderCartItem(): String {
        return "$URL/UserService/saveOrderCartItem"
    }

    fun payOrderCollection(): String {
        return "$URL/UserService/payOrderCollection"
    }

    fun receiveOrder(): String {
        return "$URL/UserService/receiveOrder"
    }

    fun saveScore(): String {
        return "$URL/UserService/saveScore"
    }

    fun findShipInfo(): String {
        return "$URL/UserService/findShipInfo"
    }

    /**
     * The segment is payWxOrderCollection, not payOrderCollection, so the two payment calls reach
     * different server paths.
     */
    fun payWxOrderCollection(): String {
        return "$URL/UserService/payWxOrderCollection"
    }

    fun findOrderById(): String {
        return "$URL/UserService/findOrderById"
    }

    fun saveMyCollection(): String {
        return "$URL/UserService/saveMyCollection"
    }

    fun findMyCollectionList(): String {
        return "$URL/UserService/findMyCollectionList"
    }

    fun deleteMyCollection(): String {
        return "$URL/UserService/deleteMyCollection"
    }

    fun saveBankingCard(): String {
        return "$URL/UserService/saveBankingCard"
    }

    fun findBankingCardList(): String {
        return "$URL/UserService/findBankingCardList"
    }

    fun findBankingCardById(): String {
        return "$URL/UserService/findBankingCardById"
    }

    fun deleteBankingCard(): String {
        return "$URL/UserService/deleteBankingCard"
    }

    fun findMyCollectionById(): String {
        return "$URL/UserService/findMyCollectionById"
    }

    fun findScoreList(): String{
        return "$URL/UserService/findScoreList"
    }

    fun findUserMoneyRecordList(): String {
        return "$URL/UserService/findUserMoneyRecordList"
    }

    fun certification(): String {
        return "$URL/UserService/certification"
    }

    //游戏
    fun findGameList(): String {
        // The game functions follow the same base and prefix as the shop calls; only the page
        // constants at the top of Api bypass the base.
        return "$URL/UserService/findGameList"
    }

    fun findMyGameList(): String {
        return "$URL/UserService/findMyGameList"
    }

    //太阳神的游戏
    fun startStarOffer(): String {
        return "$URL/UserService/startStarOffer"
    }

    fun findStarOfferList(): String {
        return "$URL/UserService/findStarOfferList"
    }

    fun saveMyStarOffer(): String {
        return "$URL/UserService/saveMyStarOffer"
    }

    fun findGameMoneyRecordList(): String {
        return "$URL/UserService/findGameMoneyRecordList"
    }

    /**
     * The segment keeps the lowercase w exactly as written; changing its case produces a different
     * path.
     */
    fun savewithdrawDeposit(): String {
        return "$URL/UserService/savewithdrawDeposit"
    }

    fun findNoticeList(): String {
        return "$URL/UserService/findNoticeList"
    }
    fun findNoticeById(): String {
        return "$URL/UserService/findNoticeById"
    }
    /**
     * sendMessage and findMessageList differ only in the final segment, so the request parameters
     * are what set them apart on the caller side.
     */
    fun sendMessage(): String {
        return "$URL/UserService/sendMessage"
    }
    fun findMessageList(): String {
        return "$URL/UserService/findMessageList"
    }

    fun getVersion(): String {
        return "$URL/UserService/getVersion"
    }

    /**查询客服**/
    fun findOneService(): String {
        return "$URL/UserService/findOneService"
    }

    /**微信充值**/
    fun payWxChargeOrder(): String {
        return "$URL/UserService/payWxChargeOrder"
    }
    /****支付宝微信充值**/
    fun saveChargeOrder(): String {
        // This path is separate from payWxChargeOrder above, so each charge-related call must use
        // the function that matches its server path.
        return "$URL/UserService/saveChargeOrder"
    }

    /**商品分类列表**/
    fun findCategoryList(): String {
        return "$URL/UserService/findCategoryList"
    }

    /**分类下的商品列表**/
    fun findProductsByCategoryId(): String {
        return "$URL/UserService/findProductsByCategoryId"
    }

    /**设置支付密码**/
    fun setPayPassword(): String {
        return "$URL/UserService/setPayPassword"
    }

    /**我要回收**/
    fun saveBuyBack(): String {
        return "$URL/UserService/saveBuyBack"
    }

    /**回收记录**/
    fun findBuyBackList(): String {
        return "$URL/UserService/findBuyBackList"
    }

    /**删除回收记录**/
    fun deleteBuyBack(): String {
        return "$URL/UserService/deleteBuyBack"
    }

    /**回收详情**/
    fun findBuyBackById(): String {
        return "$URL/UserService/findBuyBackById"
    }

    //微信登录
    fun wxlogin(): String {
        // The segment is the lowercase wxlogin, which is distinct from login above, so the two
        // login calls never share a URL.
        return "$URL/UserService/wxlogin"
    }

    //我的猜苹果下注记录
    fun getMyGuessAppleBets(): String {
        return "$URL/UserService/getMyGuessAppleBets"
    }

    ///我要售后申请
    fun saveOrderRefund(): String {
        return "$URL/UserService/saveOrderRefund"
    }
    ///售后申请详情
    fun findOrderRefundById(): String {
        return "$URL/UserService/findOrderRefundById"
    }

    ///售后申请列表
    fun findOrderRefundList(): String {
        return "$URL/UserService/findOrderRefundList"
    }

    ///购卡
    fun buyCard(): String {
        return "$URL/UserService/buyCard"
    }

    ///我的卡包
    fun findMyCards(): String {
        // Last entry. A new endpoint follows the same pattern, and pointing the whole app at
        // another server needs only the base, not each function.
        return "$URL/UserService/findMyCards"
    }
}
