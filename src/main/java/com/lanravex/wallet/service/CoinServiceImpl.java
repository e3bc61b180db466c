/*
 * A started service that connects wallet accounts to their network and posts a notification when
 * an account's balance goes up. onStartCommand maps each CoinService action to connect or reset,
 * on one account or on all of them. connect records an account's balance once and subscribes
 * onAccountChanged to it. The balances map and the resetting flag are shared by these methods:
 * each change is compared with the recorded balance, and a reset refreshes the record without
 * notifying.
 */
package com.lanravex.wallet.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanravex.core.coins.Value;
import com.lanravex.core.wallet.WalletAccount;
import com.lanravex.wallet.Constants;
import com.lanravex.wallet.WalletApplication;
import com.velvitor.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the wallet's accounts connected to the coin network and tells of received coins.
 */
public class CoinServiceImpl extends Service implements CoinService {
    private static final String CHANNEL_ID = "wallet_coins_received";
    /**
     * One fixed id, so each new receipt replaces the last notification and the cancel action
     * removes it.
     */
    private static final int NOTIFICATION_ID = 7301;

    /** The last balance seen of each connected account. */
    private final Map<String, Value> balances = new HashMap<>();
    /**
     * True while a reset runs, so the balance changes it causes are not reported as received
     * coins.
     */
    private boolean resetting;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started with intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WalletApplication app = (WalletApplication) getApplication();
        String action = intent == null ? null : intent.getAction();
        // The extra is read for every action; an unknown or missing id gives null, and the
        // single-account actions then do nothing.
        WalletAccount<?, ?> account = intent == null ? null : app.getAccount(intent.getStringExtra(Constants.ARG_ACCOUNT_ID));
        if (ACTION_CONNECT_COIN.equals(action) && account != null) {
            connect(account);
        } else if (ACTION_RESET_ACCOUNT.equals(action) && account != null) {
            reset(account);
        } else if (ACTION_RESET_WALLET.equals(action)) {
            for (WalletAccount<?, ?> each : app.getAllAccounts()) {
                reset(each);
            }
        } else if (ACTION_CONNECT_ALL_COIN.equals(action) || ACTION_CANCEL_COINS_RECEIVED.equals(action)) {
            // Both actions connect every account; the cancel action first clears the receipt
            // notification.
            if (ACTION_CANCEL_COINS_RECEIVED.equals(action)) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            }
            for (WalletAccount<?, ?> each : app.getAllAccounts()) {
                connect(each);
            }
        }
        // Not restarted with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    private void connect(final WalletAccount<?, ?> account) {
        // The listener is added only the first time an account is seen, so repeated connects do
        // not stack listeners or report one receipt twice.
        if (!balances.containsKey(account.getId())) {
            balances.put(account.getId(), account.getBalance());
            // The event may arrive on another thread; onAccountChanged is synchronized.
            account.addEventListener(() -> onAccountChanged(account));
        }
        // Called on every request, so an account already known is connected again.
        account.connect();
    }

    /** Fetches the account's transactions again; coins found again are not told of as received. */
    private void reset(WalletAccount<?, ?> account) {
        // Connects first, so the account has a recorded balance and a listener before the reset
        // changes it.
        connect(account);
        resetting = true;
        try {
            account.reset();
        } finally {
            resetting = false;
            // In finally, so the flag is cleared and the post-reset balance recorded even if reset
            // throws; later changes are measured from this value.
            balances.put(account.getId(), account.getBalance());
        }
    }

    private synchronized void onAccountChanged(WalletAccount<?, ?> account) {
        Value balance = account.getBalance();
        // put returns the previous balance, or null when none was recorded.
        Value last = balances.put(account.getId(), balance);
        // Example: recorded 1.0 and new 1.5 gives a notification for 0.5; a balance that drops or
        // stays the same only updates the record.
        if (!resetting && last != null && balance.isGreaterThan(last)) {
            notifyCoinsReceived(balance.subtract(last));
        }
    }

    private void notifyCoinsReceived(Value amount) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O; creating a channel whose id already exists does no harm,
        // so it is done before each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.wallet_coins_received_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.wallet_coins_received, amount.toFriendlyString()))
                .setAutoCancel(true)
                .build());
    }
}
