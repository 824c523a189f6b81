/*
 * Runs the first step of adding a bank card: the user enters a card number and ticks a checkbox,
 * and Next is enabled only when the number is non-empty and the box is checked. Both listeners
 * recompute that rule. The tick listener reuses the length stored by the text listener. The view
 * model is taken from the host activity, so any other fragment in that activity shares its bean
 * and flag. On Next, the typed number goes into the bean and flag is set to 1.
 */
package com.dorlanix.tm.ui.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.AddBankCardBean
import com.dorlanix.tm.viewmodel.AddBankCardViewModel

class AddBankCardOneFragment : BaseFragment() {

    companion object {
        fun newInstance(): AddBankCardOneFragment {
            val args = Bundle()

            val fragment = AddBankCardOneFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the length of the typed text, not the card number itself.
     */
    var cardNo = 0;
    lateinit var viewModel: AddBankCardViewModel
    lateinit var cardNoEdit: EditText
    lateinit var nextStep: TextView
    lateinit var checkBox: CheckBox
    override fun getLayoutId() = R.layout.add_bank_card_one_fragment

    override fun initView(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(activity as FragmentActivity).get(AddBankCardViewModel::class.java)
        // Starts from a new bean each time the view is built, discarding any earlier entry.
        viewModel.setData(AddBankCardBean())
        cardNoEdit = view.findViewById(R.id.cardNoEdit)
        nextStep = view.findViewById(R.id.nextStep)
        checkBox = view.findViewById(R.id.checkBox)
        cardNoEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                cardNo = s.length
                // For example, typing "6" with the box ticked gives length 1, which enables Next;
                // clearing the field gives 0, which disables it.
                nextStep.isEnabled = cardNo > 0 && checkBox.isChecked
            }
        })
        checkBox.setOnCheckedChangeListener { _, isChecked -> nextStep.isEnabled = cardNo > 0 && isChecked }
        nextStep.setOnClickListener {
            // Relies on the bean set in initView; the !! throws if that value is null.
            viewModel.bean.value!!.cardNumber = cardNoEdit.text.toString()
            // Set after cardNumber, so anything reacting to the flag already sees the number.
            viewModel.flag.value = 1
        }
    }

    override fun lazyLoad() {

    }
}
