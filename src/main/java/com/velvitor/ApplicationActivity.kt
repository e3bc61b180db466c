/*
 * Hosts the main screen. Its bottom navigation bar swaps fragments into R.id.content, and it
 * handles the events that fragments raise through IPayPlayUiEvent and IGoogleSignInRequestListener
 * for balance, purchases, sign-in and subscription cancelling. onCreate starts the support and
 * coin services, builds the VNN provider, wires each menu item and subscribes to NavigationState;
 * the provider's consumer callbacks update VnnClient.vnnState and the work-mode text. onResume
 * subscribes to WalletState and onPause clears that subscription, while the navigation
 * subscriptions last until onDestroy. The "root" tag marks the home or choose fragment, so back
 * handling can tell when it has reached the start.
 */
package com.velvitor

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.example.security.service.PKIService
import com.example.security.service.receiver.OperationCompleteReceiver
import com.example.security.service.receiver.PublicKeyReceiver
import com.example.security.service.receiver.SubCertReceiver
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.velvitor.fragment.ChooseFragment
import com.velvitor.fragment.HomeFragment
import com.velvitor.fragment.info.BrowserFragment
import com.velvitor.fragment.messenger.MessengerFragment
import com.velvitor.fragment.messenger.MessengerInfoFragment
import com.velvitor.fragment.messenger.dialog.VnnModeDialog
import com.velvitor.fragment.payment.PaymentFragment
import com.velvitor.fragment.payment.viewmodel.ValidSubscriptionDataViewModel
import com.velvitor.fragment.payment.viewmodel.WorkModeViewModel
import com.velvitor.fragment.wallet.WalletFragment
import com.velvitor.navigation.MFNavigationView
import com.velvitor.navigation.MenuItem
import com.velvitor.navigation.NavigationState
import com.velvitor.payment.GoogleSignInManager
import com.velvitor.payment.IGoogleSignInRequestListener
import com.velvitor.payment.IPayPlayUiEvent
import com.velvitor.payment.PayPlayManager
import com.velvitor.payment.ProductHelper
import com.velvitor.payment.PurchaseType
import com.velvitor.payment.viewmodel.BalanceViewModel
import com.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import com.velvitor.payment.viewmodel.MfcFixPriceViewModel
import com.velvitor.payment.viewmodel.SkuDataViewModel
import com.velvitor.vnn.SimpleVnnProvider
import com.velvitor.vnn.client.VnnClient
import com.velvitor.vnn.client.VpnClientConfigurationLoader
import com.velvitor.vnn.client.VpnConsumer
import com.talmeria.messenger.service.SupportTransportService
import com.talmeria.transport.FirebaseHelper
import com.talmeria.transport.FirebaseTransportService
import com.talmeria.transport.TransportService
import com.lanravex.core.coins.LanravexMain
import com.lanravex.core.coins.Value
import com.lanravex.wallet.WalletApplication
import com.lanravex.wallet.service.CoinService
import com.lanravex.wallet.service.CoinServiceImpl
import com.lanravex.wallet.shared.WalletState
import com.lanravex.wallet.ui.MakeTransactionFragment
import com.lanravex.wallet.ui.SendFragment
import com.syvanex.test.velvitor.BillingManager
import com.syvanex.vpn.configuration.SyvanexConfigurationManager

import io.reactivex.disposables.CompositeDisposable

import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Top-level constant, so any code in com.velvitor refers to it unqualified.
 */
const val SIGN_IN = 10

class ApplicationActivity : AppCompatActivity(), IPayPlayUiEvent, IGoogleSignInRequestListener {

