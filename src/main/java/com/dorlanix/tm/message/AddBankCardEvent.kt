/*
 * An event object that carries only an Int code.
 */
package com.dorlanix.tm.message

class AddBankCardEvent(val code: Int)
