/*
 * Keeps the app's one wallet in memory, loads it at start from a file in the app's private files
 * directory and writes it back after each change. onCreate reads that file and passes the wallet
 * to setWallet. setWallet registers saveWallet as the wallet's change listener, saves once and
 * picks a last-used account when the stored one is gone. saveWallet writes the serialized wallet
 * to a side file and renames it over the real one. While there is no wallet, the account lookups
 * return null or empty lists.
 */
package com.lanravex.wallet;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanravex.core.coins.CoinType;
import com.lanravex.core.wallet.Wallet;
import com.lanravex.core.wallet.WalletAccount;
import com.lanravex.wallet.service.CoinService;
import com.lanravex.wallet.service.CoinServiceImpl;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the wallet, kept in the app's files and saved after every change, and its configuration.
 */
public class WalletApplication extends Application {
    private static final String TAG = "WalletApplication";

    private Configuration configuration;
    private Wallet wallet;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the wallet is loaded, because setWallet reads and writes the last account
        // id through it.
        configuration = new Configuration(PreferenceManager.getDefaultSharedPreferences(this));
        File file = getWalletFile();
        // With no file the wallet stays null until something calls setWallet.
        if (file.exists()) {
            try {
                // A file that cannot be read or parsed is only logged, and the wallet stays null;
                // the file is not written again until setWallet is given a wallet.
                setWallet(Wallet.deserialize(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException | RuntimeException e) {
                Log.e(TAG, "Cannot read the wallet file", e);
            }
        }
    }

    private File getWalletFile() {
        return new File(getFilesDir(), Constants.WALLET_FILENAME);
    }

    public Wallet getWallet() {
        return wallet;
    }

    /**
     * Makes the wallet the app's one, saves it now and after each of its changes. Until an account
     * is chosen, the first one counts as the last used.
     */
    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
        // Each later change of the wallet reaches the disk through this listener.
        wallet.setChangeListener(this::saveWallet);
        // Saved at once, so a newly created wallet is on disk before its first change; on load
        // this rewrites the file just read.
        saveWallet();
        // Example: the stored id names no account, or no id was stored, so the first account's id
        // is stored instead; an empty wallet stores nothing.
        if (getAccount(configuration.getLastAccountId()) == null && !getAllAccounts().isEmpty()) {
            configuration.touchLastAccountId(getAllAccounts().get(0).getId());
        }
    }

    /**
     * Synchronized, so two saves called from different threads never write the temp file at the
     * same time.
     */
    public synchronized void saveWallet() {
        File file = getWalletFile();
        // Writing to a ".tmp" sibling first leaves the old wallet file whole if serializing or
        // writing fails midway.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(wallet.serialize().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot save the wallet", e);
            // The temp file may be partly written here, but the wallet file is untouched.
            return;
        }
        // If the rename fails, the old wallet file stays and the new content is only in the temp
        // file.
        if (!tmp.renameTo(file)) {
            Log.e(TAG, "Cannot replace the wallet file");
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public WalletAccount<?, ?> getAccount(String accountId) {
        // Null when there is no wallet yet or no id is given.
        return wallet == null || accountId == null ? null : wallet.getAccount(accountId);
    }

    public List<WalletAccount<?, ?>> getAccounts(CoinType type) {
        return getAccounts(Collections.singletonList(type));
    }

    public List<WalletAccount<?, ?>> getAccounts(List<CoinType> types) {
        List<WalletAccount<?, ?>> result = new ArrayList<>();
        for (WalletAccount<?, ?> account : getAllAccounts()) {
            // Keeps the order of getAllAccounts; a coin listed twice in types still adds each
            // account once.
            if (types.contains(account.getCoinType())) {
                result.add(account);
            }
        }
        return result;
    }

    public List<WalletAccount<?, ?>> getAllAccounts() {
        // A new list on each call, so callers can change it without touching the wallet.
        List<WalletAccount<?, ?>> result = new ArrayList<>();
        if (wallet != null) {
            for (WalletAccount account : wallet.getAllAccounts()) {
                result.add(account);
            }
        }
        return result;
    }

    public boolean isAccountExists(String accountId) {
        return getAccount(accountId) != null;
    }

    public void startBlockchainService(CoinService.ServiceMode mode) {
        Intent intent = new Intent(this, CoinServiceImpl.class);
        // NORMAL, the only other mode, connects all accounts.
        intent.setAction(mode == CoinService.ServiceMode.CANCEL_COINS_RECEIVED
                ? CoinService.ACTION_CANCEL_COINS_RECEIVED : CoinService.ACTION_CONNECT_ALL_COIN);
        startService(intent);
    }

    public void touchLastResume() {
        configuration.touchLastResume();
    }

    public void touchLastStop() {
        configuration.touchLastStop();
    }
}
