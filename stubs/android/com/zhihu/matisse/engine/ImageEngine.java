// Stands in for Matisse's com.zhihu.matisse.engine.ImageEngine: how a picker grid and preview load images.
// This stand-in hands picking to Android's own picker, which draws its own images.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);

    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
