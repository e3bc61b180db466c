/*
 * Holds the wallet's random seed, the master key derived from it and the accounts built on that
 * key. Accounts are created through create or deserialize, and each one gets the next account
 * index. Accounts report their changes through accountChanged, which runs the one change listener.
 * serialize and deserialize move the seed and the accounts' data to and from JSON text.
 */
package com.lanravex.core.wallet;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.util.GenericUtils;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A hierarchical deterministic wallet: a master key made from a random seed, and accounts derived
 * from it.
 */
public class Wallet {
    private final byte[] seed;
    private final DeterministicKey masterKey;
    private final List<HDAccount> accounts = new ArrayList<>();
    private Runnable changeListener;

    private Wallet(byte[] seed) {
        this.seed = seed;
        // The master key depends only on the seed, so the same seed always gives the same keys for
        // every account.
        masterKey = HDKeyDerivation.createMasterPrivateKey(seed);
    }

    /** A new wallet with one account of the coin type. */
    public static Wallet create(CoinType type) {
        // A 32-byte seed from SecureRandom.
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        Wallet wallet = new Wallet(seed);
        wallet.createAccount(type);
        return wallet;
    }

    public DeterministicKey getMasterKey() {
        return masterKey;
    }

    private synchronized HDAccount createAccount(CoinType type) {
        // The account index is the list position, so the first account is 0. Its keys depend on
        // this index.
        HDAccount account = new HDAccount(this, type, accounts.size());
        accounts.add(account);
        return account;
    }

    public synchronized List<WalletAccount> getAllAccounts() {
        // Returns a copy, so callers can loop over it while accounts are added.
        return new ArrayList<WalletAccount>(accounts);
    }

    public synchronized WalletAccount getAccount(String id) {
        for (WalletAccount account : accounts) {
            if (account.getId().equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** Runs after every change of an account, e.g. to save the wallet. */
    public void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    void accountChanged() {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if another thread swaps it.
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }

    public synchronized String serialize() throws JSONException {
        JSONArray list = new JSONArray();
        for (HDAccount account : accounts) {
            list.put(account.toJson());
        }
        // The seed is written as hex, and the accounts are written in list order.
        return new JSONObject().put("seed", Utils.HEX.encode(seed)).put("accounts", list).toString();
    }

    public static Wallet deserialize(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        Wallet wallet = new Wallet(Utils.HEX.decode(json.getString("seed")));
        JSONArray list = json.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            CoinType type = GenericUtils.getCoinTypeByScheme(list.getJSONObject(i).getString("scheme"));
            // Accounts are created again in saved order, so each one gets back its old index and
            // so its old keys, before its own keys and transactions are loaded.
            wallet.createAccount(type).loadJson(list.getJSONObject(i));
        }
        return wallet;
    }
}
