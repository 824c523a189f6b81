/*
 * Routes the app start between a guide screen and the main screen using a persisted isFirst flag.
 * On first launch it opens GuideActivity, clears the flag and finishes at once. Later launches
 * post message 1 with a 2000 ms delay, and the handler then opens MainActivity and finishes.
 */
package com.dorlanix.tm.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R

class SplashActivity : AppCompatActivity() {

    var isFirst:Boolean by Preference("isFirst",true)

    private val handler = object : Handler(){
        override fun handleMessage(msg: Message) {
            when(msg.what){
                1 ->{
                    startActivity(Intent(this@SplashActivity,MainActivity::class.java))
                    finish()
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (isFirst){
            startActivity(Intent(this,GuideActivity::class.java))
            isFirst=false
            finish()
        }else{
            handler.sendEmptyMessageDelayed(1,2000)
        }
    }
}
