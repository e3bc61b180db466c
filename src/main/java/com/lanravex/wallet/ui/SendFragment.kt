/*
 * Send form for an account: it can be prefilled from a payment URI in the arguments, and the
 * button checks address, amount and balance. A payment that passes goes on through WalletState as
 * a MAKE_TRX command. The account is resolved again on each access, from the arguments, the last
 * used id or the first account. Each failed check shows a long toast and ends the send.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import com.velvitor.R
import com.lanravex.core.coins.Value
import com.lanravex.core.exceptions.AddressMalformedException
import com.lanravex.core.uri.CoinURI
import com.lanravex.core.uri.CoinURIParseException
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication
import com.lanravex.wallet.shared.WalletState

/**
 * The send form: address and amount, filled from a payment URI when one is given ("test_wallet").
 * A valid payment is passed on as WalletState MAKE_TRX with the account id and the payment URI.
 */
class SendFragment : Fragment() {

    companion object {
        /**
         * A null uri gives an empty form.
         */
        fun newInstance(accountId: String?, uri: String? = null): Fragment = SendFragment().apply {
            arguments = Bundle().apply {
                putString(Constants.ARG_ACCOUNT_ID, accountId)
                putString(Constants.ARG_URI, uri)
            }
        }
    }

    /** The account named in the arguments, else the last one used, else the first. */
    private val account: WalletAccount<*, *>?
        get() {
            val app = activity!!.application as WalletApplication
            // Example: with no id in the arguments, lastAccountId is tried; an id that is given
            // but unknown goes straight to the first account, skipping the last used one.
            return app.getAccount(arguments?.getString(Constants.ARG_ACCOUNT_ID) ?: app.configuration.lastAccountId)
                    ?: app.allAccounts.firstOrNull()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.wallet_send, container, false)
        val uri = arguments?.getString(Constants.ARG_URI)
        // Prefilled only on first creation; after a restore the fields show what was typed.
        if (savedInstanceState == null && uri != null) {
            try {
                val coinUri = CoinURI(uri)
                view.findViewById<EditText>(R.id.wallet_send_address).setText(coinUri.address.toString())
                // A URI without an amount leaves the amount field as it was.
                coinUri.amount?.let { view.findViewById<EditText>(R.id.wallet_send_amount).setText(it.toPlainString()) }
            } catch (e: CoinURIParseException) {
                // The parse error is shown and the form stays empty.
                toast(getString(R.string.scan_error, e.message))
            }
        }
        view.findViewById<View>(R.id.wallet_send_button).setOnClickListener { send(view) }
        return view
    }

    private fun send(view: View) {
        // return toast(...) gives Unit, so each failed check ends send here.
        val account = account ?: return toast(getString(R.string.no_wallet_pocket_selected))
        val address = try {
            account.coinType.newAddress(view.findViewById<EditText>(R.id.wallet_send_address).text.toString())
        } catch (e: AddressMalformedException) {
            return toast(getString(R.string.wallet_invalid_address))
        }
        // Parse failures become null and share the invalid amount message with zero and negative
        // values.
        val amount = try {
            Value.parse(account.coinType, view.findViewById<EditText>(R.id.wallet_send_amount).text.toString())
        } catch (e: RuntimeException) {
            null
        }
        // Example: "0", if it parses, has signum 0 and is rejected.
        if (amount == null || amount.signum() <= 0) {
            return toast(getString(R.string.wallet_invalid_amount))
        }
        val balance = account.balance
        // An amount equal to the balance passes; nothing else, fees included, is part of this
        // comparison.
        if (amount.isGreaterThan(balance)) {
            return toast(getString(R.string.wallet_insufficient_money, balance.toFriendlyString()))
        }
        // Nothing is sent here: the account id and a URI rebuilt from the parsed address and
        // amount go to the handler of MAKE_TRX.
        WalletState.putWalletCommand(WalletState.Type.MAKE_TRX, Bundle().apply {
            putString(Constants.ARG_ACCOUNT_ID, account.id)
            putString(Constants.ARG_URI, CoinURI.convertToCoinURI(address, amount, null, null))
        })
    }

    private fun toast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}
