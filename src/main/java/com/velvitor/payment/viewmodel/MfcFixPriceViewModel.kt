/*
 * Holds a price Value in lazily created LiveData, empty until a value is posted.
 */
package com.velvitor.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.lanravex.core.coins.Value

class MfcFixPriceViewModel : ViewModel() {
    val price by lazy {
        MutableLiveData<Value>()
    }
}
