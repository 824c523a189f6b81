/*
 * Shows the charged amount from the intent extra "money", prefixed with a yuan sign, and a back
 * button that closes the screen.
 */
package com.dorlanix.tm.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.R

class ChargeSuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charge_success)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // A missing extra gives null, which concatenates as "¥ null".
        findViewById<TextView>(R.id.pay_total).text = "¥ " + intent.getStringExtra("money")
    }
}
