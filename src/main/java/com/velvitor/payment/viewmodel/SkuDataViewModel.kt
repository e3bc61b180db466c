/*
 * Keeps three separate LiveData maps of SkuData keyed by String, each created lazily on first
 * access, so one left unread is never allocated.
 */
package com.velvitor.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.velvitor.payment.ProductHelper

class SkuDataViewModel : ViewModel() {
    val skuDataPayPlay by lazy {
        MutableLiveData<Map<String, ProductHelper.Companion.SkuData>>()
    }
    val skuDataCoin by lazy {
        MutableLiveData<Map<String, ProductHelper.Companion.SkuData>>()
    }
    val skuDataFix by lazy {
        MutableLiveData<Map<String, ProductHelper.Companion.SkuData>>()
    }
}
