package com.allen.kotlinapp.loadmore

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.dorlanix.tm.R

/**
 * The lists' load-more footer: 加载中 with a spinner, 加载失败 (tap to retry), 没有更多了.
 */
class CustomLoadMoreView : LoadMoreView() {

    override fun getLayoutId(): Int = R.layout.widget_load_more

    override fun getLoadingViewId(): Int = R.id.load_more_loading

    override fun getLoadFailViewId(): Int = R.id.load_more_fail

    override fun getLoadEndViewId(): Int = R.id.load_more_end
}
