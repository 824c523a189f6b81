/*
 * Collects a real name, an ID card number and a phone number in three text fields, then passes
 * them to the photo step. Each field's watcher stores that field's current length in its counter
 * and recomputes whether next is enabled. The button is enabled only while all three counters are
 * above zero. A click reads the three fields' text and hands it to
 * AutonymPhotoActivity.startActivity.
 */
package com.dorlanix.tm.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.dorlanix.tm.Preference
import com.dorlanix.tm.R

/**
 * 实名认证页面
 */
class AutonymActivity : AppCompatActivity() {

    /**
     * These counters hold the latest text length of each field. They start at zero and change only
     * in the watchers below, so next cannot be enabled by the watchers until every field has been
     * edited to a non-empty value.
     */
    var nameNum = 0
    var idCardNum = 0
    var phoneNum = 0

    var session: String by Preference("session", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autonym)

        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<EditText>(R.id.realName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // onTextChanged receives the whole new text, so its length replaces the count. For
                // example, typing "ab" and then deleting both characters brings nameNum back to 0
                // and disables next.
                nameNum = s!!.length
                // The same three-way check runs in every watcher, so clearing any one field
                // disables next, whichever field was edited last.
                findViewById<TextView>(R.id.next).isEnabled = nameNum > 0 && idCardNum > 0 && phoneNum > 0
            }
        })

        findViewById<EditText>(R.id.idCard).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                idCardNum = s!!.length
                findViewById<TextView>(R.id.next).isEnabled = nameNum > 0 && idCardNum > 0 && phoneNum > 0
            }
        })

        findViewById<EditText>(R.id.phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                phoneNum = s!!.length
                findViewById<TextView>(R.id.next).isEnabled = nameNum > 0 && idCardNum > 0 && phoneNum > 0
            }
        })

        findViewById<TextView>(R.id.next).setOnClickListener {
            // The values come from the fields' current text at click time, not from the counters,
            // which only gate the button.
            AutonymPhotoActivity.startActivity(this@AutonymActivity, findViewById<EditText>(R.id.realName).text.toString(), findViewById<EditText>(R.id.idCard).text.toString(), findViewById<EditText>(R.id.phone).text.toString())
        }
    }

}
