/*
 * Lists an account's transactions as text lines, each with its signed value change and local time,
 * and redraws them on account events while started. The account is looked up in onCreateView.
 * Pulling the list down calls onRefresh on the nearest Listener and stops the spinner at once.
 * onResume tells the same Listener that the history page is visible.
 */
package com.lanravex.wallet.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import com.velvitor.R
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.Constants
import com.lanravex.wallet.WalletApplication

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The account's transactions, newest first, each with what it added or took and its time.
 * Pulling the list down asks for a refresh.
 */
class HistoryFragment : Fragment() {

    interface Listener {
        fun onRefresh()
        fun onHistorySelected()
    }

    companion object {
        fun newInstance(accountId: String?): HistoryFragment = HistoryFragment().apply {
            arguments = Bundle().apply { putString(Constants.ARG_ACCOUNT_ID, accountId) }
        }
    }

    /**
     * Null when the id is unknown; updateView then does nothing.
     */
    private var account: WalletAccount<*, *>? = null
    /**
     * Set in onCreateView, which runs before onStart first calls updateView.
     */
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Events may come off the main thread, so the adapter is changed only on the UI thread.
     */
    private val updater = Runnable { activity?.runOnUiThread { updateView() } }
    /**
     * Day, month, year and 24-hour time, in the default locale and time zone.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        account = (activity!!.application as WalletApplication).getAccount(arguments?.getString(Constants.ARG_ACCOUNT_ID))
        val view = inflater.inflate(R.layout.wallet_history, container, false)
        adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1)
        view.findViewById<ListView>(R.id.wallet_history_list).adapter = adapter
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.wallet_history_refresh)
        refresh.setOnRefreshListener {
            findListener<Listener>()?.onRefresh()
            // The spinner stops right away; the refresh's progress is not shown.
            refresh.isRefreshing = false
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Subscribed only while started; the redraw catches events missed while stopped.
        account?.addEventListener(updater)
        updateView()
    }

    override fun onResume() {
        super.onResume()
        findListener<Listener>()?.onHistorySelected()
    }

    override fun onStop() {
        super.onStop()
        account?.removeEventListener(updater)
    }

    private fun updateView() {
        val account = account ?: return
        // Rebuilt from scratch each time, so lines never pile up.
        adapter.clear()
        for (tx in account.transactions) {
            val change = account.getValueChange(tx)
            // Only positive changes get a "+" added; zero and negative values are printed as
            // toFriendlyString gives them.
            val sign = if (change.signum() > 0) "+" else ""
            // The time is read by Date as milliseconds since the epoch.
            adapter.add(sign + change.toFriendlyString() + "   " + dateFormat.format(Date(account.getTime(tx))))
        }
    }
}
