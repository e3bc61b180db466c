/*
 * Sweeps a serialized private key into a wallet account within onCreate, with no layout of its
 * own. It fetches the unspent outputs of the key's address and pays their total to the account's
 * receive address in one transaction, with a signed input per output. It then broadcasts that
 * transaction through the account, shows the outcome as a long toast and finishes.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.widget.Toast

import com.velvitor.R
import com.lanravex.core.coins.CoinAddress
import com.lanravex.core.coins.Value
import com.lanravex.core.wallet.SerializedKey
import com.lanravex.wallet.Constants

import lanravex.network.CoinNetwork

import org.bitcoinj.core.AddressFormatException
import org.bitcoinj.core.Coin
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.VerificationException

/**
 * Moves all coins of a scanned private key ("private_key") to the account's ("account_id")
 * receive address, then closes.
 */
class SweepWalletActivity : BaseWalletActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = walletApplication.getAccount(intent.getStringExtra(Constants.ARG_ACCOUNT_ID))
        val message = if (account == null) {
            getString(R.string.no_wallet_pocket_selected)
        } else try {
            val key = SerializedKey.parse(intent.getStringExtra("private_key"))
            val outputs = CoinNetwork.get().getUnspentOutputs(key.type.newAddress(key.key))
            // Sums the output values as a Long in smallest units; no outputs gives 0, which takes
            // the empty branch.
            val total = outputs.fold(0L) { sum, output -> sum + output.value.value }
            if (total == 0L) {
                getString(R.string.wallet_sweep_empty)
            } else {
                val tx = Transaction(key.type.networkParameters)
                tx.addOutput(Coin.valueOf(total), account.receiveAddress as CoinAddress)
                // Each input spends one fetched output and is signed with the same key against
                // that output's script.
                outputs.forEach { tx.addSignedInput(it.outPointFor, it.scriptPubKey, key.key) }
                account.broadcastTx(tx)
                getString(R.string.wallet_sweep_done, Value.valueOf(key.type, total).toFriendlyString())
            }
        } catch (e: AddressFormatException) {
            // Parse and address errors show the exception text inside the scan error string.
            getString(R.string.scan_error, e.message)
        } catch (e: VerificationException) {
            getString(R.string.get_tx_broadcast_error)
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }
}
