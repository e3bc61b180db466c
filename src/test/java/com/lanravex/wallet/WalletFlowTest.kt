/*
 * Drives the wallet screens under Robolectric through AppHost. Tests mark the terms as accepted,
 * install a wallet in the application, launch the main screen and work its views by id. The host
 * is pumped after each click so that posted work runs. Coins arrive through
 * CoinNetwork.get().deliver. Assertions read the visible texts, the toasts and the account's own
 * balance. The @After hook finishes every open activity, so each test starts with none.
 */
package com.lanravex.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.lanravex.core.coins.CoinAddress
import com.lanravex.core.coins.LanravexMain
import com.lanravex.core.coins.Value
import com.lanravex.core.wallet.Wallet
import com.lanravex.core.wallet.WalletAccount
import com.lanravex.wallet.ui.AccountDetailsFragment
import com.lanravex.wallet.ui.AccountFragment
import com.lanravex.wallet.ui.IntroActivity
import com.lanravex.wallet.ui.SendFragment
import com.velvitor.AppHost
import com.velvitor.ApplicationActivity
import com.velvitor.Mode
import com.velvitor.R
import com.velvitor.SendCoinActivity
import com.velvitor.VelviTorApplication
import com.velvitor.fragment.wallet.WalletFragment
import com.velvitor.navigation.MFNavigationView
import com.velvitor.navigation.MenuItem
import com.velvitor.navigation.NavigationState

import lanravex.network.CoinNetwork

