package com.velvitor.fragment.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class WorkModeViewModel : ViewModel() {
    /**
     * The VNN work-mode label shown on the home screen.
     */
    val workMode by lazy {
        MutableLiveData<String>()
    }
}
