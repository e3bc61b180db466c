/*
 * Builds a payment request URI for the account's receive address and rebuilds it on each edit of
 * the amount field. The account comes from the id in the arguments. The update lambda parses the
 * amount for the account's coin, falling back to no amount, and writes the URI from
 * CoinURI.convertToCoinURI into the text view.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.velvitor.R
import com.lanravex.core.coins.Value
import com.lanravex.core.uri.CoinURI
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication

/**
 * The payment request for the account's receive address, with the amount typed in.
 */
class AddressRequestFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(accountId: String?): Fragment = AddressRequestFragment().apply {
            arguments = Bundle().apply { putString(Constants.ARG_ACCOUNT_ID, accountId) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.wallet_request, container, false)
        // An unknown or null id returns the layout as inflated: no URI is shown and typing changes
        // nothing.
        val account = (activity!!.application as WalletApplication).getAccount(arguments?.getString(Constants.ARG_ACCOUNT_ID))
                ?: return view
        val amountView = view.findViewById<EditText>(R.id.wallet_request_amount)
        val uriView = view.findViewById<TextView>(R.id.wallet_request_uri)
        // Captures the account and both views; the watcher calls it, and it also runs once below.
        val update = {
            // An amount that does not parse is left out of the request.
            val amount = try {
                Value.parse(account.coinType, amountView.text.toString())
            } catch (e: RuntimeException) {
                null
            }
            uriView.text = CoinURI.convertToCoinURI(account.receiveAddress, amount, null, null)
        }
        amountView.addTextChangedListener(object : TextWatcher {
            // Only this callback acts, once per edit.
            override fun afterTextChanged(s: Editable?) = update()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Fills the URI at once, before any typing.
        update()
        return view
    }
}
