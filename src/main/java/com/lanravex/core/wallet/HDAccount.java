/*
 * Keeps a deterministic account: its keys, the transactions seen for them, the time each one
 * arrived and the listeners. Keys are only ever appended, by issueKey, and the newest key is the
 * receive address. Transactions come in from the network through receive, or from broadcastTx and
 * loadJson. Balances and spending are worked out from them on demand. Each change ends in changed,
 * which tells the wallet and then the account's listeners, outside the account's lock.
 */
package com.lanravex.core.wallet;

import com.lanravex.core.coins.CoinAddress;
import com.lanravex.core.coins.CoinType;
import com.lanravex.core.coins.Value;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.VerificationException;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lanravex.network.CoinNetwork;

/**
 * An account on the BIP32 path m/index'/0/n of the wallet's master key: address n is given out
 * once address n-1 is marked as used.
 */
public class HDAccount implements WalletAccount<Transaction, CoinAddress> {
    private final Wallet wallet;
    private final CoinType type;
    private final DeterministicKey accountKey;
    private final DeterministicKey chainKey;
    private final List<DeterministicKey> keys = new ArrayList<>();
    /**
     * Maps each issued key's address text to its key, and is used to tell whether an output pays
     * this account.
     */
    private final Map<String, DeterministicKey> keysByAddress = new LinkedHashMap<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    /**
     * Holds, per transaction hash, the time in milliseconds when this account first stored the
     * transaction.
     */
    private final Map<String, Long> times = new LinkedHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * One listener instance is used for every watch, so disconnect can remove all of them with a
     * single unwatch.
     */
    private final CoinNetwork.Listener networkListener = this::receive;
    private boolean connected;

    HDAccount(Wallet wallet, CoinType type, int index) {
        this.wallet = wallet;
        this.type = type;
        // The account key is the hardened child at the account's index, and receive keys hang
        // under its non-hardened child 0. The first key is issued here, so the key list is never
        // empty.
        accountKey = HDKeyDerivation.deriveChildKey(wallet.getMasterKey(), new ChildNumber(index, true));
        chainKey = HDKeyDerivation.deriveChildKey(accountKey, ChildNumber.ZERO);
        issueKey();
    }

    private DeterministicKey issueKey() {
        // The child index is the current key count, so keys are numbered 0, 1, 2 and so on in the
        // order they are issued.
        DeterministicKey key = HDKeyDerivation.deriveChildKey(chainKey, keys.size());
        keys.add(key);
        keysByAddress.put(type.newAddress(key).toString(), key);
        return key;
    }

    @Override
    public String getId() {
        // The id is the hex SHA-256 of the account's public key. It depends only on the seed and
        // the index, so it stays the same across saves, and Wallet.getAccount looks accounts up by
        // it.
        return Utils.HEX.encode(Sha256Hash.hash(accountKey.getPubKey()));
    }

    @Override
    public String getDescriptionOrCoinName() {
        return type.getName();
    }

    @Override
    public CoinType getCoinType() {
        return type;
    }

    @Override
    public Wallet getWallet() {
        return wallet;
    }

    @Override
    public synchronized Value getBalance() {
        long sum = 0;
        for (TransactionOutput output : getUnspentOutputs()) {
            sum += output.getValue().value;
        }
        return Value.valueOf(type, sum);
    }

    private List<TransactionOutput> getUnspentOutputs() {
        // Any outpoint that an input of a known transaction spends is counted as spent, whether or
        // not that input is ours.
        Set<String> spent = new HashSet<>();
        for (Transaction tx : transactions.values()) {
            for (TransactionInput input : tx.getInputs()) {
                spent.add(input.getOutpoint().toString());
            }
        }
        List<TransactionOutput> result = new ArrayList<>();
        for (Transaction tx : transactions.values()) {
            for (TransactionOutput output : tx.getOutputs()) {
                // An output counts only if it pays one of our addresses as pay-to-key-hash and no
                // known transaction spends it. Outputs come in insertion order, so the oldest
                // transactions come first.
                if (keyFor(output) != null && !spent.contains(output.getOutPointFor().toString())) {
                    result.add(output);
                }
            }
        }
        return result;
    }

    private DeterministicKey keyFor(TransactionOutput output) {
        // An output that is not pay-to-key-hash gives null, and its text "null" matches no key, so
        // the method returns null.
        return keysByAddress.get(String.valueOf(output.getAddressFromP2PKHScript(type.getNetworkParameters())));
    }

    @Override
    public synchronized CoinAddress getReceiveAddress() {
        return type.newAddress(keys.get(keys.size() - 1));
    }

    @Override
    public void markAddressAsUsed(AbstractAddress address) {
        synchronized (this) {
            // Only the current receive address moves the chain forward. Marking an older address,
            // or a foreign one, changes nothing.
            if (!address.toString().equals(getReceiveAddress().toString())) {
                return;
            }
            DeterministicKey key = issueKey();
            if (connected) {
                // A key issued while connected is watched at once. Otherwise connect picks it up
                // later from the key list.
                CoinNetwork.get().watch(networkListener, type.newAddress(key));
            }
        }
        // Like receive, this notifies after leaving the lock, so a listener that saves the wallet
        // does not run while this account's monitor is held.
        changed();
    }

    @Override
    public synchronized boolean isAddressMine(AbstractAddress address) {
        return address.getType().equals(type) && keysByAddress.containsKey(address.toString());
    }

