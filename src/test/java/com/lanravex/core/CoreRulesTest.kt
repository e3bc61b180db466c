/*
 * Checks core coin rules against the coin from LanravexMain.get() and an address made for it from
 * a new key: CoinURI parsing and building, Value parsing and printing, address and private-key
 * recognition, receive-address rotation, and spending limits. The wallet tests connect an account,
 * credit it through CoinNetwork.get().deliver, then read the balance and transactions back from
 * the account.
 */
package com.lanravex.core

import com.lanravex.core.coins.LanravexMain
import com.lanravex.core.coins.Value
import com.lanravex.core.exceptions.AddressMalformedException
import com.lanravex.core.uri.CoinURI
import com.lanravex.core.uri.CoinURIParseException
import com.lanravex.core.util.GenericUtils
import com.lanravex.core.wallet.SerializedKey
import com.lanravex.core.wallet.Wallet

import lanravex.network.CoinNetwork

import org.bitcoinj.core.Address
import org.bitcoinj.core.Coin
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.InsufficientMoneyException
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoreRulesTest {
    private val coin = LanravexMain.get()
    private val address = coin.newAddress(ECKey()).toString()

    /**
     * Passes only if the constructor throws CoinURIParseException. Any other exception escapes and
     * fails the test.
     */
    private fun assertRefused(uri: String) {
        try {
            CoinURI(uri)
            fail("accepted $uri")
        } catch (expected: CoinURIParseException) {
        }
    }

    @Test
    fun uriGivesAddressAmountAndTheFirstNonEmptyLabel() {
        // The empty first label is skipped, the percent-encoded second one is decoded and taken,
        // and the third is ignored. Amount 1.5 becomes 150000000 base units, so one coin is 10^8
        // units.
        val uri = CoinURI("lanravex:$address?amount=1.5&label=&label=%D0%9F%D0%B5%D1%80%D0%B5%D0%B2%D0%BE%D0%B4&label=x")
        assertEquals(coin, uri.typeRequired)
        assertEquals(address, uri.address.toString())
        assertEquals(150000000L, uri.amount.value)
        assertEquals("Перевод", uri.label)

        // Without a '?', the "&label=" part is still cut off the address, and a missing amount
        // parameter gives null.
        val bare = CoinURI("lanravex:$address&label=Перевод")
        assertEquals(address, bare.address.toString())
        assertNull(bare.amount)
    }

    @Test
    fun uriWithWrongSchemeAddressOrAmountIsRefused() {
        // Refused in turn: no scheme, another scheme, an address with an extra character, a
        // negative amount, a ninth decimal place and a non-numeric amount.
        assertRefused(address)
        assertRefused("bitcoin:$address?amount=1")
        assertRefused("lanravex:${address}x?amount=1")
        assertRefused("lanravex:$address?amount=-1")
        assertRefused("lanravex:$address?amount=0.000000001")
        assertRefused("lanravex:$address?amount=abc")
    }

    @Test
    fun convertedUriParsesBack() {
        val amount = Value.valueOf(coin, 250000000L)
        // The label holds spaces and '&', so it must be encoded when built to survive the round
        // trip. Null amount and label give just scheme and address.
        val text = CoinURI.convertToCoinURI(coin.newAddress(address), amount, "За обед & чай", null)
        val uri = CoinURI(text)
        assertEquals(amount, uri.amount)
        assertEquals("За обед & чай", uri.label)
        assertEquals("lanravex:$address", CoinURI.convertToCoinURI(uri.address, null, null, null))
    }

    @Test
    fun valueParsesAndPrintsWholeCoins() {
        // Trailing zeros are dropped ("1.50" prints "1.5"), and one unit prints with eight
        // decimals. 2 − 1.5 gives 50000000 units. A ninth decimal throws ArithmeticException
        // instead of rounding.
        assertEquals("0", Value.valueOf(coin, 0).toPlainString())
        assertEquals("1.5", Value.parse(coin, "1.50").toPlainString())
        assertEquals("0.00000001", Value.valueOf(coin, 1).toPlainString())
        assertEquals(Value.valueOf(coin, 50000000), Value.parse(coin, "2").subtract(Value.parse(coin, "1.5")))
        try {
            Value.parse(coin, "0.000000001")
            fail()
        } catch (expected: ArithmeticException) {
        }
    }

    @Test
    fun onlyLanravexAddressesAreValid() {
        assertTrue(address.startsWith("M"))
        assertEquals(listOf(coin), GenericUtils.getPossibleTypes(address))
        val bitcoin = Address(MainNetParams.get(), ECKey().pubKeyHash).toString()
        // The last character is always changed: 'a' becomes 'b', anything else becomes 'a'. This
        // breaks the address while keeping its length.
        val corrupted = address.dropLast(1) + (if (address.last() == 'a') 'b' else 'a')
        for (text in listOf("", "Иван", bitcoin, corrupted)) {
            try {
                GenericUtils.getPossibleTypes(text)
                fail("accepted $text")
            } catch (expected: AddressMalformedException) {
            }
        }
    }

    @Test
    fun privateKeyIsToldFromAddress() {
        val key = ECKey()
        // Only a WIF encoded with this coin's network parameters counts. A mainnet WIF and a plain
        // address do not.
        assertTrue(SerializedKey.isSerializedKey(key.getPrivateKeyAsWiF(coin.networkParameters)))
        assertFalse(SerializedKey.isSerializedKey(key.getPrivateKeyAsWiF(MainNetParams.get())))
        assertFalse(SerializedKey.isSerializedKey(address))
    }

    @Test
    fun usedReceiveAddressIsReplacedButStaysMine() {
        val account = Wallet.create(coin).allAccounts[0]
        val first = account.receiveAddress
        // Marking an address the account does not own leaves the receive address unchanged.
        // Marking the current one rotates it, yet the old address still counts as mine.
        account.markAddressAsUsed(coin.newAddress(address))
        assertEquals(first, account.receiveAddress)
        account.markAddressAsUsed(first)
        assertNotEquals(first, account.receiveAddress)
        assertTrue(account.isAddressMine(first))
        assertFalse(account.isAddressMine(coin.newAddress(address)))

        account.connect()
        // Coins sent to the rotated-out address after connect() still count in the balance.
        CoinNetwork.get().deliver(first as Address, Coin.valueOf(300))
        assertEquals(300L, account.balance.value)
    }

    @Test
    fun spendingMoreThanTheBalanceIsRefused() {
        val account = Wallet.create(coin).allAccounts[0]
        account.connect()
        CoinNetwork.get().deliver(account.receiveAddress as Address, Coin.valueOf(1000))
        try {
            account.createSendTransaction(coin.newAddress(address), Value.valueOf(coin, 1001))
            fail()
        } catch (expected: InsufficientMoneyException) {
        }
        // From 1000 units, asking for 1001 throws, and sending 400 leaves exactly 600. So no fee
        // is taken here, and the first transaction listed shows −400.
        account.broadcastTx(account.createSendTransaction(coin.newAddress(address), Value.valueOf(coin, 400)))
        assertEquals(600L, account.balance.value)
        assertEquals(-400L, account.getValueChange(account.transactions[0]).value)
    }
}
