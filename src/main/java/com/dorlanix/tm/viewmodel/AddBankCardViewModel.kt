/*
 * Holds bank-card form data and an integer flag as LiveData, so observers keep them across
 * configuration changes and get updates through setData and setFlag.
 */
package com.dorlanix.tm.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.util.Log
import com.dorlanix.tm.bean.AddBankCardBean

class AddBankCardViewModel: ViewModel(){

    var bean: MutableLiveData<AddBankCardBean> = MutableLiveData();

    var flag: MutableLiveData<Int> = MutableLiveData();

    /**
     * Assigning value directly must happen on the main thread, or LiveData throws.
     */
    fun setFlag(flag: Int){
        this.flag.value = flag;
    }

    fun setData(bean: AddBankCardBean){
        this.bean.value = bean;
    }

    fun getData(): MutableLiveData<AddBankCardBean> {
        return bean;
    }

    override fun onCleared() {
        Log.e("AddBankCardViewModel", "==========onCleared()==========");
        super.onCleared()
    }
}
