/*
 * Runs the wallet screen. It keeps an account view in the wallet_content container and swaps in
 * send, receive, details, settings and transaction screens from the options menu or from
 * wallet-state commands. lastAccountId names the account those screens and the coin-service
 * requests act on. Scanned text goes from onActivityResult through processInput, which tries a
 * coin URI, then a serialized key, then a bare address, and ends by paying with an account or
 * opening a selection dialog. Broadcast callbacks and URI delivery are posted to MyHandler, which
 * passes each message back to this fragment; a wallet-state subscription lives from onResume to
 * onPause.
 */
package com.velvitor.fragment.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.velvitor.R
import com.velvitor.navigation.NavigationState
import com.lanravex.core.exceptions.AddressMalformedException
import com.lanravex.core.uri.CoinURI
import com.lanravex.core.uri.CoinURIParseException
import com.lanravex.core.util.GenericUtils
import com.lanravex.core.wallet.AbstractAddress
import com.lanravex.core.wallet.SerializedKey
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.ActivitySend
import com.lanravex.wallet.Constants
import com.lanravex.wallet.service.CoinService
import com.lanravex.wallet.service.CoinServiceImpl
import com.lanravex.wallet.shared.WalletState
import com.lanravex.wallet.ui.AccountDetailsFragment
import com.lanravex.wallet.ui.AccountFragment
import com.lanravex.wallet.ui.AddressRequestFragment
import com.lanravex.wallet.ui.Dialogs
import com.lanravex.wallet.ui.HistoryFragment
import com.lanravex.wallet.ui.IntroActivity
import com.lanravex.wallet.ui.MakeTransactionFragment
import com.lanravex.wallet.ui.PayWithDialog
import com.lanravex.wallet.ui.SelectCoinTypeDialog
import com.lanravex.wallet.ui.SendFragment
import com.lanravex.wallet.ui.SettingsFragment
import com.lanravex.wallet.ui.SweepWalletActivity
import com.lanravex.wallet.util.WeakHandler

import io.reactivex.disposables.CompositeDisposable

import org.bitcoinj.core.Transaction

/**
 * Main Wallet fragment.
 */
