/*
 * STAND-IN: the LanraVex coin network (its peers and servers), which cannot be had here.
 * A plain in-process ledger: it accepts broadcast transactions whose inputs spend its unspent
 * outputs with valid signatures and no more than they hold, delivers new coins to an address
 * (deliver), and reports every accepted transaction to the listeners watching one of its
 * addresses, replaying the earlier ones when an address is first watched. No blocks, no fees.
 */
package lanravex.network;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.VerificationException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the ledger in maps guarded by the instance's monitor: transactions by hash in arrival
 * order, outputs and the set of unspent ones keyed by outpoint string, and the addresses each
 * listener watches. Both broadcast and deliver end in accept, which records the new outputs as
 * unspent and picks the listeners whose addresses the transaction touches, and watch replays
 * matching history the same way. Callbacks run after the lock is released, each on its own
 * serialized copy, so listeners cannot alter the stored transactions. The random eight-byte input
 * in deliver gives each delivery a distinct hash.
 */
public final class CoinNetwork {
    public interface Listener {
        void onTransaction(Transaction tx);
    }

    private static final CoinNetwork INSTANCE = new CoinNetwork();

    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final Map<String, TransactionOutput> outputs = new HashMap<>();
    private final Set<String> unspent = new HashSet<>();
    private final Map<Listener, Set<String>> watched = new LinkedHashMap<>();

    public static CoinNetwork get() {
        return INSTANCE;
    }

    /** Reports to the listener every transaction that pays or spends the address, earlier ones first. */
    public void watch(Listener listener, Address address) {
        List<Transaction> replay = new ArrayList<>();
        synchronized (this) {
            Set<String> addresses = watched.get(listener);
            if (addresses == null) {
                addresses = new HashSet<>();
                watched.put(listener, addresses);
            }
            if (!addresses.add(address.toString())) {
                return;
            }
            for (Transaction tx : transactions.values()) {
                if (addressesOf(tx).contains(address.toString())) {
                    replay.add(copy(tx));
                }
            }
        }
        for (Transaction tx : replay) {
            listener.onTransaction(tx);
        }
    }

    public synchronized void unwatch(Listener listener) {
        watched.remove(listener);
    }

    public void broadcast(Transaction tx) throws VerificationException {
        Transaction own = copy(tx);
        synchronized (this) {
            if (transactions.containsKey(own.getHashAsString())) {
                return;
            }
            if (own.getInputs().isEmpty() || own.getOutputs().isEmpty()) {
                throw new VerificationException("Transaction has no inputs or no outputs");
            }
            Coin in = Coin.ZERO;
            for (TransactionInput input : own.getInputs()) {
                String key = input.getOutpoint().toString();
                if (!unspent.contains(key)) {
                    throw new VerificationException("Input spends an unknown or spent output: " + key);
                }
                TransactionOutput spent = outputs.get(key);
                input.verify(spent);
                in = in.add(spent.getValue());
            }
            if (own.getOutputSum().isGreaterThan(in)) {
                throw new VerificationException("Outputs exceed inputs");
            }
            for (TransactionInput input : own.getInputs()) {
                unspent.remove(input.getOutpoint().toString());
            }
        }
        accept(own);
    }

    /** New coins for the address, as if mined or paid from outside the app. */
    public Transaction deliver(Address to, Coin amount) {
        NetworkParameters params = to.getParameters();
        Transaction tx = new Transaction(params);
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        tx.addInput(new TransactionInput(params, tx, nonce));
        tx.addOutput(amount, to);
        accept(copy(tx));
        return tx;
    }

    public synchronized List<TransactionOutput> getUnspentOutputs(Address address) {
        List<TransactionOutput> result = new ArrayList<>();
        for (String key : unspent) {
            TransactionOutput output = outputs.get(key);
            if (address.toString().equals(addressOf(output))) {
                result.add(output);
            }
        }
        return result;
    }

    private void accept(Transaction tx) {
        Map<Listener, Transaction> notify = new LinkedHashMap<>();
        synchronized (this) {
            transactions.put(tx.getHashAsString(), tx);
            for (TransactionOutput output : tx.getOutputs()) {
                String key = output.getOutPointFor().toString();
                outputs.put(key, output);
                unspent.add(key);
            }
            Set<String> touched = addressesOf(tx);
            for (Map.Entry<Listener, Set<String>> entry : watched.entrySet()) {
                for (String address : entry.getValue()) {
                    if (touched.contains(address)) {
                        notify.put(entry.getKey(), copy(tx));
                        break;
                    }
                }
            }
        }
        for (Map.Entry<Listener, Transaction> entry : notify.entrySet()) {
            entry.getKey().onTransaction(entry.getValue());
        }
    }

    private Set<String> addressesOf(Transaction tx) {
        Set<String> result = new HashSet<>();
        for (TransactionOutput output : tx.getOutputs()) {
            result.add(addressOf(output));
        }
        for (TransactionInput input : tx.getInputs()) {
            TransactionOutput spent = outputs.get(input.getOutpoint().toString());
            if (spent != null) {
                result.add(addressOf(spent));
            }
        }
        return result;
    }

    private static String addressOf(TransactionOutput output) {
        Address address = output.getAddressFromP2PKHScript(output.getParams());
        if (address == null) {
            address = output.getAddressFromP2SH(output.getParams());
        }
        return String.valueOf(address);
    }

    private static Transaction copy(Transaction tx) {
        return new Transaction(tx.getParams(), tx.bitcoinSerialize());
    }
}
