/*
 * Shares a GoogleSignInAccount through LiveData, created lazily and holding null until a value is
 * set.
 */
package com.velvitor.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class GoogleSignInAccountViewModel : ViewModel() {
    val account by lazy {
        MutableLiveData<GoogleSignInAccount>()
    }
}
