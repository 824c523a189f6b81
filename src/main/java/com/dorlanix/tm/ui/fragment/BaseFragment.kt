/*
 * Base for fragments that load data when shown. onCreateView inflates the layout named by
 * getLayoutId and passes it to initView. setUserVisibleHint calls lazyLoad each time the fragment
 * is reported visible.
 */
package com.dorlanix.tm.ui.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    protected var isVisibleToUser: Boolean = false

    protected lateinit var mActivity: Activity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity; any other Context makes this cast throw.
        mActivity = context as Activity
    }

    override fun setUserVisibleHint(isVisible: Boolean) {
        this.isVisibleToUser = isVisible
        super.setUserVisibleHint(isVisibleToUser)
        // Every visible report runs lazyLoad again, not just the first one.
        if (isVisible) {
            onVisible()
        } else {
            onInvisible()
        }
    }

    private fun onVisible() {
        lazyLoad()
    }

    private fun onInvisible() {}

    protected abstract fun lazyLoad()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutId(), null)
        initView(view,savedInstanceState)
        return view
    }

    protected abstract fun getLayoutId(): Int

    abstract fun initView(view:View,savedInstanceState: Bundle?)
}
