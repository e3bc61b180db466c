/*
 * Hosts one account's screen: a header with balance and receive address, and three tab buttons
 * that swap a child page into one content container. The account is looked up once in onCreate
 * from the id in the arguments, and the header is redrawn on account events between onStart and
 * onStop. Each goTo method replaces the page and then tells the parent fragment, if it implements
 * Listener. The page now in the container decides what goToSend and resetSend do. findListener at
 * the end lets child pages reach an enclosing fragment or the activity.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velvitor.R
import com.lanravex.core.uri.CoinURI
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication

/**
 * One account: its balance and receive address above three pages, receive, balance (with the
 * history) and send.
 */
class AccountFragment : Fragment() {

    /**
     * This class calls only the three ...Selected methods of it.
     */
    interface Listener {
        fun onReceiveSelected()
        fun onBalanceSelected()
        fun onSendSelected()
        fun registerActionMode(actionMode: ActionMode)
        fun showPayToDialog(addressStr: String)
    }

    companion object {
        @JvmStatic
        fun getInstance(accountId: String?): AccountFragment = AccountFragment().apply {
            arguments = Bundle().apply { putString(Constants.ARG_ACCOUNT_ID, accountId) }
        }
    }

    /**
     * Null when the id is missing or names no account; updateView then draws nothing, and the
     * pages get a null id.
     */
    var account: WalletAccount<*, *>? = null
        private set

    /**
     * Account events may come off the main thread, so the redraw is posted to the UI thread; with
     * no activity it is skipped.
     */
    private val updater = Runnable { activity?.runOnUiThread { updateView() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looked up once per instance, so every page shown later gets this account's id.
        account = (activity!!.application as WalletApplication).getAccount(arguments?.getString(Constants.ARG_ACCOUNT_ID))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.wallet_account, container, false)
        view.findViewById<View>(R.id.wallet_tab_receive).setOnClickListener { goToReceive(true) }
        view.findViewById<View>(R.id.wallet_tab_balance).setOnClickListener { goToBalance(true) }
        view.findViewById<View>(R.id.wallet_tab_send).setOnClickListener { goToSend(true) }
        // Back from a screen over this one, the page shown before is kept.
        if (currentPage == null) {
            // On first creation the balance page is the default.
            goToBalance(false)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Subscribed only while started; the redraw right after catches changes missed while
        // stopped.
        account?.addEventListener(updater)
        updateView()
    }

    override fun onStop() {
        super.onStop()
        account?.removeEventListener(updater)
    }

    private fun updateView() {
        // Events can arrive after the view is gone, leaving nothing to update.
        val view = view ?: return
        val account = account ?: return
        view.findViewById<TextView>(R.id.wallet_balance).text =
                getString(R.string.wallet_balance, account.balance.toFriendlyString())
        view.findViewById<TextView>(R.id.wallet_address).text =
                getString(R.string.wallet_receive_address, account.receiveAddress.toString())
    }

    private fun showPage(page: Fragment, animate: Boolean): Boolean {
        // Returns false without touching the child fragments while this fragment is not attached.
        if (!isAdded) {
            return false
        }
        childFragmentManager.beginTransaction().apply {
            if (animate) {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            }
            replace(R.id.wallet_account_content, page)
            // commit would throw after the state is saved; this variant goes ahead, and the switch
            // may be lost when the state is restored.
            commitAllowingStateLoss()
        }
        return true
    }

    private val listener: Listener?
        get() = parentFragment as? Listener

    fun goToReceive(animate: Boolean): Boolean =
            showPage(AddressRequestFragment.newInstance(account?.id), animate).also { listener?.onReceiveSelected() }

    fun goToBalance(animate: Boolean): Boolean =
            showPage(HistoryFragment.newInstance(account?.id), animate).also { listener?.onBalanceSelected() }

    /** Shows the send page; a send form already shown keeps what is typed in it. */
    fun goToSend(animate: Boolean): Boolean =
            (currentPage is SendFragment || showPage(SendFragment.newInstance(account?.id), animate))
                    .also { listener?.onSendSelected() }

    /** Clears the send form if it is the page shown. */
    fun resetSend(): Boolean =
            currentPage is SendFragment && showPage(SendFragment.newInstance(account?.id), false)

    private val currentPage: Fragment?
        get() = childFragmentManager.findFragmentById(R.id.wallet_account_content)

    /** Opens the send page filled from the payment request. */
    fun sendToUri(coinUri: CoinURI) {
        // Always replaces the page, even a send form already shown, so the URI's address and
        // amount take the place of anything typed.
        showPage(SendFragment.newInstance(account?.id, coinUri.toUriString()), false)
        listener?.onSendSelected()
    }
}

/** The nearest enclosing fragment, or else the activity, that implements T. */
internal inline fun <reified T> Fragment.findListener(): T? =
        generateSequence(parentFragment) { it.parentFragment }.filterIsInstance<T>().firstOrNull() ?: activity as? T
