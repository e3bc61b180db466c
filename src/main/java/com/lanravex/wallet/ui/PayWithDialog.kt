/*
 * List dialog of the accounts whose coin is the one the URI requires, each named by its
 * description or coin name and its balance. Picking one passes that account and the parsed URI to
 * the nearest Listener found by findListener.
 */
package com.lanravex.wallet.ui

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

import com.velvitor.R
import com.lanravex.core.uri.CoinURI
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication

/**
 * Lets the user pick the account of the URI's coin that pays it.
 */
class PayWithDialog : DialogFragment() {

    interface Listener {
        fun payWith(account: WalletAccount<*, *>?, coinUri: CoinURI)
    }

    companion object {
        @JvmStatic
        fun getInstance(uri: CoinURI): PayWithDialog = PayWithDialog().apply {
            arguments = Bundle().apply { putString(Constants.ARG_URI, uri.toUriString()) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The URI is rebuilt from its string in the arguments each time the dialog is created.
        val uri = CoinURI(arguments!!.getString(Constants.ARG_URI))
        // With no account of that coin the list is empty.
        val accounts = (activity!!.application as WalletApplication).getAccounts(uri.typeRequired)
        // Names are in the same order as accounts, so which indexes both lists.
        val names = accounts.map { it.descriptionOrCoinName + " (" + it.balance.toFriendlyString() + ")" }
        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.wallet_select_account)
                .setItems(names.toTypedArray()) { _, which -> findListener<Listener>()?.payWith(accounts[which], uri) }
                .create()
    }
}
