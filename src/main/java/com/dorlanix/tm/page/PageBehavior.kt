package com.dorlanix.tm.page

/**
 * The page turns of a PageContainer, as its listener hears them.
 */
object PageBehavior {

    interface OnPageChanged {
        fun toTop()

        fun toBottom()
    }
}
