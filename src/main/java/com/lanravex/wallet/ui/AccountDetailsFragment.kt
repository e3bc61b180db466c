/*
 * Shows in one selectable text view the coin name and serialized public key of the account whose
 * id is in the arguments, or a message when there is no such account.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvitor.R
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication

/**
 * The account's coin and its extended public key.
 */
class AccountDetailsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing or unknown id gives null and the fallback message.
        val account = (activity!!.application as WalletApplication)
                .getAccount(arguments?.getSerializable(Constants.ARG_ACCOUNT_ID) as String?)
        return TextView(inflater.context).apply {
            setPadding(32, 32, 32, 32)
            // Selectable, so the key can be copied.
            setTextIsSelectable(true)
            text = if (account == null) getString(R.string.no_wallet_pocket_selected)
            else getString(R.string.wallet_details, account.coinType.name, account.publicKeySerialized)
        }
    }
}
