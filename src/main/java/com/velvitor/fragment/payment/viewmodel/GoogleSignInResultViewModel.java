/*
 * Holds a Google sign-in account and an X.509 certificate as LiveData in a ViewModel, so observers
 * can share them across configuration changes. Each getter creates its holder lazily on the first
 * call and returns that same instance afterwards.
 */
package com.velvitor.fragment.payment.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.security.cert.X509Certificate;

public class GoogleSignInResultViewModel extends ViewModel
{
    private MutableLiveData<GoogleSignInAccount> account;
    private MutableLiveData<X509Certificate> certificate;


    public MutableLiveData<GoogleSignInAccount> getAccount()
    {
        if (account == null)
        {
            account = new MutableLiveData<>();
        }

        return account;
    }

    public MutableLiveData<X509Certificate> getCert()
    {
        if (certificate == null)
        {
            certificate = new MutableLiveData<>();
        }

        return certificate;
    }

}