import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WalletFlowTest {
    private val host = AppHost()
    /**
     * A getter, so each use reads host.app at that moment, not when the test object is built.
     */
    private val app get() = host.app as VelviTorApplication
    private val coin = LanravexMain.get()
    /**
     * A fresh destination address per test that the wallet does not own.
     */
    private val elsewhere = coin.newAddress(ECKey())

    /**
     * These helpers need an open activity. type() does not pump, while click() pumps after the
     * click.
     */
    private fun text(id: Int) = host.activity!!.findViewById<TextView>(id).text.toString()

    private fun type(id: Int, value: String) = host.activity!!.findViewById<EditText>(id).setText(value)

    private fun click(id: Int) {
        host.activity!!.findViewById<android.view.View>(id).performClick()
        host.pump()
    }

    private fun acceptTerms() {
        // commit() writes synchronously, so the flag is stored before the activity launched next
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(ApplicationActivity.PREFS_KEY_TERMS_ACCEPTED, true).commit()
    }

    /** A wallet in WALLET mode, on the wallet tab, holding [coins] delivered by the network. */
    private fun openWalletTab(coins: Long = 0): WalletAccount<*, *> {
        acceptTerms()
        // Wallet and mode are set before launch, so the first screen already starts in wallet
        // mode.
        app.setWallet(Wallet.create(coin))
        app.mode = Mode.WALLET
        host.launch()
        host.activity!!.findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_wallet).performClick()
        host.pump()
        val account = app.allAccounts[0]
        if (coins > 0) {
            // Whole coins: 5 becomes Coin.COIN × 5 = 500000000 units, paid to the current receive
            // address.
            CoinNetwork.get().deliver(account.receiveAddress as CoinAddress, Coin.COIN.multiply(coins))
            host.pump()
        }
        return account
    }

    @After
    fun closeScreens() {
        while (host.activity != null) {
            host.activity!!.finish()
            // Each finish is followed by a 50 ms pump, so the next activity in the stack becomes
            // current or the host reports none.
            host.pump(50)
        }
    }

    @Test
    fun introCreatesTheWalletWhichIsReloadedWithItsCoins() {
        acceptTerms()
        host.launch()
        click(R.id.choose_wallet)
        // Choosing the wallet opens IntroActivity asynchronously, so the test waits for it before
        // tapping create.
        assertTrue(host.pumpUntil { host.activity is IntroActivity })
        click(R.id.wallet_intro_create)
        val account = app.allAccounts[0]
        CoinNetwork.get().deliver(account.receiveAddress as CoinAddress, Coin.valueOf(70000000))
        host.pump()

        val restarted = WalletApplication()
        // attach is not public, so ReflectionHelpers calls it to give the new application the same
        // base context before onCreate. The account and its 70000000 units, shown as "0.7", must
        // then be read back from storage.
        ReflectionHelpers.callInstanceMethod<Any>(restarted, "attach", ReflectionHelpers.ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        val reloaded = restarted.allAccounts[0]
        assertEquals(account.id, reloaded.id)
        assertEquals(account.receiveAddress, reloaded.receiveAddress)
        assertEquals("0.7", reloaded.balance.toPlainString())
    }

    @Test
    fun walletTabShowsTheAccountAndCoinsDeliveredToIt() {
        val account = openWalletTab()
        // A new wallet shows a zero balance, and the address line ends with the receive address.
        assertEquals("Баланс: 0 MFC", text(R.id.wallet_balance))
        assertTrue(text(R.id.wallet_address).endsWith(account.receiveAddress.toString()))

        CoinNetwork.get().deliver(account.receiveAddress as CoinAddress, Coin.valueOf(500000000))
        host.pump()
        // 500000000 units show as 5 MFC and add one history row starting "+5 MFC".
        assertEquals("Баланс: 5 MFC", text(R.id.wallet_balance))
        val history = host.activity!!.findViewById<ListView>(R.id.wallet_history_list)
        assertEquals(1, history.adapter.count)
        assertTrue((history.adapter.getItem(0) as String).startsWith("+5 MFC"))
    }

    @Test
    fun walletWithoutAccountsOpensItsTab() {
        acceptTerms()
        // A new wallet's JSON with "accounts" replaced by an empty array. The wallet tab must
        // still open with no account at all.
        app.setWallet(Wallet.deserialize(JSONObject(Wallet.create(coin).serialize()).put("accounts", JSONArray()).toString()))
        app.mode = Mode.WALLET
        host.launch()
        host.activity!!.findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_wallet).performClick()
        host.pump()
        assertTrue((host.activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.content) is WalletFragment)
    }

    @Test
    fun accountDetailsOpenAfterTheScreenIsRecreated() {
        openWalletTab()
        // After recreation, the menu item still opens AccountDetailsFragment in the wallet's child
        // container.
        host.activity!!.recreate()
        host.pump()
        shadowOf(host.activity).clickMenuItem(R.id.action_account_details)
        host.pump()
        val wallet = (host.activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.content) as WalletFragment
        assertTrue(wallet.childFragmentManager.findFragmentById(R.id.wallet_content) is AccountDetailsFragment)
        host.activity!!.onBackPressed()
        host.pump()
        // Feeds a scan result straight to the fragment. The send page must fill in, and only one
        // AccountFragment may exist afterwards.
        wallet.onActivityResult(0, Activity.RESULT_OK, Intent().putExtra("result", elsewhere.toString()))
        host.pump()
        assertEquals(elsewhere.toString(), text(R.id.wallet_send_address))
        assertEquals(1, wallet.childFragmentManager.fragments.count { it is AccountFragment })
    }

    @Test
    fun sendingPartOfTheCoinsLowersTheBalance() {
        val account = openWalletTab(5)
        // 2 of 5 coins go out: the summary names amount and address, and after confirming, 3 coins
        // remain. The destination receives exactly 200000000 units.
        click(R.id.wallet_tab_send)
        type(R.id.wallet_send_address, elsewhere.toString())
        type(R.id.wallet_send_amount, "2")
        click(R.id.wallet_send_button)
        assertEquals("Отправить 2 MFC на адрес $elsewhere", text(R.id.wallet_tx_summary))
        click(R.id.wallet_tx_confirm)

        assertTrue(ShadowToast.showedToast("Платеж отправлен"))
        assertEquals("Баланс: 3 MFC", text(R.id.wallet_balance))
        assertEquals(Value.valueOf(coin, 300000000), account.balance)
        assertEquals(200000000L, CoinNetwork.get().getUnspentOutputs(elsewhere).sumOf { it.value.value })
    }

    @Test
    fun badAddressAndTooLargeAmountAreRefused() {
        openWalletTab(5)
        shadowOf(host.activity).clickMenuItem(R.id.action_send)
        host.pump()
        // Dropping the first character makes the address invalid.
        type(R.id.wallet_send_address, elsewhere.toString().drop(1))
        type(R.id.wallet_send_amount, "1")
        click(R.id.wallet_send_button)
        assertEquals("Неверный адрес получателя", ShadowToast.getTextOfLatestToast())

        type(R.id.wallet_send_address, elsewhere.toString())
        // One unit more than the 5-coin balance is refused. The confirmation view never appears.
        type(R.id.wallet_send_amount, "5.00000001")
        click(R.id.wallet_send_button)
        assertEquals("Недостаточно средств: баланс 5 MFC", ShadowToast.getTextOfLatestToast())
        assertNull(host.activity!!.findViewById(R.id.wallet_tx_summary))
    }

    @Test
    fun refusedBroadcastIsReportedAndTheFormShownAgain() {
        val account = openWalletTab(5)
        // A second wallet rebuilt from the serialized one, holding the same account, spends the
        // coins on its own.
        val copy = Wallet.deserialize(app.wallet.serialize()).allAccounts[0]
        click(R.id.wallet_tab_send)
        type(R.id.wallet_send_address, elsewhere.toString())
        type(R.id.wallet_send_amount, "1")
        click(R.id.wallet_send_button)
        // The coins are spent from another copy of the wallet while this one is offline.
        account.disconnect()
        // The copy spends the whole 500000000 units before this screen's payment is confirmed.
        copy.broadcastTx(copy.createSendTransaction(elsewhere, Value.valueOf(coin, 500000000)))
        click(R.id.wallet_tx_confirm)

        assertEquals("Не удалось передать транзакцию в сеть", ShadowToast.getTextOfLatestToast())
        // After the refusal, the send form comes back and its button can be found again.
        assertTrue(host.pumpUntil { host.activity!!.findViewById<TextView>(R.id.wallet_send_button) != null })
    }

    @Test
    fun scannedAddressOpensTheFilledSendPageAndGarbageIsReported() {
        openWalletTab()
        val wallet = (host.activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.content) as WalletFragment
        // Surrounding space and newline are trimmed from the scan result. Text that is not an
        // address is reported with a toast.
        wallet.onActivityResult(0, Activity.RESULT_OK, Intent().putExtra("result", " $elsewhere\n"))
        host.pump()
        assertEquals(elsewhere.toString(), text(R.id.wallet_send_address))

        wallet.onActivityResult(0, Activity.RESULT_OK, Intent().putExtra("result", "hello"))
        host.pump()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось распознать"))
    }

    @Test
    fun paymentLinkOpensTheSendScreenFilled() {
        openWalletTab(5)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lanravex:$elsewhere?amount=1"))
        // The manifest must route the payment link to SendCoinActivity. It is then started
        // explicitly with NEW_TASK, because the caller is the application context.
        assertEquals(SendCoinActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        app.startActivity(link.setClass(app, SendCoinActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        assertTrue(host.pumpUntil {
            (host.activity as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.content) is SendFragment
        })
        assertEquals(elsewhere.toString(), text(R.id.wallet_send_address))
        assertEquals("1", text(R.id.wallet_send_amount))
        // NavigationState is set through a static call, so it is put back to HOME for the tests
        // that follow.
        NavigationState.putState(NavigationState.State.HOME)
    }
}
