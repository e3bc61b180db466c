package com.velvitor.fragment.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import java.security.cert.X509Certificate

class ValidSubscriptionDataViewModel : ViewModel() {
    /**
     * The subscription certificate in the PKI store, or null when there is none.
     */
    val data by lazy {
        MutableLiveData<X509Certificate?>()
    }
}
