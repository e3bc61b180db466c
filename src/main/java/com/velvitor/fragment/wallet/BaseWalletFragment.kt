/*
 * Base class for wallet screens that gives subclasses shortcuts to the WalletApplication that owns
 * the activity: its configuration, wallet and account lookups. It also offers a helper that swaps
 * child fragments with a back-stack entry, and it reports every resume and stop to the
 * application. Every accessor goes through activity!!, so each one throws while the fragment is
 * not attached.
 */
package com.velvitor.fragment.wallet

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction

import com.lanravex.core.coins.CoinType
import com.lanravex.core.wallet.Wallet
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.Configuration
import com.lanravex.wallet.WalletApplication

abstract class BaseWalletFragment : Fragment() {

    val walletApplication: WalletApplication
        get() = activity!!.application as WalletApplication

    val configuration: Configuration
        get() = walletApplication.configuration

    /**
     * The child manager means replaceFragment swaps fragments inside this fragment's own layout,
     * not the activity's.
     */
    val fm: FragmentManager
        get() = childFragmentManager

    fun getWallet(): Wallet? {
        return walletApplication.wallet
    }

    fun getAccount(accountId: String?): WalletAccount<*, *>? {
        return walletApplication.getAccount(accountId)
    }

    fun getAccounts(type: CoinType): MutableList<WalletAccount<*, *>> {
        return walletApplication.getAccounts(type)
    }

    fun getAccounts(types: List<CoinType>): MutableList<WalletAccount<*, *>> {
        return walletApplication.getAccounts(types)
    }

    val allAccounts: MutableList<WalletAccount<*, *>>
        get() = walletApplication.allAccounts

    fun isAccountExists(accountId: String): Boolean {
        return walletApplication.isAccountExists(accountId)
    }

    @JvmOverloads
    fun replaceFragment(fragment: Fragment, container: Int, tag: String? = null) {
        fm.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            replace(container, fragment, tag)
            // A null back-stack name lets Back undo the replace one step at a time.
            addToBackStack(null)
            commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // The application is told on every resume, paired with the stop call below, so it sees
        // each visible period of any subclass.
        walletApplication.touchLastResume()
    }

    override fun onStop() {
        super.onStop()
        walletApplication.touchLastStop()
    }
}
