package com.dorlanix.tm.ui.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlanix.tm.R

/**
 * A count of at least 1 with minus and plus buttons and an edit box between them. Changes made
 * by the user (buttons or typing) go to the listener; setAmount does not.
 */
class AmountView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), TextWatcher {
    private var count = 1
    private var listener: OnAmountChangeListener? = null
    private var setting = false
    private val edit: EditText
    private val minus: TextView

    val amount: Int
        get() = count

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_amount, this)
        edit = findViewById(R.id.amount_edit)
        minus = findViewById(R.id.amount_minus)
        minus.setOnClickListener { if (count > 1) change(count - 1) }
        findViewById<TextView>(R.id.amount_plus).setOnClickListener { change(count + 1) }
        edit.isSaveEnabled = false
        edit.addTextChangedListener(this)
        show()
    }

    fun setAmount(amount: Int) {
        count = Math.max(1, amount)
        show()
    }

    fun setOnAmountChangeListener(listener: OnAmountChangeListener) {
        this.listener = listener
    }

    private fun change(amount: Int) {
        count = amount
        show()
        listener?.onAmountChange(this, count)
    }

    private fun show() {
        setting = true
        edit.setText(count.toString())
        edit.setSelection(edit.text.length)
        setting = false
        minus.isEnabled = count > 1
    }

    override fun afterTextChanged(s: Editable) {
        if (setting) return
        // An empty or zero entry is left as typed until a valid count follows.
        val typed = s.toString().toIntOrNull() ?: return
        if (typed < 1 || typed == count) return
        count = typed
        minus.isEnabled = count > 1
        listener?.onAmountChange(this, count)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, n: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, n: Int) {}

    fun interface OnAmountChangeListener {
        fun onAmountChange(view: View?, amount: Int)
    }
}
