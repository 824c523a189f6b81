/*
 * Mutable holder that pairs the integers amount and res with a list of LotteryBean entries.
 */
package com.dorlanix.tm.bean

import java.util.ArrayList

class GameBean(
    var amount: Int,
    var res: Int,
    var list: ArrayList<LotteryBean>
) {

}