    @Override
    public synchronized List<Transaction> getTransactions() {
        List<Transaction> result = new ArrayList<>(transactions.values());
        Collections.reverse(result);
        return result;
    }

    @Override
    public synchronized Value getValueChange(Transaction tx) {
        long sum = 0;
        for (TransactionOutput output : tx.getOutputs()) {
            // Example: a transaction spends our 7-unit output, pays 5 to someone else and returns
            // 2 as change. That gives +2 for the change and −7 for the spent output, so the result
            // is −5. Inputs whose source transaction is unknown add nothing.
            if (keyFor(output) != null) {
                sum += output.getValue().value;
            }
        }
        for (TransactionInput input : tx.getInputs()) {
            Transaction from = transactions.get(input.getOutpoint().getHash().toString());
            if (from != null) {
                TransactionOutput output = from.getOutput(input.getOutpoint().getIndex());
                if (keyFor(output) != null) {
                    sum -= output.getValue().value;
                }
            }
        }
        return Value.valueOf(type, sum);
    }

    @Override
    public synchronized long getTime(Transaction tx) {
        Long time = times.get(tx.getHashAsString());
        return time == null ? 0 : time;
    }

    @Override
    public String getPublicKeySerialized() {
        return accountKey.serializePubB58(type.getNetworkParameters());
    }

    @Override
    public synchronized Transaction createSendTransaction(AbstractAddress to, Value amount) throws InsufficientMoneyException {
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        Transaction tx = new Transaction(type.getNetworkParameters());
        // The payment is the first output, and a change output, if any, comes after it.
        tx.addOutput(Coin.valueOf(amount.value), (CoinAddress) to);
        long gathered = 0;
        List<TransactionOutput> inputs = new ArrayList<>();
        for (TransactionOutput output : getUnspentOutputs()) {
            // Unspent outputs are taken oldest first until their total reaches the amount. For
            // example, with 3 and 4 units available and 5 to send, both are taken, and 7 is
            // gathered.
            if (gathered >= amount.value) {
                break;
            }
            inputs.add(output);
            gathered += output.getValue().value;
        }
        if (gathered < amount.value) {
            throw new InsufficientMoneyException(Coin.valueOf(amount.value - gathered));
        }
        if (gathered > amount.value) {
            // The surplus goes back to the address of the first selected input's key. In the
            // example, 2 units return there. The change output is added before any input is
            // signed.
            tx.addOutput(Coin.valueOf(gathered - amount.value), type.newAddress(keyFor(inputs.get(0))));
        }
        for (TransactionOutput output : inputs) {
            tx.addSignedInput(output.getOutPointFor(), output.getScriptPubKey(), keyFor(output));
        }
        return tx;
    }

    @Override
    public void broadcastTx(Transaction tx) throws VerificationException {
        CoinNetwork.get().broadcast(tx);
        // The sent transaction is stored right away, so the balance and the history show it before
        // the network reports it back.
        receive(tx);
    }

    /** Adds a transaction the network reports for one of the account's addresses. */
    private void receive(Transaction tx) {
        synchronized (this) {
            // A transaction is identified by its hash, so a second report of the same one neither
            // replaces it nor resets its time.
            if (transactions.containsKey(tx.getHashAsString())) {
                return;
            }
            transactions.put(tx.getHashAsString(), tx);
            times.put(tx.getHashAsString(), System.currentTimeMillis());
        }
        changed();
    }

    @Override
    public void connect() {
        List<DeterministicKey> watched;
        synchronized (this) {
            connected = true;
            // The keys are copied under the lock, and the watch calls are made outside it.
            watched = new ArrayList<>(keys);
        }
        for (DeterministicKey key : watched) {
            CoinNetwork.get().watch(networkListener, type.newAddress(key));
        }
    }

    @Override
    public synchronized void disconnect() {
        connected = false;
        CoinNetwork.get().unwatch(networkListener);
    }

    @Override
    public void reset() {
        // The order matters: watching stops first, so nothing arrives while the data is cleared.
        // Listeners then see the empty account, and reconnecting watches every issued key again,
        // so the network can report their transactions anew.
        disconnect();
        synchronized (this) {
            transactions.clear();
            times.clear();
        }
        changed();
        connect();
    }

    @Override
    public void addEventListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void changed() {
        wallet.accountChanged();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray txs = new JSONArray();
        for (Transaction tx : transactions.values()) {
            txs.put(new JSONObject().put("tx", Utils.HEX.encode(tx.bitcoinSerialize()))
                    .put("time", times.get(tx.getHashAsString())));
        }
        // Only the number of issued keys is saved, not the keys themselves. They can be derived
        // again from the wallet's master key and the account index.
        return new JSONObject().put("scheme", type.getUriScheme())
                .put("issued", keys.size()).put("transactions", txs);
    }

    synchronized void loadJson(JSONObject json) throws JSONException {
        // Derives keys until the saved count is reached. The constructor has already issued one
        // key, so a count of 1 adds nothing.
        while (keys.size() < json.getInt("issued")) {
            issueKey();
        }
        JSONArray txs = json.getJSONArray("transactions");
        for (int i = 0; i < txs.length(); i++) {
            Transaction tx = new Transaction(type.getNetworkParameters(), Utils.HEX.decode(txs.getJSONObject(i).getString("tx")));
            // A loaded transaction keeps its saved time. Loading does not call changed, so no
            // listener runs for it.
            transactions.put(tx.getHashAsString(), tx);
            times.put(tx.getHashAsString(), txs.getJSONObject(i).getLong("time"));
        }
    }
}
