/*
 * Adapts Matisse's ImageEngine to Glide for picker thumbnails and full previews loaded from Uris.
 */
package com.dorlanix.tm.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zhihu.matisse.engine.ImageEngine

/**
 * Matisse's image engine through Glide: square cropped thumbnails and fitted previews.
 */
class GlideEngine : ImageEngine {

    /**
     * asBitmap loads a still bitmap, so animated images show as a static frame. override(resize,
     * resize) with centerCrop gives a square thumbnail.
     */
    override fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri) {
        Glide.with(context).asBitmap().load(uri)
            .apply(RequestOptions().placeholder(placeholder).override(resize, resize).centerCrop())
            .into(imageView)
    }

    /**
     * Without asBitmap, animated images can play. fitCenter keeps the whole image within resizeX
     * by resizeY.
     */
    override fun loadImage(context: Context, resizeX: Int, resizeY: Int, imageView: ImageView, uri: Uri) {
        Glide.with(context).load(uri)
            .apply(RequestOptions().override(resizeX, resizeY).fitCenter())
            .into(imageView)
    }
}
