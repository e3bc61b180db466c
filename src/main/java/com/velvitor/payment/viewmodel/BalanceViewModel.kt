/*
 * Keeps a lazily created LiveData holding a Value balance for observers sharing this ViewModel.
 */
package com.velvitor.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.lanravex.core.coins.Value

class BalanceViewModel : ViewModel() {
    val balance by lazy {
        MutableLiveData<Value>()
    }
}
