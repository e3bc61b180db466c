/*
 * Drives the app's screens through AppHost, which launches activities, runs the services the app
 * starts and idles the main looper. The tests cover the terms screen and its stored flag, the mode
 * chooser, the bottom navigation tabs, the colour of the home icon for each VNN state, and wallet
 * registration, including a repeated attempt that is refused. Most tests first store the
 * terms-accepted flag so that launch goes straight to ApplicationActivity. After a click, pump or
 * pumpUntil has to run so that started activities and fragment transactions take effect before the
 * assertions.
 */
package com.velvitor

import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.example.security.service.PKIService
import com.example.security.service.receiver.GetRootCertReceiver
import com.lanravex.wallet.ui.IntroActivity
import com.velvitor.fragment.ChooseFragment
import com.velvitor.fragment.HomeFragment
import com.velvitor.fragment.info.BrowserFragment
import com.velvitor.fragment.messenger.MessengerInfoFragment
import com.velvitor.navigation.MFNavigationView
import com.velvitor.navigation.MenuItem
import com.velvitor.navigation.NavigationState
import com.velvitor.vnn.client.VnnClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    private val host = AppHost()

    /**
     * The cast requires the top activity to be a FragmentActivity; the result is the fragment
     * currently placed in R.id.content.
     */
    private fun root(): Any? = (host.activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.content)

    /**
     * Menu items are looked up under the bottom navigator of the current top activity, so after
     * any switch of activity they refer to the new screen.
     */
    private fun item(id: Int): MenuItem = host.activity!!.findViewById<MFNavigationView>(R.id.bottom_navigator).findViewById(id)

    private fun acceptTerms() {
        // commit() writes synchronously, so the launch that follows already reads the flag.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(ApplicationActivity.PREFS_KEY_TERMS_ACCEPTED, true).commit()
    }

    @Test
    fun firstLaunchThroughTheTermsOpensTheChooserAndMessengerInfo() {
        assertTrue(host.launch() is TermsActivity)
        val next = host.activity!!.findViewById<Button>(R.id.termsNextButton)
        // The Next button stays disabled until the agree box is ticked, and the click is what
        // enables it.
        assertFalse(next.isEnabled)
        host.activity!!.findViewById<CheckBox>(R.id.agreeCheckBox).performClick()
        assertTrue(next.isEnabled)
        next.performClick()
        // pumpUntil is needed because the terms screen finishes itself and starts
        // ApplicationActivity, and that only happens during AppHost's step.
        host.pumpUntil { host.activity is ApplicationActivity }

        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(ApplicationActivity.PREFS_KEY_TERMS_ACCEPTED, false))
        assertTrue(root() is ChooseFragment)
        // Until a mode is chosen, the wallet and payment tabs stay inactive.
        assertFalse(item(R.id.menu_item_wallet).active)
        assertFalse(item(R.id.menu_item_payment).active)
        // The label of the messenger tab is checked as the exact text the app shows.
        assertEquals("Поддержка", item(R.id.menu_item_messenger).itemText.text.toString())

        // the first activity, finished for the terms screen, must not take the info request
        item(R.id.menu_item_messenger).performClick()
        host.pump()
        host.activity!!.findViewById<Button>(R.id.messenger_info).performClick()
        host.pump()
        assertTrue(root() is MessengerInfoFragment)
    }

    @Test
    fun cancelStoresNothingAndAcceptedTermsAreSkipped() {
        host.launch()
        host.activity!!.findViewById<Button>(R.id.termsCancelButton).performClick()
        host.pump()
        // Cancel must leave the key out altogether, not store false, so contains() is checked
        // instead of the value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(ApplicationActivity.PREFS_KEY_TERMS_ACCEPTED))

        acceptTerms()
        // Once the flag is set, launch skips the terms screen entirely.
        assertTrue(host.launch() is ApplicationActivity)
    }

    @Test
    fun choosingSimpleShowsHomeEnablesPaymentAndIsKept() {
        acceptTerms()
        host.launch()
        host.activity!!.findViewById<Button>(R.id.choose_simple).performClick()
        host.pump()
        assertTrue(root() is HomeFragment)
        assertEquals(Mode.SIMPLE, (host.app as VelviTorApplication).mode)
        assertTrue(item(R.id.menu_item_payment).active)
        assertEquals("Выключен", host.activity!!.findViewById<TextView>(R.id.home_work_mode).text.toString())
        // The mode's name is stored in the preferences, which is how the choice is kept for later
        // launches.
        assertEquals(Mode.SIMPLE.name, PreferenceManager.getDefaultSharedPreferences(host.app).getString(VelviTorApplication.APPLICATION_MODE, null))
    }

    @Test
    fun tabsOpenTheirScreensAndBackReturnsToTheRoot() {
        acceptTerms()
        host.launch()
        item(R.id.menu_item_info).performClick()
        host.pump()
        // The info tab shows a BrowserFragment whose text view already has content.
        assertTrue(root() is BrowserFragment)
        assertTrue(host.activity!!.findViewById<TextView>(R.id.text_content).text.isNotEmpty())

        host.activity!!.onBackPressed()
        host.pump()
        // Back goes from the info screen to the chooser, because no mode has been chosen yet.
        assertTrue(root() is ChooseFragment)

        item(R.id.menu_item_messenger).performClick()
        host.pump()
        host.activity!!.findViewById<Button>(R.id.messenger_info).performClick()
        host.pump()
        assertTrue(root() is MessengerInfoFragment)
        // The button on the messenger info screen leads on to the home screen.
        host.activity!!.findViewById<Button>(R.id.text_button).performClick()
        host.pump()
        assertTrue(root() is HomeFragment)
    }

    @Test
    fun homeIconFollowsTheVnnState() {
        acceptTerms()
        host.launch()
        val icon = item(R.id.menu_item_home).itemIcon
        // The mode is set before the state, and each icon is checked right after setting values
        // with no pump, so the icon has to update at once on every change.
        VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_APP
        VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_ON
        // The expected colours are yellow for app mode while on, green for all mode while on, red
        // on error and blue when off.
        assertEquals(R.drawable.ic_mf_yellow, shadowOf(icon.drawable).createdFromResId)
        VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_ALL
        VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_ON
        assertEquals(R.drawable.ic_mf_green, shadowOf(icon.drawable).createdFromResId)
        VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_ERROR
        assertEquals(R.drawable.ic_mf_red, shadowOf(icon.drawable).createdFromResId)
        VnnClient.vnnState.value = VnnClient.Companion.VNNState.VNN_OFF
        assertEquals(R.drawable.ic_mf_blue, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun navigationBarOfAClosedScreenNoLongerFollowsTheState() {
        acceptTerms()
        host.launch()
        val closed = host.activity!!.findViewById<MFNavigationView>(R.id.bottom_navigator)
        // The test keeps the navigation view of this activity, then finishes the activity and lets
        // AppHost destroy it.
        host.activity!!.finish()
        host.pump()
        NavigationState.putState(NavigationState.State.WALLET)
        host.pump()
        // After the activity is closed, a change to the navigation state must no longer move that
        // view's active item to the wallet tab.
        assertNotEquals(closed.findViewById<MenuItem>(R.id.menu_item_wallet), closed.activeItem)
    }

    @Test
    fun walletChoiceCreatesTheWalletRegistersTheNodeAndShowsARefusal() {
        acceptTerms()
        host.launch()
        host.activity!!.findViewById<Button>(R.id.choose_wallet).performClick()
        // Choosing wallet opens the wallet intro screen through AppHost's activity stack.
        assertTrue(host.pumpUntil { host.activity is IntroActivity })
        host.activity!!.findViewById<View>(R.id.wallet_intro_create).performClick()
        // Creating the wallet can take a while, so the wait is 20 s until ApplicationActivity
        // shows the home screen.
        assertTrue(host.pumpUntil(20000) { host.activity is ApplicationActivity && root() is HomeFragment })
        assertEquals(Mode.WALLET, (host.app as VelviTorApplication).mode)
        // The root certificate is requested through PKIService after registration, and
        // registeredRoot is set only on success.
        PKIService.getRootCert(host.app, object : GetRootCertReceiver.Callback {
            override fun onSuccess(rootCert: X509Certificate) { registeredRoot = rootCert }
            override fun onError(error: String) {}
        })
        assertTrue(host.pumpUntil { registeredRoot != null })

        // the same account again is refused by the server, and the refusal is shown
        (host.app as VelviTorApplication).mode = Mode.INIT
        (host.activity as FragmentActivity).supportFragmentManager.beginTransaction().replace(R.id.content, ChooseFragment(), "root").commitNow()
        host.activity!!.findViewById<Button>(R.id.choose_wallet).performClick()
        assertTrue(host.pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // The dialog has to show the refusal message exactly as the app words it.
        assertEquals("Аккаунт уже зарегистрирован.", message.text.toString())
        // After the refusal the mode must stay INIT, with no switch to wallet mode.
        assertEquals(Mode.INIT, (host.app as VelviTorApplication).mode)
    }

    /**
     * Set only by the success callback in the wallet test, so it stays null until a root
     * certificate arrives.
     */
    private var registeredRoot: X509Certificate? = null
}
