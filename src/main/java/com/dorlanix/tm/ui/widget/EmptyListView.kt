package com.dorlanix.tm.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.R

/**
 * Builds the empty view of a list: the given image above the given text.
 */
object EmptyListView {

    fun getEmptyView(context: Context, text: String, image: Int): View {
        val view = LayoutInflater.from(context).inflate(R.layout.widget_empty_list, null)
        view.findViewById<ImageView>(R.id.empty_image).setImageResource(image)
        view.findViewById<TextView>(R.id.empty_text).text = text
        return view
    }
}
