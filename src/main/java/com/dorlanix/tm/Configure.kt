package com.dorlanix.tm

import com.dorlanix.tm.util.LoginUtil

/**
 * The session of the signed-in user ("" when signed out) and the action LoginUtil defers until a
 * login finishes; static fields so that LoginUtil.java reaches them.
 */
object Configure {
    @JvmField
    var SESSION: String = ""
    @JvmField
    var CALLBACK: LoginUtil.ICallBack? = null
}
