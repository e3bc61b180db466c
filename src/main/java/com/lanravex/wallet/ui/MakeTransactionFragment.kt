/*
 * Confirmation page for a payment passed in as an account id and a payment URI. It shows the URI's
 * amount and address. The confirm button builds the transaction on the account and broadcasts it;
 * on success it posts PAYMENT_SEND_OK to WalletState and then tells the enclosing
 * ActivitySend.Listener. Too little money keeps the page and shows a toast; a verification failure
 * goes back and reports to the listener, or shows a toast when there is none.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.velvitor.R
import com.lanravex.core.uri.CoinURI
import com.lanravex.wallet.ActivitySend
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication
import com.lanravex.wallet.shared.WalletState

import org.bitcoinj.core.InsufficientMoneyException
import org.bitcoinj.core.VerificationException

/**
 * Shows the payment of a MAKE_TRX command; on confirmation signs it, broadcasts it and posts
 * WalletState PAYMENT_SEND_OK. A broadcast's outcome also goes to the enclosing ActivitySend.Listener.
 */
class MakeTransactionFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): Fragment = MakeTransactionFragment().apply { arguments = args }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.wallet_make_tx, container, false)
        // Without arguments or a known account, the bare layout is returned and the button has no
        // handler.
        val args = arguments ?: return view
        val account = (activity!!.application as WalletApplication).getAccount(args.getString(Constants.ARG_ACCOUNT_ID))
                ?: return view
        val uri = CoinURI(args.getString(Constants.ARG_URI))
        view.findViewById<TextView>(R.id.wallet_tx_summary).text =
                getString(R.string.wallet_tx_summary, uri.amount.toFriendlyString(), uri.address.toString())
        val confirm = view.findViewById<View>(R.id.wallet_tx_confirm)
        confirm.setOnClickListener {
            val tx = try {
                // Built from the URI on each tap; on too little money the button stays enabled, so
                // the user can try again.
                account.createSendTransaction(uri.address, uri.amount)
            } catch (e: InsufficientMoneyException) {
                Toast.makeText(activity, getString(R.string.wallet_insufficient_money,
                        account.balance.toFriendlyString()), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Disabled before broadcasting, so a second tap cannot send the same payment twice;
            // only a failure enables it again.
            confirm.isEnabled = false
            // The nearest enclosing fragment, or else the activity, that implements the listener.
            val listener = findListener<ActivitySend.Listener>()
            try {
                account.broadcastTx(tx)
            } catch (e: VerificationException) {
                // Enabled again, so the payment can be confirmed if this page is shown again.
                confirm.isEnabled = true
                // Back to the form the payment came from, where there is one.
                fragmentManager?.popBackStack()
                // The toast appears only when there is no listener.
                listener?.onTransactionBroadcastFailure(account, tx)
                        ?: Toast.makeText(activity, R.string.get_tx_broadcast_error, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Posted before the listener's report, so the payment screens are closed first.
            WalletState.putWalletCommand(WalletState.Type.PAYMENT_SEND_OK)
            // After success the button stays disabled.
            listener?.onTransactionBroadcastSuccess(account, tx)
        }
        return view
    }
}
