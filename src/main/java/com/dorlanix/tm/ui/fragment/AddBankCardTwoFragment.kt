/*
 * Collects the second page of a bank-card form: card type, holder name, ID number, phone, branch
 * name and a region picked from a bottom dialog. Text watchers on five inputs keep per-field
 * lengths and enable the next-step button only when all five are non-empty. The region picker
 * stores province, city and area in fragment fields and shows the joined names in the address
 * view, which fires that view's own watcher. On next step the inputs are copied into the
 * activity-scoped view model's bean and its flag is set to 2.
 */
package com.dorlanix.tm.ui.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import chihane.jdaddressselector.AddressSelector

import com.dorlanix.tm.R
import com.dorlanix.tm.ui.widget.MyDialog
import com.dorlanix.tm.viewmodel.AddBankCardViewModel

class AddBankCardTwoFragment : BaseFragment() {

    /**
     * Current text lengths of the five watched inputs. Each watcher updates only its own count but
     * re-checks all five, so clearing any field back to length 0 disables the button again.
     */
    var typeNo = 0
    var nameNo = 0
    var idNo = 0
    var phoneNo = 0
    var bankAddressNo = 0
    lateinit var viewModel: AddBankCardViewModel

    lateinit var cardTypeEdit: EditText

    lateinit var nameEdit: EditText

    lateinit var idCardEdit: EditText

    lateinit var phoneEdit: EditText

    lateinit var nextStep:TextView

    lateinit var bankAddress:TextView

    lateinit var bankName:EditText

    /**
     * Filled by the address selector and empty until a region is chosen. A later pick that lacks a
     * level leaves that field holding the earlier value.
     */
    var province:String = ""
    var city:String = ""
    var area:String = ""

    override fun lazyLoad() {
    }

    override fun getLayoutId(): Int {
        return R.layout.add_bank_card_two_fragment
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Scoped to the activity rather than this fragment, so the same view model instance is
        // returned to anything in that activity that requests it. activity!! throws if this runs
        // while the fragment is detached.
        viewModel = ViewModelProviders.of(activity!!).get(AddBankCardViewModel::class.java)
        cardTypeEdit = view.findViewById(R.id.cardTypeEdit)
        nameEdit = view.findViewById(R.id.nameEdit)
        idCardEdit = view.findViewById(R.id.idCardEdit)
        phoneEdit = view.findViewById(R.id.phoneEdit)
        nextStep = view.findViewById(R.id.nextStep)
        bankAddress = view.findViewById(R.id.bankAddress)
        bankName = view.findViewById(R.id.bankName)

        // Watchers are attached before the user has typed anything, so the button's first enabled
        // state comes from the layout, not from these counts.
        initNextBtnStats()

        bankAddress.setOnClickListener {
            initAddressSelector()
        }

        nextStep.setOnClickListener {
            // The bean must already hold a value or each !! throws. Province and city come from
            // the last address pick, not from the text shown in bankAddress.
            viewModel.bean.value!!.cardType = cardTypeEdit.text.toString()
            viewModel.bean.value!!.realname = nameEdit.text.toString()
            viewModel.bean.value!!.idcard = idCardEdit.text.toString()
            viewModel.bean.value!!.phone = phoneEdit.text.toString()
            viewModel.bean.value!!.subbrance = bankName.text.toString()
            viewModel.bean.value!!.province = province
            viewModel.bean.value!!.city = city
            // The flag is set only after every bean field has been written, so anything reacting
            // to the flag sees the filled bean.
            viewModel.flag.value = 2
        }
    }

    // The next step is enabled only while every required field is non-empty
    private fun initNextBtnStats() {
        cardTypeEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                typeNo = s.length
                nextStep.isEnabled = typeNo > 0 && nameNo > 0 && idNo > 0 && phoneNo > 0 && bankAddressNo > 0
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        nameEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                nameNo = s.length
                nextStep.isEnabled = typeNo > 0 && nameNo > 0 && idNo > 0 && phoneNo > 0 && bankAddressNo > 0
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        idCardEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                idNo = s.length
                nextStep.isEnabled = typeNo > 0 && nameNo > 0 && idNo > 0 && phoneNo > 0 && bankAddressNo > 0
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        phoneEdit.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                phoneNo = s.length
                nextStep.isEnabled = typeNo > 0 && nameNo > 0 && idNo > 0 && phoneNo > 0 && bankAddressNo > 0
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // bankAddress is a TextView that only the selector callback writes to, so picking a region
        // counts as filling this field. A pick with every level null or empty sets an empty string
        // and disables the button.
        bankAddress.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                bankAddressNo = s.length
                nextStep.isEnabled = typeNo > 0 && nameNo > 0 && idNo > 0 && phoneNo > 0 && bankAddressNo > 0
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    private fun initAddressSelector() {
        val bottomSheetLayout = layoutInflater.inflate(R.layout.bottom_dialog, null)
        // A new dialog and selector are built on every tap, so nothing from an earlier opening
        // carries over except the stored province, city and area.
        val dialog = MyDialog(mActivity, R.style.MyDialogStyle, bottomSheetLayout)

        val addressSelector = AddressSelector(mActivity)
        // A level is appended only when it is present and non-empty, with no separator. For
        // example, province A, city B, county null and street C give "ABC", and area keeps its
        // previous value. The street is shown but never stored.
        addressSelector.setOnAddressSelectedListener { province, city, county, street ->
            val address = StringBuffer()
            if (province != null && !TextUtils.isEmpty(province.name)) {
                this@AddBankCardTwoFragment.province = province.name
                address.append(province.name)
            }
            if (city != null && !TextUtils.isEmpty(city.name)) {
                this@AddBankCardTwoFragment.city = city.name
                address.append(city.name)
            }
            if (county != null && !TextUtils.isEmpty(county.name)) {
                this@AddBankCardTwoFragment.area = county.name
                address.append(county.name)
            }
            if (street != null && !TextUtils.isEmpty(street.name)) {
                address.append(street.name)
            }
            bankAddress.text = address.toString()
            dialog.dismiss()
        }

        val root = bottomSheetLayout.findViewById<LinearLayout>(R.id.root)
        val title = bottomSheetLayout.findViewById<TextView>(R.id.title)
        val close = bottomSheetLayout.findViewById<ImageView>(R.id.close)
        title.text = "选择地区"
        // The selector's view goes into the dialog layout's root container. The close icon
        // dismisses the dialog without changing any stored address.
        root.addView(addressSelector.getView())
        close.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }


    companion object {

        /**
         * Attaches an empty argument bundle. The fragment reads nothing from its arguments and
         * gets its data through the view model.
         */
        fun newInstance(): AddBankCardTwoFragment {
            val args = Bundle()
            val fragment = AddBankCardTwoFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
