/*
 * Shows a payment screen for a URI passed in the launching intent. It starts with the send form
 * and listens for wallet commands while it is in the foreground. A "make transaction" command
 * swaps in the confirmation step, and a "payment sent" command shows a toast and closes the
 * screen.
 */
package com.lanravex.wallet

import android.os.Bundle
import android.widget.Toast

import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.shared.WalletState
import com.lanravex.wallet.ui.BaseWalletActivity
import com.lanravex.wallet.ui.MakeTransactionFragment
import com.lanravex.wallet.ui.SendFragment

import io.reactivex.disposables.CompositeDisposable

import org.bitcoinj.core.Transaction

/**
 * A send screen of its own for the payment URI in the "test_wallet" extra: the form, then the
 * confirmation; it closes once the payment is sent.
 */
class ActivitySend : BaseWalletActivity() {

    /** Told of the outcome of a broadcast started by MakeTransactionFragment. */
    interface Listener {
        fun onTransactionBroadcastSuccess(pocket: WalletAccount<*, *>, transaction: Transaction)
        fun onTransactionBroadcastFailure(pocket: WalletAccount<*, *>, transaction: Transaction)
    }

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form is added only on first creation. After recreation the fragment manager restores
        // the fragments it already had.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SendFragment.newInstance(null, intent.getStringExtra(Constants.ARG_URI)))
                    .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Commands are handled only between onResume and onPause. Command types not listed here
        // are ignored.
        disposable.add(WalletState.subject.subscribe { command ->
            when (command.command) {
                // It goes on the back stack, so Back returns from the confirmation to the filled
                // form.
                WalletState.Type.MAKE_TRX -> supportFragmentManager.beginTransaction()
                        .replace(android.R.id.content, MakeTransactionFragment.newInstance(command.bundle))
                        .addToBackStack(null)
                        .commit()
                WalletState.Type.PAYMENT_SEND_OK -> {
                    Toast.makeText(this, "Платеж отправлен", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // clear disposes the subscription but keeps the container usable, so the next onResume can
        // subscribe again.
        disposable.clear()
    }
}
