/*
 * Shows a confirmation screen for a completed extraction, with the amount passed in by the caller.
 * Callers start it through goExtractSuccessActivity, which puts the amount under the "price"
 * extra. initView reads that extra and shows it after the yen sign. The back icon and the success
 * button both just close the screen.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.R

class ExtractSuccessActivity: AppCompatActivity() {

    companion object {
        /**
         * The amount is an already formatted string and is shown as is, e.g. "12.50" is displayed
         * as "￥12.50".
         */
        fun goExtractSuccessActivity(context: Context,price: String) {
            val intent = Intent(context, ExtractSuccessActivity::class.java)
            intent.putExtra("price",price)
            context.startActivity(intent)
        }
    }

    var priceStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extract_success)

        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.success).setOnClickListener { finish() }

        priceStr = intent.getStringExtra("price")
        findViewById<TextView>(R.id.money).text = "￥$priceStr"

    }
}
