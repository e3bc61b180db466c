/*
 * Pairs a wallet command type with a Bundle of extra arguments.
 */
package com.lanravex.wallet.shared

import android.os.Bundle

class WalletCommand(val command: WalletState.Type, val bundle: Bundle)
