/*
 * Settings screen that offers two password screens: one view opens the pay password setting,
 * another opens the login password setting, and the back view simply finishes this activity.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.dorlanix.tm.R
import kotlinx.android.synthetic.main.activity_ps_setting.*

class PsSettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ps_setting)
        back.setOnClickListener { finish() }
        setting_pay_password.setOnClickListener {
            startActivity(Intent(this,PayPsSettingActivity::class.java))
        }
        setting_password.setOnClickListener {
            startActivity(Intent(this,LoginPsSettingActivity::class.java))
        }
    }
}
