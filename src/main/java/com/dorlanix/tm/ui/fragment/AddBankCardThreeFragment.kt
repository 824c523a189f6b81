/*
 * Third step of adding a bank card: it requests an SMS code for the phone number and submits that
 * code with the card details. The card details come from the activity-scoped AddBankCardViewModel,
 * so any fragment of the same activity shares that data. Requesting a code starts a 60-second
 * countdown that locks the code button. Any non-empty code enables submission, and a successful
 * save posts AddBankCardEvent(1) through EventBus.
 */
package com.dorlanix.tm.ui.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lzy.okgo.OkGo
import com.dorlanix.tm.Preference
import com.dorlanix.tm.R
import com.dorlanix.tm.api.Api
import com.dorlanix.tm.api.MyCallback
import com.dorlanix.tm.centerToast
import com.dorlanix.tm.message.AddBankCardEvent
import com.dorlanix.tm.viewmodel.AddBankCardViewModel
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class AddBankCardThreeFragment : BaseFragment() {

    lateinit var nextStep: TextView
    lateinit var getCode: TextView
    lateinit var codeEdit: EditText
    /**
     * Tracks the current length of the code input and is only used to decide whether nextStep is
     * enabled.
     */
    var codeNo = 0
    lateinit var viewModel: AddBankCardViewModel
    /**
     * Backed by the Preference delegate under the key "session" and read fresh each time a card is
     * saved.
     */
    var session: String by Preference("session", "")


    override fun lazyLoad() {
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Scoping to the activity rather than the fragment is what shares bean; bean.value must
        // already be set, since every click handler dereferences it with !!.
        viewModel = ViewModelProviders.of(activity as FragmentActivity).get(AddBankCardViewModel::class.java)
        nextStep = view.findViewById(R.id.nextStep)
        getCode = view.findViewById(R.id.getCode)
        codeEdit = view.findViewById(R.id.codeEdit)
        codeEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                codeNo = s.length
                // Typing "4" gives length 1 and enables submission, while clearing the field gives
                // 0 and disables it.
                nextStep.isEnabled = codeNo > 0
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        getCode.setOnClickListener {
            if (viewModel.bean.value!!.phone.isNotEmpty()) {
                // The countdown starts before the request is sent, so the button stays locked for
                // the full minute even if the request fails.
                timer.start()
                getCode()
            } else {
                centerToast(mActivity, "请输入手机号")
            }
        }
        nextStep.setOnClickListener {
            //提交数据
            saveBankingCard()
        }
    }

    private fun getCode() {
        val bean = JSONObject()
        bean.put("phone", viewModel.bean.value!!.phone)
        bean.put("isTest", false)
        OkGo.post<String>(Api.getCode()).upJson(bean).execute(object : MyCallback() {
            // Success is ignored and only failures are reported to the user.
            override fun onSuccess(response: String?) {
            }

            override fun onFail(info: String) {
                centerToast(mActivity, info)
            }

        })
    }

    fun saveBankingCard() {
        val json = JSONObject()
        val bankingCard = JSONObject()
        bankingCard.put("cardNumber", viewModel.bean.value!!.cardNumber)
        bankingCard.put("cardType", viewModel.bean.value!!.cardType)
        bankingCard.put("realname", viewModel.bean.value!!.realname)
        bankingCard.put("idcard", viewModel.bean.value!!.idcard)
        bankingCard.put("phone", viewModel.bean.value!!.phone)
        bankingCard.put("province", viewModel.bean.value!!.province)
        bankingCard.put("city", viewModel.bean.value!!.city)
        bankingCard.put("subbrance", viewModel.bean.value!!.subbrance)
        json.put("session", session)
        json.put("bankingCard", bankingCard)
        // The code is sent exactly as typed; the only check is the non-empty gate on nextStep.
        json.put("code", codeEdit.text.toString())
        OkGo.post<String>(Api.saveBankingCard())
                .upJson(json)
                .execute(object : MyCallback() {
                    override fun onFail(info: String) {
                        centerToast(mActivity, info)
                    }

                    override fun onSuccess(response: String?) {
                        // Only a successful save posts the event, and failures are shown as a
                        // toast instead.
                        EventBus.getDefault().post(AddBankCardEvent(1))
                    }

                })
    }

    override fun getLayoutId(): Int {
        return R.layout.add_bank_card_three_fragment
    }

    /**
     * Counts 60000 ms in 1000 ms ticks; 59400 ms remaining shows "59s" because the division
     * truncates.
     */
    private val timer = object : CountDownTimer((60 * 1000).toLong(), 1000) {
        override fun onFinish() {
            // Unlocks the button when the countdown ends so the user can ask for a new code.
            getCode.isEnabled = true
            getCode.setText(R.string.re_get_code)
        }

        override fun onTick(millisUntilFinished: Long) {
            getCode.isEnabled = false
            getCode.text = "${(millisUntilFinished / 1000)}s"
        }
    }

    override fun onDestroy() {
        // Cancelling stops ticks from updating getCode after the fragment is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    companion object {
        fun newInstance(): AddBankCardThreeFragment {
            val args = Bundle()
            val fragment = AddBankCardThreeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