    /**
     * Publishes the first account's balance only when a wallet with at least one account exists;
     * otherwise the balance LiveData keeps its previous value. The fixed price is published on
     * every call.
     */
    override fun getBalance() {
        val wallet = (application as WalletApplication).wallet
        val accounts = wallet?.allAccounts

        if (accounts != null && accounts.isNotEmpty()) {
            val balanceViewModel = ViewModelProviders.of(this).get(BalanceViewModel::class.java)
            // LiveData.value may only be set on the main thread, so getBalance must be called from
            // it.
            balanceViewModel.balance.value = accounts[0].balance
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // The fixed price is stored as a long in default shared preferences and reads as 0 until
        // something stores it.
        val mfcFixPrice = Value.valueOf(LanravexMain.get(), sp.getLong("LanraVexFixPrice", 0L))

        val mfcFixPriceViewModel = ViewModelProviders.of(this).get(MfcFixPriceViewModel::class.java)
        mfcFixPriceViewModel.price.value = mfcFixPrice
    }

    /**
     * Builds a cancelable dialog whose OK button only closes it. runOnUiThread shows the dialog at
     * once on the UI thread and posts it from any other thread. The dialog is returned so callers
     * can attach listeners such as setOnDismissListener.
     */
    override fun showAlertDialog(title: String, message: String?): AlertDialog {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { dialog, which ->  }
        builder.setCancelable(true)
        val alert = builder.create()
        runOnUiThread { alert.show() }
        return alert
    }

    /**
     * payPlayManager is assigned in onPostCreate, so this and the other delegating purchase and
     * sign-in events rely on being fired after that point.
     */
    override fun onGetWalletAddress(productId: String) {
        payPlayManager.getWalletAddress(productId)
    }

    /**
     * With no signed-in account or an expired one, this signs out and schedules a new sign-in one
     * second later on a single-thread scheduler; the result returns through onActivityResult with
     * request code SIGN_IN. Otherwise the current account is published to
     * GoogleSignInAccountViewModel right away.
     */
    override fun onAccountRequestEvent() {
        val signedInAccount = googleSignInManager.signedIn
        if (signedInAccount == null || signedInAccount.isExpired) {
            googleSignInManager.signOut()
            Executors.newScheduledThreadPool(1).schedule(Runnable { googleSignInManager.signIn(this@ApplicationActivity, SIGN_IN) }, 1, TimeUnit.SECONDS)
            return
        }
        googleSignInAccountViewModel.account.value = googleSignInManager.signedIn

    }

    /**
     * Cancels the subscription in three chained asynchronous steps, each started only from the
     * success callback of the step before. It fetches the public key, asks
     * FirebaseTransportService to cancel for that key, then removes the local subscription
     * certificate. A failure at any step shows an error dialog and ends the chain.
     */
    override fun onCancelSubscriptionEvent() {
        PKIService.getPublicKey(applicationContext, object : PublicKeyReceiver.Callback{
            override fun onSuccess(publicKey: String) {
                FirebaseTransportService.requestCancelSubscription(applicationContext, publicKey, object : TransportService.DataCallbackAsync<Any>{
                    override fun onDataReceived(data: Any) {
                        PKIService.removeSubscriptionCert(applicationContext, object : OperationCompleteReceiver.Callback{
                            override fun onSuccess() {
                                // The subscription data is cleared and the payment screen shown
                                // only after the user dismisses the confirmation dialog.
                                showAlertDialog("Отмена подписки", "Подписка удалена на этом устройстве")
                                        .setOnDismissListener {
                                            val validSubscriptionViewModel = ViewModelProviders.of(this@ApplicationActivity).get(ValidSubscriptionDataViewModel::class.java)
                                            // Observers of the subscription data receive null,
                                            // which marks the subscription as removed.
                                            validSubscriptionViewModel.data.value = null

                                            val transaction = supportFragmentManager.beginTransaction()
                                            transaction.replace(R.id.content, PaymentFragment(), null)
                                            transaction.commit()
                                        }
                            }

                            override fun onError(error: String) {
                                showAlertDialog("Ошибка", error)
                            }

                        })
                    }

                    override fun onError(message: String) {
                        showAlertDialog("Ошибка отмены подписки", message)
                    }

                })
            }

            override fun onError(error: String) {
                showAlertDialog("Failed to get public key", error)
            }
        })
    }
    override fun onStartGetFixCertificateFlowEvent(item: Purchase?) {
        payPlayManager.startGetFixCertificateFlow(item)
    }

    override fun onStartGetCertificateFlowEvent(item: Purchase?) {
        payPlayManager.startGetCertificateFlow(item)
    }

    override fun onStartPurchaseFlowEvent(code: String, productId: String, purchaseType: PurchaseType) {
        payPlayManager.startPurchaseFlow(code, productId, purchaseType)
    }

    override fun onSignInEvent() {
        payPlayManager.signIn()
    }

    /**
     * Loads in-app SKU details for the requested product type. Each call builds a new
     * BillingManager whose purchases listener does nothing, so purchase updates are not handled
     * here, and load errors are dropped.
     */
    override fun onLoadProductEvent(type: FirebaseTransportService.ProductType) {
        val billingManager = BillingManager(this, PurchasesUpdatedListener { _, _ ->  })
        val productHelper = ProductHelper(this, billingManager, object: ProductHelper.Companion.ICompleteListener {
            override fun onError(message: String) {
            }

            override fun onComplete(data: Map<String, ProductHelper.Companion.SkuData>, productType: FirebaseTransportService.ProductType) {
                val model = ViewModelProviders.of(this@ApplicationActivity).get(SkuDataViewModel::class.java)
                // The branch follows the productType reported to onComplete rather than the type
                // argument; STORE, COIN and AGREEMENT each have their own LiveData.
                when (productType) {
                    FirebaseTransportService.ProductType.STORE -> model.skuDataPayPlay.value = data
                    FirebaseTransportService.ProductType.COIN -> model.skuDataCoin.value = data
                    FirebaseTransportService.ProductType.AGREEMENT -> model.skuDataFix.value = data
                }
            }
        })
        productHelper.load(BillingClient.SkuType.INAPP, type)
    }

    /**
     * Assigned in onCreate; onActivityResult and the VNN mode dialog use vnnProvider, so onCreate
     * must have run before they do.
     */
    lateinit var vnnProvider: SimpleVnnProvider
    lateinit var manager: VpnClientConfigurationLoader
    /**
     * One dialog instance is reused, and the isAdded and isVisible checks keep it from being shown
     * twice or dismissed while hidden.
     */
    val chooseModeDialog = VnnModeDialog()

    /**
     * Both names are used as values, so each refers to one shared instance whose subject other
     * code publishes to.
     */
    private val navState = NavigationState
    private var walletState = WalletState
    /**
     * disposable holds the WalletState subscription from onResume and is cleared in onPause.
     * navDisposable holds the navigation subscriptions from onCreate and is cleared in onDestroy.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()
    private val navDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Set by the payment item, the messenger item and the channel intent, and cleared by the
     * wallet item. WalletState commands are acted on only while it is true.
     */
    private var externalPayment: Boolean = false

    /**
     * Drops and reopens the Firebase Realtime Database connection, so the connection is rebuilt
     * after the VNN connects or disconnects.
     */
    private fun reconnectFB() {
        val database = FirebaseHelper.getDatabase(this@ApplicationActivity).database
        database.goOffline()
        database.goOnline()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.mfc_application)

        val workModeModel = ViewModelProviders.of(this).get(WorkModeViewModel::class.java)
        val workMode = workModeModel.workMode
        // Work mode starts as "off" (Выключен); the consumer callbacks below replace the text on
        // connect and disconnect.
        workMode.value = "Выключен"

        // Both services are started with startService, so they keep running after this activity
        // until they are stopped.
        startService(Intent(applicationContext, SupportTransportService::class.java))

        val intent = Intent(applicationContext, CoinServiceImpl::class.java)
        intent.action = CoinService.ACTION_CONNECT_ALL_COIN
        startService(intent)

        // onAccountRequestEvent and onActivityResult use these two, so they must not run before
        // onCreate.
        googleSignInManager = GoogleSignInManager(applicationContext)
        googleSignInAccountViewModel = ViewModelProviders.of(this).get(GoogleSignInAccountViewModel::class.java)

        manager = SyvanexConfigurationManager()

        // Each callback writes VnnClient.vnnState, which the observer below maps to the home icon.
        // The callbacks also close the mode dialog if it is showing, so the dialog does not
        // outlast the state change.
        val consumer = object : VpnConsumer {
            override fun onOpenVpnDisconnected() {
                VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_OFF
                if(chooseModeDialog.isVisible) {
                    chooseModeDialog.dismiss()
                }
                reconnectFB()
                workMode.value = "Выключен"
            }

            override fun onVpnError() {
                VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_ERROR
                if(chooseModeDialog.isVisible) {
                    chooseModeDialog.dismiss()
                }
            }

            override fun onOpenVpnConnected() {
                VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_ON
                if(chooseModeDialog.isVisible) {
                    chooseModeDialog.dismiss()
                }
                reconnectFB()
                // The text depends on VnnClient.vnnMode at connect time: "on for the whole device"
                // for VNN_ALL, and "on for the application" otherwise.
                if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_ALL) {
                    workMode.value = "Включен для всего устройства"
                } else {
                    workMode.value = "Включен для приложения"
                }
            }

            override fun getApplicationId(): String {
                return "com.android.billingclient"
            }

            override fun startVpnConnection() {}
            override fun getContext(): Activity {
                return this@ApplicationActivity
            }
        }
        // The provider keeps its settings in this activity's private preferences from
        // getPreferences, apart from the default shared preferences used elsewhere here.
        vnnProvider = SimpleVnnProvider(consumer, getPreferences(Context.MODE_PRIVATE), manager)

