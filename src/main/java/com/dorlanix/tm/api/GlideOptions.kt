package com.dorlanix.tm.api

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorlanix.tm.App
import com.dorlanix.tm.R
import com.dorlanix.tm.dp2px

object GlideOptions {

    /**
     * Crops to the view and rounds the corners by radius dp.
     */
    fun ObtainRoundOptions(radius: Int): RequestOptions =
            RequestOptions().transforms(CenterCrop(), RoundedCorners(App.instance.dp2px(radius.toFloat())))

    /**
     * For a CircleImageView, which draws its own circle: no cross-fade, the default avatar while
     * loading and on failure.
     */
    fun ObtainAvatarOptions(): RequestOptions =
            RequestOptions().placeholder(R.mipmap.avatar_normal).error(R.mipmap.avatar_normal).dontAnimate()
}
