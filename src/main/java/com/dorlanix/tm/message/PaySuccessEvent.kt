/*
 * An event object that carries only a message string.
 */
package com.dorlanix.tm.message

class PaySuccessEvent(val msg: String)