class WalletFragment : BaseWalletFragment(), AccountFragment.Listener, SelectCoinTypeDialog.Listener,
        PayWithDialog.Listener, HistoryFragment.Listener, ActivitySend.Listener {

    /**
     * Message codes for MyHandler and REQUEST_CODE_SCAN for onActivityResult; the handler codes
     * must stay distinct because weakHandleMessage switches on msg.what, and the tags let
     * findFragmentByTag and dialog dismissal find the same instance again after recreation.
     */
    companion object {
        private val REQUEST_CODE_SCAN = 0
        private const val ADD_COIN = 1

        private val TX_BROADCAST_OK = 0
        private val TX_BROADCAST_ERROR = 1
        private val SET_URI = 2
        private val OPEN_ACCOUNT = 3
        private val OPEN_OVERVIEW = 4
        private val PROCESS_URI = 5

        private const val ACCOUNT_TAG = "account_tag"
        private const val SEND_TAG = "send_tag"
        private const val RECEIVE_TAG = "receive_tag"
        private const val MAKE_TX_TAG = "make_tx_tag"
        private val OVERVIEW_TAG = "overview_tag"
        private const val PUB_KEY_TAG = "pub_key_tag"
        private val SETTINGS_TAG = "settings_tag"
        private val PAY_TO_DIALOG_TAG = "pay_to_dialog_tag"
        private val PAY_WITH_DIALOG_TAG = "pay_with_dialog_tag"
        private val TERMS_OF_USE_TAG = "terms_of_use_tag"

        /**
         * Keys used in the saved-instance bundle written by onSaveInstanceState; LAST_ACCOUNT_ID
         * is read back in onCreate.
         */
        private val OVERVIEW_VISIBLE = "overview_visible"
        private const val LAST_ACCOUNT_ID = "last_account_id"
    }

    /**
     * accountFragment is the account view registered under ACCOUNT_TAG, or null before setup;
     * lastAccountId is the id used by send, receive, details, sweep and refresh, and it survives
     * recreation through the saved state.
     */
    private var accountFragment: AccountFragment? = null
    private var lastAccountId: String? = null

    private var title: String? = null
    /**
     * Chooses in refreshWallet between resetting the whole wallet and resetting only
     * lastAccountId; openAccount sets it back to false.
     */
    private var isOverviewVisible: Boolean = false
    /**
     * Each service intent is built once and reused, so connectCoinService overwrites the
     * account_id extra on the same instance each call.
     */
    private var connectCoinIntent: Intent? = null
    private var connectAllCoinIntent: Intent? = null
    private val navigationState = NavigationState
    private val walletState = WalletState
    /**
     * Replaced with a fresh container on every onResume; onPause clears the current one and
     * onDestroy disposes the last.
     */
    private var disposable = CompositeDisposable()

    /**
     * Receives broadcast results and URI delivery so that toasts and navigation run inside
     * weakHandleMessage rather than inside the caller.
     */
    private val handler = MyHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // Restored before the wallet check, so the saved id is kept even when the intro screen is
        // started.
        lastAccountId = savedInstanceState?.getString(LAST_ACCOUNT_ID)

        // With no wallet the intro activity is started, and the test_wallet handling below is
        // skipped.
        if (walletApplication.wallet == null) {
            startIntro()
            return
        }

        val activity = activity
        if (activity != null) {
            val startIntent = activity.intent
            // A test_wallet string on the launching intent is forwarded to ActivitySend, which is
            // started on top of this screen on every onCreate while the extra remains on the
            // activity's intent.
            if (startIntent != null && startIntent.hasExtra("test_wallet")) {
                val txIntent = Intent(getActivity(), ActivitySend::class.java)
                val testTx = activity.intent?.getStringExtra("test_wallet")
                txIntent.putExtra("test_wallet", testTx)
                startActivity(txIntent)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.mfc_fragment_wallet, container, false)

        if (walletApplication.wallet == null) {
            return view
        }

        // The first account of allAccounts is the default one; with no wallet or no accounts, only
        // the empty layout is returned and onStart may fill it later.
        val walletAccount = allAccounts.getOrNull(0)

        if (walletAccount == null) {
            return view
        }

        // The account fragment is only set up when no child fragments exist. This keeps recreation
        // from stacking a second one into the container; a restored one is taken up again.
        if (childFragmentManager.fragments.size == 0) {
            val ft = fm.beginTransaction()
            // On a first creation the first account becomes current and its id is recorded in the
            // configuration through touchLastAccountId.
            if (savedInstanceState == null) {
                lastAccountId = walletAccount.id
                accountFragment = AccountFragment.getInstance(lastAccountId)
                ft.replace(R.id.wallet_content, accountFragment!!, ACCOUNT_TAG)
                walletApplication.configuration.touchLastAccountId(lastAccountId)
            } else {
                // On recreation the fragment found under ACCOUNT_TAG is shown again; if none is
                // found, the first account is set up as on a first creation.
                accountFragment = fm.findFragmentByTag(ACCOUNT_TAG) as AccountFragment?
                if (accountFragment == null) {
                    lastAccountId = walletAccount.id
                    accountFragment = AccountFragment.getInstance(lastAccountId)
                    ft.replace(R.id.wallet_content, accountFragment!!, ACCOUNT_TAG)
                    walletApplication.configuration.touchLastAccountId(lastAccountId)
                } else {
                    ft.show(accountFragment!!)
                }
                setAccountTitle(accountFragment!!.account)
            }
            ft.commit()
        } else {
            // Child fragments already exist, so only the reference is picked up and no transaction
            // is made.
            accountFragment = fm.findFragmentByTag(ACCOUNT_TAG) as AccountFragment?
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        if (allAccounts.isEmpty()) {
            return
        }
        val walletAccount = allAccounts[0]

        // Repeats the setup when the container is still empty, for example when onCreateView
        // returned before adding an account view; a new fragment is committed and its id recorded,
        // while an existing one is only taken as the current reference.
        if (childFragmentManager.fragments.size == 0) {
            val ft = fm.beginTransaction()
            val fragment = fm.findFragmentByTag(ACCOUNT_TAG)
            val accountFragment: AccountFragment

            if (fragment == null) {
                lastAccountId = walletAccount.id
                accountFragment = AccountFragment.getInstance(lastAccountId)
                ft.replace(R.id.wallet_content, accountFragment, ACCOUNT_TAG)
                walletApplication.configuration.touchLastAccountId(lastAccountId)
                ft.commit()
            } else {
                accountFragment = fragment as AccountFragment
                ft.show(accountFragment)
            }
            this.accountFragment = accountFragment
            setAccountTitle(accountFragment.account)
        }
    }

    private fun setAccountTitle(account: WalletAccount<*, *>?) {
        // Uses the account's descriptionOrCoinName, or the empty string when there is no account.
        title = if (account != null) account.descriptionOrCoinName else ""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(OVERVIEW_VISIBLE, isOverviewVisible)
        outState.putString(LAST_ACCOUNT_ID, lastAccountId)
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle("VelviTor - Кошелек LanraVex")

        disposable = CompositeDisposable()

        // MAKE_TRX pushes a MakeTransactionFragment built from the command's bundle onto the back
        // stack; PAYMENT_SEND_OK unwinds every back-stack entry and shows a toast; all other
        // commands are ignored.
        disposable.add(walletState.subject.subscribe { command ->
            when (command.command) {
                WalletState.Type.MAKE_TRX -> {
                    val makeTransactionFragment = MakeTransactionFragment.newInstance(command.bundle)
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.replace(R.id.wallet_content, makeTransactionFragment, MAKE_TX_TAG)
                    transaction.addToBackStack(MAKE_TX_TAG)
                    transaction.commit()
                }
                WalletState.Type.PAYMENT_SEND_OK -> {
                    // clear backstack
                    while (childFragmentManager.backStackEntryCount > 0) {
                        // popBackStackImmediate runs each pop at once, so backStackEntryCount
                        // falls on every pass; a deferred pop would leave the count unchanged and
                        // the loop would not end.
                        childFragmentManager.popBackStackImmediate()
                    }
                    Toast.makeText(getActivity(), "Платеж отправлен", Toast.LENGTH_LONG).show()
                }
                else -> {
                }
            }
        })

        navigationState.putState(NavigationState.State.WALLET)

        // Each resume restarts the blockchain service in CANCEL_COINS_RECEIVED mode and then asks
        // the coin service to connect all coins.
        walletApplication.startBlockchainService(CoinService.ServiceMode.CANCEL_COINS_RECEIVED)
        connectAllCoinService()
    }

    override fun onPause() {
        super.onPause()
        // clear drops the subscriptions but leaves the container usable; dispose is kept for
        // onDestroy.
        disposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun onRefresh() {
        refreshWallet()
    }

    /**
     * Both broadcast callbacks only queue a message carrying the transaction; the pocket argument
     * is not used here.
     */
    override fun onTransactionBroadcastSuccess(pocket: WalletAccount<*, *>, transaction: Transaction) {
        handler.sendMessage(handler.obtainMessage(TX_BROADCAST_OK, transaction))
    }

    override fun onTransactionBroadcastFailure(pocket: WalletAccount<*, *>, transaction: Transaction) {
        handler.sendMessage(handler.obtainMessage(TX_BROADCAST_ERROR, transaction))
    }

    /**
     * Replaces the container content and adds a back-stack entry so Back returns to the previous
     * view; commitAllowingStateLoss lets the transaction go through even after state has been
     * saved, where commit would throw.
     */
    private fun showSendFragment() {
        val ft = fm.beginTransaction()
        ft.replace(R.id.wallet_content, SendFragment.newInstance(lastAccountId), SEND_TAG)
        ft.addToBackStack(SEND_TAG)
        ft.commitAllowingStateLoss()
    }

    private fun showReceiveFragment() {
        val ft = fm.beginTransaction()
        ft.replace(R.id.wallet_content, AddressRequestFragment.newInstance(lastAccountId), RECEIVE_TAG)
        ft.addToBackStack(RECEIVE_TAG)
        ft.commit()
    }

    private fun openAccount(accountId: String?) {
        openAccount(getAccount(accountId), true)
    }

    /**
     * Returns early for a null account, a finishing activity, or an account already visible. The
     * same id with an existing fragment is only shown; otherwise the old fragment is removed and a
     * new one added. Example: lastAccountId "A", account "B": A's fragment is removed, B's is
     * added, lastAccountId becomes "B" and the service intent gets account_id "B".
     */
    private fun openAccount(account: WalletAccount<*, *>?, selectInNavDrawer: Boolean = true) {
        if (account == null || activity!!.isFinishing) {
            return
        }

        // checking if already set on current account
        if (isAccountVisible(account)) {
            return
        }

        val ft = fm.beginTransaction()

        // check if we currently selected the item, if yes no updates
        if (accountFragment != null && account.id == lastAccountId) {
            ft.show(accountFragment!!)
        } else { // different account
            // set new account id
            lastAccountId = account.id

            // remove old fragment
            if (accountFragment != null) {
                ft.remove(accountFragment!!)
            }

            // add new fragment
            accountFragment = AccountFragment.getInstance(lastAccountId)
            ft.add(R.id.wallet_content, accountFragment!!, ACCOUNT_TAG)

            walletApplication.configuration.touchLastAccountId(lastAccountId)
        }

        ft.commit()
        setAccountTitle(account)
        isOverviewVisible = false

        // Non-null here because lastAccountId either matched account.id or was just set to it.
        connectCoinService(lastAccountId!!)
    }

    private fun isAccountVisible(account: WalletAccount<*, *>?): Boolean {
        val fragment = accountFragment
        if (account != null && fragment != null) {
            // True only when the attached fragment is visible and holds an account equal to the
            // given one.
            if (fragment.isVisible && account == fragment.account) {
                return true
            }
        }
        return false
    }

    private fun connectCoinService(accountId: String) {
        if (connectCoinIntent == null) {
            // The intent targets CoinServiceImpl with ACTION_CONNECT_COIN; the account is named
            // through the account_id extra.
            connectCoinIntent = Intent(CoinService.ACTION_CONNECT_COIN, null, walletApplication,
                    CoinServiceImpl::class.java)
        }
        connectCoinIntent!!.putExtra("account_id", accountId)
        walletApplication.startService(connectCoinIntent)
    }

    private fun connectAllCoinService() {
        if (connectAllCoinIntent == null) {
            connectAllCoinIntent = Intent(CoinService.ACTION_CONNECT_ALL_COIN, null, walletApplication,
                    CoinServiceImpl::class.java)
        }
        walletApplication.startService(connectAllCoinIntent)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The work is posted so it runs after onActivityResult returns; any exception from
        // processInput, including parse and address errors, ends in the scan-failed toast, and
        // other request codes, non-OK results or a null intent do nothing.
        handler.post {
            if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
                try {
                    intent?.let {
                        processInput(it.getStringExtra("result"))
                    }
                } catch (e: Exception) {
                    showScanFailedMessage(e)
                }
            }
        }
    }

    private fun showScanFailedMessage(e: Exception) {
        // The scan_error string is formatted with the exception's message.
        val errorStr = resources.getString(R.string.scan_error, e.message)
        Toast.makeText(getActivity(), errorStr, Toast.LENGTH_LONG).show()
    }

    /**
     * Process URI or Private Key
     */
    @Throws(CoinURIParseException::class, AddressMalformedException::class)
    private fun processInput(input: String) {
        // The predicate strips every character at or below a space from both ends, control
        // characters included, as String.trim does.
        val str = input.trim { it <= ' ' }
        try {
            // A URI is tried first; when it fails to parse, a serialized private key goes to
            // sweepWallet and anything else is treated as an address, whose errors reach the
            // caller.
            processUri(str)
        } catch (e: CoinURIParseException) {
            if (SerializedKey.isSerializedKey(str)) {
                sweepWallet(str)
            } else {
                processAddress(str)
            }
        }
    }

    @Throws(CoinURIParseException::class)
    private fun processUri(input: String) {

        val uri = CoinURI(input)
        val type = uri.typeRequired
        // An unsupported coin type raises the same parse exception, so processInput then falls
        // back to the key and address checks.
        if (!Constants.SUPPORTED_COINS.contains(type)) {
            val err = resources.getString(R.string.unsupported_coin, type.name)
            throw CoinURIParseException(err)
        }

        // Open URI to current active account if displayed
        val fragment = accountFragment
        // A visible account view with an account takes the URI directly, whatever the URI's coin
        // type.
        if (fragment != null && fragment.isVisible && fragment.account != null) {
            payWith(fragment.account, uri)
            return
        }

        // Open URI to one and only possible account if available or display wallet selector
        var selectedAccount: WalletAccount<*, *>? = null
        val allAccounts = allAccounts
        val accounts = getAccounts(type)
        // Example: two accounts of the URI's type among three in all gives accounts.size 2 and
        // allAccounts.size 3, so the pay-with dialog opens; with no account of that type but only
        // one account in the wallet, that single account is used.
        if (accounts.size == 1) {
            selectedAccount = accounts[0]
        } else if (allAccounts.size == 1) {
            selectedAccount = allAccounts[0]
        }
        if (selectedAccount != null) {
            payWith(selectedAccount, uri)
        } else {
            showPayWithDialog(uri)
        }
    }

    @Throws(CoinURIParseException::class, AddressMalformedException::class)
    private fun processAddress(address: String) {
        val possibleTypes = GenericUtils.getPossibleTypes(address)
        // Exactly one candidate type: the address is parsed as that type, wrapped into a URI with
        // the remaining arguments null, and sent through processUri.
        if (possibleTypes.size == 1) {
            // one of the possible types parses correctly for the address
            val type = possibleTypes[0]
            val parsed = type.newAddress(address)

            val uri = CoinURI.convertToCoinURI(parsed, null, null, null)
            processUri(uri)
        } else {
            // display choices

            // filter for coin-types we can pay
            val accounts = getAccounts(possibleTypes)
            var currentAddress: AbstractAddress? = null
            for (account in accounts) {
                val possible = account.coinType.newAddress(address)
                if (account.isAddressMine(possible)) {
                    currentAddress = possible
                    break
                }
            }
            if (currentAddress != null) {
                val uri = CoinURI.convertToCoinURI(currentAddress, null, null, null)
                processUri(uri)
            } else {
                showPayToDialog(address)
            }
        }
    }

    override fun showPayToDialog(addressStr: String) {
        // Any earlier dialog under the same tag is dismissed first, so at most one is shown.
        Dialogs.dismissAllowingStateLoss(fm, PAY_TO_DIALOG_TAG)
        SelectCoinTypeDialog.getInstance(addressStr).show(fm, PAY_TO_DIALOG_TAG)
    }

    override fun onAddressTypeSelected(selectedAddress: AbstractAddress) {
        try {
            // The address chosen in SelectCoinTypeDialog takes the same URI path as a scan, and
            // parse errors are shown as a toast.
            val uri = CoinURI.convertToCoinURI(selectedAddress, null, null, null)
            processUri(uri)
        } catch (e: CoinURIParseException) {
            showScanFailedMessage(e)
        }

    }

    private fun showPayWithDialog(uri: CoinURI) {
        Dialogs.dismissAllowingStateLoss(fm, PAY_WITH_DIALOG_TAG)
        PayWithDialog.getInstance(uri).show(fm, PAY_WITH_DIALOG_TAG)
    }

    override fun payWith(account: WalletAccount<*, *>?, coinUri: CoinURI) {
        // openAccount commits first; SET_URI is then queued, so sendToUri runs later against
        // whatever accountFragment is current, or shows a toast when there is none.
        openAccount(account)
        handler.sendMessage(handler.obtainMessage(SET_URI, coinUri))
    }

    internal fun sweepWallet(key: String?) {
        // lastAccountId must be set here because of the non-null assertion; the private_key extra
        // is added only for a non-null key.
        if (isAccountExists(lastAccountId!!)) {
            val sendIntent = Intent(getActivity(), SweepWalletActivity::class.java)

            sendIntent.putExtra("account_id", lastAccountId)
            if (key != null) {
                sendIntent.putExtra("private_key", key)
            }
            startActivity(sendIntent)
        } else {
            Toast.makeText(getActivity(), R.string.no_wallet_pocket_selected, Toast.LENGTH_LONG).show()
        }
    }


    private fun refreshWallet() {
        if (walletApplication.wallet != null) {
            val refresh: Intent
            // With the overview flag set the whole wallet is reset; otherwise only the account
            // named by lastAccountId.
            if (isOverviewVisible) {
                refresh = Intent(CoinService.ACTION_RESET_WALLET, null, walletApplication, CoinServiceImpl::class.java)
            } else {
                refresh = Intent(CoinService.ACTION_RESET_ACCOUNT, null, walletApplication, CoinServiceImpl::class.java)
                refresh.putExtra("account_id", lastAccountId)
            }
            walletApplication.startService(refresh)
        }
    }

    private fun startIntro() {
        startActivity(Intent(getActivity(), IntroActivity::class.java))
    }

    private fun goToReceive(): Boolean {
        val accountFragment = accountFragment
        // The goTo and reset helpers return false without acting unless the account view is
        // attached and visible; otherwise they return the fragment's own result.
        return accountFragment != null && accountFragment.isVisible && accountFragment.goToReceive(true)
    }

    private fun goToBalance(): Boolean {
        val accountFragment = accountFragment
        return accountFragment != null && accountFragment.isVisible && accountFragment.goToBalance(true)
    }

    private fun goToSend(): Boolean {
        val accountFragment = accountFragment
        return accountFragment != null && accountFragment.isVisible && accountFragment.goToSend(true)
    }

    private fun resetSend(): Boolean {
        val accountFragment = accountFragment
        return accountFragment != null && accountFragment.isVisible && accountFragment.resetSend()
    }

    /** Action Modes  */

    override fun registerActionMode(actionMode: ActionMode) {
        // Registering a new action mode first finishes the previous one, so at most one is
        // tracked; each selection callback below only closes it.
        finishActionMode()
        lastActionMode = actionMode
    }

    override fun onReceiveSelected() {
        finishActionMode()
    }

    override fun onBalanceSelected() {
        finishActionMode()
    }

    override fun onSendSelected() {
        finishActionMode()
    }

    override fun onHistorySelected() {
        finishActionMode()
    }

    private var lastActionMode: ActionMode? = null

    private fun finishActionMode() {
        if (lastActionMode != null) {
            lastActionMode!!.finish()
            lastActionMode = null
        }
    }

    /** Action Modes End  */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.wallet, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handled items return true; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_account_details -> {
                accountDetails()
                return true
            }
            R.id.action_receive -> {
                showReceiveFragment()
                return true
            }
            R.id.action_refresh_wallet -> {
                refreshWallet()
                return true
            }
            R.id.action_send -> {
                showSendFragment()
                return true
            }
            R.id.action_settings -> {
                showSettings()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun accountDetails() {
        // Requires lastAccountId to be set and to name an existing account; the id is passed to
        // AccountDetailsFragment as the serializable account_id argument.
        if (isAccountExists(lastAccountId!!)) {

            val ft = fm.beginTransaction()

            val frag = AccountDetailsFragment()
            val data = Bundle()
            data.putSerializable("account_id", lastAccountId)
            frag.setArguments(data)
            ft.replace(R.id.wallet_content, frag, PUB_KEY_TAG)
            ft.addToBackStack(PUB_KEY_TAG)
            ft.commit()
        } else {
            Toast.makeText(context, R.string.no_wallet_pocket_selected, Toast.LENGTH_LONG).show()
        }
    }

    private fun showSettings() {
        // Settings go through childFragmentManager directly and get a back-stack entry like the
        // other screens.
        val ft = childFragmentManager.beginTransaction()
        ft.replace(R.id.wallet_content, SettingsFragment(), SETTINGS_TAG)
        ft.addToBackStack(SETTINGS_TAG)
        ft.commit()
    }

    /**
     * Dispatches queued messages back to the fragment given as ref; msg.obj must match the type
     * each code expects, or the cast throws.
     */
    private class MyHandler(ref: WalletFragment) : WeakHandler<WalletFragment>(ref) {

        override fun weakHandleMessage(ref: WalletFragment, msg: Message) {
            when (msg.what) {
                // Success shows a toast, moves the account view to balance and resets its send
                // form; failure shows an error toast and moves it to send.
                TX_BROADCAST_OK -> {
                    Toast.makeText(ref.getActivity(), ref.getString(R.string.sent_msg), Toast.LENGTH_LONG).show()
                    ref.goToBalance()
                    ref.resetSend()
                }
                TX_BROADCAST_ERROR -> {
                    Toast.makeText(ref.getActivity(), ref.getString(R.string.get_tx_broadcast_error),
                            Toast.LENGTH_LONG).show()
                    ref.goToSend()
                }
                SET_URI -> {

                    // A URI needs an account view to receive it; without one a toast is shown and
                    // the URI is dropped.
                    if (ref.accountFragment == null) {
                        Toast.makeText(ref.getActivity(), ref.getString(R.string.no_wallet_pocket_selected),
                                Toast.LENGTH_LONG).show()
                        return
                    }

                    ref.accountFragment!!.sendToUri(msg.obj as CoinURI)
                }
                // msg.obj must be a WalletAccount; it is opened with the default nav-drawer flag.
                OPEN_ACCOUNT -> ref.openAccount(msg.obj as WalletAccount<*, *>)
                OPEN_OVERVIEW -> {
                }
                // msg.obj must be the URI text; parse errors are shown as the scan-failed toast.
                PROCESS_URI -> try {
                    ref.processUri(msg.obj as String)
                } catch (e: CoinURIParseException) {
                    ref.showScanFailedMessage(e)
                }
            }
        }
    }
}