        // Maps the VNN state to the home item icon: yellow when on for the application only, green
        // when on in any other mode, blue when off and red on error. Any other state leaves the
        // icon unchanged.
        val vnnStateObserver = Observer<VnnClient.Companion.VNNState> {
            when(it) {
                VnnClient.Companion.VNNState.VNN_ON -> {
                    if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_APP) {
                        val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                        bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_yellow)
                    } else {
                        val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                        bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_green)
                    }
                }
                VnnClient.Companion.VNNState.VNN_OFF -> {
                    val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                    bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_blue)
                }
                VnnClient.Companion.VNNState.VNN_ERROR -> {
                    val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                    bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_home).setIcon(R.drawable.ic_mf_red)
                }
                else -> {}
            }
        }
        // With this activity as owner, updates arrive only while it is at least started, and the
        // observer is removed on destroy.
        VnnClient.vnnState.observe(this, vnnStateObserver)

        // launchTermsActivity calls finish, which does not end onCreate, so the setup below still
        // runs for this instance.
        if (!getTermsAccepted()) {
            launchTermsActivity()
        }

        val app = application as VelviTorApplication

        // The navigation view's own state subscription is added to navDisposable, so it ends in
        // onDestroy.
        navDisposable.add(findViewById<MFNavigationView>(R.id.bottom_navigator).subscribeToState())

        // Only a fresh launch sets the start fragment; after recreation the fragment manager
        // restores the earlier one.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            if(app.mode == Mode.INIT) {
                transaction.replace(R.id.content, ChooseFragment(), "root")
            } else {
                transaction.replace(R.id.content, HomeFragment(), "root")
            }
            transaction.commit()
        }

        // Each menu item replaces the content only when its MenuItem reports active. An inactive
        // item still updates externalPayment where its handler sets it.
        findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_wallet)
                .setOnClickListener {
                    externalPayment = false
                    val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                    if (bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_wallet).active) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.content, WalletFragment(), null)
                        transaction.commit()
                    }
                }

        findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_payment)
                .setOnClickListener {
                    externalPayment = true
                    val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                    if (bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_payment).active) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.content, PaymentFragment(), null)
                        transaction.commit()
                    }
                }

        // In INIT mode the home item always shows ChooseFragment. In other modes, tapping the
        // already active home item opens the VNN mode dialog and commits an empty transaction,
        // while tapping it from another item shows HomeFragment.
        findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_home)
                .setOnClickListener {
                    val transaction = supportFragmentManager.beginTransaction()
                    if(app.mode == Mode.INIT) {
                        transaction.replace(R.id.content, ChooseFragment(), "root")
                    } else {
                        val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                        val menuItemHome = bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_home)

                        // A second tap on the already active home item opens the VNN mode dialog
                        if(findViewById<MFNavigationView>(R.id.bottom_navigator).activeItem == menuItemHome) {
                            if (app.mode != Mode.INIT) {
                                // The dialog is told whether a subscription certificate exists,
                                // based on whether SubCertReceiver delivers null. An error leaves
                                // the dialog closed.
                                PKIService.getSubCert(this, object : SubCertReceiver.Callback{
                                    override fun onSuccess(subsCert: X509Certificate?) {
                                        // isAdded stops a second show while the same instance is
                                        // still attached, for example after a quick double tap.
                                        if (!chooseModeDialog.isAdded) {
                                            chooseModeDialog.init(vnnProvider, subsCert != null)
                                            chooseModeDialog.show(supportFragmentManager, "chooseModeDialogTag")
                                        }
                                    }

                                    override fun onError(error: String) {
                                    }

                                })
                            }
                        } else {
                            transaction.replace(R.id.content, HomeFragment(), "root")
                        }
                    }
                    transaction.commit()
                }

        findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_info)
                .setOnClickListener {
                    val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                    if (bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_info).active) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.content, BrowserFragment(), null)
                        transaction.commit()
                    }
                }
                // The messenger item also sets externalPayment, so WalletState payment commands
                // are handled while the messenger is open.
                findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById<MenuItem>(R.id.menu_item_messenger)
                        .setOnClickListener {
                            externalPayment = true
                            val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                            if (bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_messenger).active) {
                                val transaction = supportFragmentManager.beginTransaction()
                                transaction.replace(R.id.content, MessengerFragment(), null)
                                transaction.commit()
                            }
                        }

        // Handles navigation requests posted by other screens. SHOW_INFO opens
        // MessengerInfoFragment, DISAGREE returns to HomeFragment as root, and MAKE_PAYMENT opens
        // SendFragment only while the wallet item is active.
        navDisposable.add(navState.subject.subscribe {
            when (it) {
                NavigationState.State.SHOW_INFO -> {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.content, MessengerInfoFragment(), null)
                    transaction.commit()
                }
                NavigationState.State.DISAGREE -> {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.content, HomeFragment(), "root")
                    transaction.commit()
                }
                NavigationState.State.MAKE_PAYMENT -> {

                    val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
                    if (bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_wallet).active) {
                        val bundle = Bundle()
                        // The publisher must set NavigationState.uri before posting MAKE_PAYMENT,
                        // because the send target is read from it.
                        bundle.putString("test_wallet", NavigationState.uri)
                        val transaction = supportFragmentManager.beginTransaction()
                        val sendFragment = SendFragment()
                        sendFragment.arguments = bundle
                        transaction.replace(R.id.content, sendFragment)
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // has saved its state, but then the change may be lost on restore.
                        transaction.commitAllowingStateLoss()
                    }
                }
                else -> {}
            }
        })

        // A "channel" extra, put there when a chat notification is opened, starts on that chat's
        // MessengerFragment if the messenger item is active.
        val extras = this.intent.extras
        if (extras != null && extras.getString("channel") != null) {
            externalPayment = true
            val bottomNavigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
            if (bottomNavigationView.findViewById<MenuItem>(R.id.menu_item_messenger).active) {
                val transaction = supportFragmentManager.beginTransaction()
                val messengerFragment = MessengerFragment()
                val bundle = Bundle()
                bundle.putString("channel", this.intent.extras.getString("channel"))
                messengerFragment.arguments = bundle
                transaction.replace(R.id.content, messengerFragment, null)
                transaction.commit()
            }

        }
        // Also forces a font scale of 1 on the application context's resources; attachBaseContext
        // handles this activity's own configuration.
        adjustFontScale(applicationContext, resources.configuration)
    }

    /**
     * If the mode is WALLET but no wallet exists, the mode falls back to INIT and ChooseFragment
     * is shown; the mode setter also saves INIT. Otherwise a WalletState subscription is made.
     * MAKE_TRX opens MakeTransactionFragment with the event bundle, and PAYMENT_SEND_OK shows a
     * "payment sent" toast and returns to WalletFragment, each only while externalPayment is set.
     */
    override fun onResume() {
        super.onResume()
        val app = application as VelviTorApplication
        if (app.wallet == null && app.mode == Mode.WALLET) {
            app.mode = Mode.INIT
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.content, ChooseFragment(), "root")
            transaction.commit()
        } else {
            disposable.add(walletState.subject.subscribe {
                if (externalPayment) {
                    when (it.command) {
                        WalletState.Type.MAKE_TRX -> {
                            val sendFragment = MakeTransactionFragment.newInstance(it.bundle)
                            val transaction = supportFragmentManager.beginTransaction()
                            transaction.replace(R.id.content, sendFragment)
                            transaction.commit()
                        }
                        WalletState.Type.PAYMENT_SEND_OK -> {
                            Toast.makeText(this, "Платеж отправлен", Toast.LENGTH_LONG).show()
                            val transaction = supportFragmentManager.beginTransaction()
                            transaction.replace(R.id.content, WalletFragment(), null)
                            transaction.commit()
                        }
                        else -> {}
                    }
                }
            })
        }
    }


    override fun onPause() {
        super.onPause()
        disposable.clear()
    }

    /**
     * payPlayManager is obtained here rather than in onCreate, so the IPayPlayUiEvent handlers
     * that use it need onPostCreate to have run.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        payPlayManager = PayPlayManager.getInstance(this)
    }

    override fun onDestroy() {
        navDisposable.clear()
        // The activity can be destroyed before onPostCreate, for example when finish is called
        // from onCreate, and then payPlayManager was never assigned.
        if (::payPlayManager.isInitialized) {
            payPlayManager.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * A SIGN_IN result publishes the account on success and null on failure; a cancelled sign-in
     * leaves the model unchanged. Every result, including SIGN_IN, is then passed to vnnProvider.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == SIGN_IN) {
            val result: GoogleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result.isSuccess) {
                googleSignInAccountViewModel.account.value = result.signInAccount
            } else {
                // Google Sign In failed
                googleSignInAccountViewModel.account.value = null
            }
        }
        vnnProvider.onActivityResult(requestCode, resultCode)
    }

    /**
     * The first visible fragment with child back-stack entries pops one child entry, and the
     * method returns. Until that happens, every fragment passed in the list pops the activity back
     * stack once. For example, a single visible fragment with no child entries causes one
     * popBackStack call before the root check.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager

        for (fragment in fm.fragments) {
            if (fragment.isVisible) {
                val childFm = fragment.childFragmentManager
                if (childFm.backStackEntryCount > 0) {
                    childFm.popBackStack()
                    return
                } else {
                    fm.popBackStack()
                }
            } else {
                fm.popBackStack()
            }
        }

        // popBackStack is asynchronous, so this check sees the fragments as they were before the
        // pops above take effect. A visible root gets the default back action; otherwise the root
        // for the current mode is put back.
        val rootFragment = fm.findFragmentByTag("root")
        if (rootFragment != null && rootFragment.isVisible) {
            super.onBackPressed()
        } else {
            val app = application as VelviTorApplication
            val transaction = fm.beginTransaction()
            if(app.mode == Mode.INIT) {
                transaction.replace(R.id.content, ChooseFragment(), "root")
            } else {
                transaction.replace(R.id.content, HomeFragment(), "root")
            }
            transaction.commit()
        }
    }

    /**
     * Starts TermsActivity with CLEAR_TOP and NEW_TASK and then finishes this activity, so the
     * terms screen takes its place.
     */
    private fun launchTermsActivity() {
        val intent = Intent(this, TermsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * The value is false when never stored, so a first launch goes to the terms screen.
     */
    private fun getTermsAccepted(): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        return sp.getBoolean(PREFS_KEY_TERMS_ACCEPTED, false)
    }

    /**
     * The sign-in manager and account model are set in onCreate and payPlayManager in
     * onPostCreate; onDestroy checks payPlayManager before using it.
     */
    private lateinit var googleSignInManager: GoogleSignInManager
    private lateinit var payPlayManager: PayPlayManager
    private lateinit var googleSignInAccountViewModel: GoogleSignInAccountViewModel

    companion object {
        /**
         * getTermsAccepted reads this key, so whatever records acceptance must write the same key.
         */
        const val PREFS_KEY_TERMS_ACCEPTED = "velvitor_terms_accepted"
    }

    // Ignores the system font size so the layouts keep their fixed text size
    private fun adjustFontScale(context: Context, configuration: Configuration) {
        // Runs only when the scale is not 1. It sets scaledDensity equal to density so that sp
        // matches dp: with fontScale 1.3 and density 2.0, scaledDensity becomes 2.0 instead of
        // 2.6.
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f
            val metrics = context.resources.displayMetrics
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            metrics.scaledDensity = configuration.fontScale * metrics.density
            context.resources.updateConfiguration(configuration, metrics)
        }
    }

    /**
     * Overrides the font scale to 1 before this activity's resources are created, so the system
     * font size does not change text size here.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        val overrideConfiguration = Configuration()
        overrideConfiguration.fontScale = 1f
        applyOverrideConfiguration(overrideConfiguration)
    }
}
