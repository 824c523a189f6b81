/*
 * Shows the about screen, where the back button closes it and the version label is filled from
 * Utils.getLocalVersionName.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorlanix.tm.R
import com.dorlanix.tm.Utils

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<ImageView>(R.id.back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Prefixes whatever getLocalVersionName returns with "V", so a result of 1.2 shows as
        // V1.2.
        findViewById<TextView>(R.id.version).text = "V"+Utils.getLocalVersionName(this)
    }
}
