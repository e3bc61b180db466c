package com.lanravex.core.wallet;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.coins.Value;

import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.VerificationException;

import java.util.List;

/**
 * One coin account (pocket) of a {@link Wallet}: T is its transaction type, A its address type.
 */
public interface WalletAccount<T extends Transaction, A extends AbstractAddress> {
    String getId();

    String getDescriptionOrCoinName();

    CoinType getCoinType();

    Wallet getWallet();

    Value getBalance();

    /** The first address not yet given out; it changes once marked as used. */
    A getReceiveAddress();

    void markAddressAsUsed(AbstractAddress address);

    boolean isAddressMine(AbstractAddress address);

    /** The account's transactions, newest first. */
    List<T> getTransactions();

    /** What the transaction added to (positive) or took from (negative) the account. */
    Value getValueChange(Transaction tx);

    long getTime(Transaction tx);

    String getPublicKeySerialized();

    /** A signed transaction paying amount to the address, with change back to the account. */
    T createSendTransaction(AbstractAddress to, Value amount) throws InsufficientMoneyException;

    void broadcastTx(Transaction tx) throws VerificationException;

    /** Watches the account's addresses on the coin network. */
    void connect();

    void disconnect();

    /** Forgets the known transactions and fetches them again from the network. */
    void reset();

    /** Runs after every change of the account, on the thread that changed it. */
    void addEventListener(Runnable listener);

    void removeEventListener(Runnable listener);
}
