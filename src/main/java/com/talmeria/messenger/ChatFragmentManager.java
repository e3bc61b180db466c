/*
 * Coordinates one open chat screen. It binds two transport services, looks up the peer in the
 * address book and routes messages between the screen and those services. Callers obtain it only
 * through INSTANCE, which runs onPostCreate to choose the chat type, request both bindings and
 * fill the title. When the chat service connects, the manager starts observing the message
 * notifier and may ask for the chat's records. send picks the support or per-user path from
 * chatWith. update saves each matching incoming message to the contact record in the background,
 * then passes it to the fragment on the UI thread. onDestroy drops the observer, the support
 * subscription and both bindings.
 */
package com.talmeria.messenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.example.security.service.PKIService;
import com.example.security.service.receiver.PublicKeyReceiver;
import com.talmeria.messenger.room.async.BackgroundTask;
import com.talmeria.messenger.room.async.RecordReadTask;
import com.talmeria.messenger.room.database.DatabaseHolder;
import com.talmeria.messenger.room.entity.AddressBookRecord;
import com.talmeria.messenger.room.interfaces.ICompleteListener;
import com.talmeria.messenger.service.MfcChatTransportService;
import com.talmeria.messenger.service.SupportTransportService;

import java.util.Observable;
import java.util.Observer;

import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

public class ChatFragmentManager implements Observer {

    /**
     * Set once in onPostCreate: SUPPORT only when chatWith is exactly "support", otherwise USER.
     */
    private ChatType chatType;
    /**
     * Package-private so ExceptionToastRunnable can show toasts on it; also used here for binding,
     * toasts and posting work to the UI thread.
     */
    Activity activity;
    /**
     * Receives the title and incoming messages; messageReceived is always posted through
     * runOnUiThread.
     */
    private IChatFragment chatFragment;
    /**
     * Null until the chat service connects and again after it disconnects; the user path of send
     * checks for null before calling it.
     */
    private IMessengerFirebaseTransportService firebaseRequestService;
    /**
     * Null until the support service connects and again after it disconnects; the support path of
     * send refuses to send while it is null.
     */
    private ISupportFirebaseTransportService supportFirebaseRequestService;
    private String chatKey;
    private String userId;
    private String chatWith;
    /**
     * "support" for the support chat; for a user chat it is filled from the contact's chat uid
     * once the asynchronous lookup finishes, and stays null if no contact is found. update uses it
     * to filter notifications.
     */
    private String currentChatUid;
    private String userNick;
    /**
     * "SUP" for support, up to two initials for a user chat, null until set; getUserIconText
     * upper-cases it.
     */
    private String userIconText;
    private ServiceConnection chatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            firebaseRequestService = IMessengerFirebaseTransportService.Stub.asInterface(iBinder);
            // The notifier is observed only while the chat service is bound; onServiceDisconnected
            // and onDestroy remove the observer again.
            MfcChatTransportService.MESSAGE_NOTIFIER.addObserver(ChatFragmentManager.this);
            // Support chats request records from the "support" branch only after the public key
            // lookup succeeds; the key itself is not passed on.
            if ("support".equals(currentChatUid)) {
                PKIService.Companion.getPublicKey(activity.getApplicationContext(), new PublicKeyReceiver.Callback() {
                    @Override
                    public void onSuccess(@NotNull String userPublicKey) {
                        try {
                            firebaseRequestService.requestChatRecords("support", chatKey);
                        } catch (RemoteException e) {
                            Toast.makeText(activity, R.string.error_receive_message, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(@NotNull String error) {
                        // The error text is appended to the send-failure message and shown on the
                        // UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.message_send_fail) + error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            } else {
                // User chats reload the contact by chatWith and request records from the "chats"
                // branch only when the contact exists and has a secret; otherwise nothing is
                // requested.
                RecordReadTask.run(DatabaseHolder.database.getAddressBookRecordDao(), chatWith, new ICompleteListener<AddressBookRecord>() {
                    @Override
                    public void onComplete(AddressBookRecord record) {
                        if (record == null || record.getSecret() == null) {
                            return;
                        }
                        try {
                            firebaseRequestService.requestChatRecords("chats", chatKey);
                        } catch (RemoteException e) {
                            Toast.makeText(activity, R.string.error_receive_message, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            MfcChatTransportService.MESSAGE_NOTIFIER.deleteObserver(ChatFragmentManager.this);
            firebaseRequestService = null;
        }
    };
    /**
     * Only stores the support binder proxy; the support path of send is the only user of it here.
     */
    private ServiceConnection supportServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            supportFirebaseRequestService = ISupportFirebaseTransportService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            supportFirebaseRequestService = null;
        }
    };

    /**
     * Copies the arguments only; no binding or lookup happens until onPostCreate, which is why
     * construction goes through INSTANCE.
     */
    private ChatFragmentManager(IChatFragment chatFragment, Activity activity, String chatKey, String userId, String chatWith) {
        this.chatFragment = chatFragment;
        this.activity = activity;
        this.chatKey = chatKey;
        this.userId = userId;
        this.chatWith = chatWith;
    }

    /**
     * Builds the manager and runs onPostCreate immediately, so every returned instance has its
     * type set and both bindings requested; T only constrains the fragment type.
     */
    public static <T extends IChatFragment> ChatFragmentManager INSTANCE(T chatFragmentComponent, Activity activity, String chatKey, String userId, String chatWith) {
        return new ChatFragmentManager(chatFragmentComponent, activity, chatKey, userId, chatWith).onPostCreate();
    }

    /**
     * Binds both services whatever the chat type, then fills the title and icon text: fixed values
     * for support, an address-book lookup for a user.
     */
    private ChatFragmentManager onPostCreate() {
        // Example: chatWith "support" gives SUPPORT, while "alice" or null gives USER, since
        // "support".equals(null) is false.
        if ("support".equals(chatWith)) {
            chatType = ChatType.SUPPORT;
        } else {
            chatType = ChatType.USER;
        }
        activity.bindService(new Intent(activity, MfcChatTransportService.class), chatServiceConnection, Context.BIND_AUTO_CREATE);
        activity.bindService(new Intent(activity, SupportTransportService.class), supportServiceConnection, Context.BIND_AUTO_CREATE);
        switch (chatType) {
            case SUPPORT: {
                currentChatUid = "support";
                userNick = "Поддержка";
                userIconText = "SUP";
                chatFragment.setTitle(userNick);
                break;
            }

            case USER: {
                // The lookup result is applied on the UI thread because it updates the fragment;
                // if no record is found, the uid, nick and icon text stay null and no title is
                // set.
                RecordReadTask.run(DatabaseHolder.database.getAddressBookRecordDao(), chatWith, new ICompleteListener<AddressBookRecord>() {
                    @Override
                    public void onComplete(AddressBookRecord record) {
                        if (record == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentChatUid = record.getChatUid();
                                userNick = record.getNick();
                                chatFragment.setTitle(userNick);
                                StringBuilder stringBuilder = new StringBuilder();
                                // Icon text is built from the initials of the first two words of the nick
                                for (String s : record.getNick().split(" ", 2)) {
                                    // split with limit 2 yields at most two pieces, the second
                                    // holding the rest of the nick, and empty pieces are skipped.
                                    // Example: "anna maria lee" gives "anna" and "maria lee", so
                                    // "am"; " bob" gives "" and "bob", so "b".
                                    if (s.isEmpty()) {
                                        continue;
                                    }
                                    stringBuilder.append(s.charAt(0));
                                }
                                userIconText = stringBuilder.toString();
                            }
                        });
                    }
                });
                break;
            }
        }
        return this;
    }

    /**
     * Subscribes through SupportMessageController using chatKey and userId; onDestroy unsubscribes
     * using the same chatKey.
     */
    public void subscribeSupportMessages(Context context) {
        SupportMessageController.INSTANCE.subscribeMessages(chatKey, userId, context);
    }

    /**
     * Removing an observer that was never added has no effect in Observable. Any error from
     * unbindService, such as unbinding twice, is swallowed so teardown always continues.
     */
    public void onDestroy() {
        MfcChatTransportService.MESSAGE_NOTIFIER.deleteObserver(this);
        SupportMessageController.INSTANCE.unsubscribeMessages(chatKey);
        if (chatServiceConnection != null) {
            try {
                activity.unbindService(chatServiceConnection);
            } catch (Throwable ignored) {

            }
        }
        if (supportServiceConnection != null) {
            try {
                activity.unbindService(supportServiceConnection);
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Upper-cases on each call; returns null until onPostCreate or the user lookup has set the
     * text.
     */
    public String getUserIconText() {
        return userIconText == null ? null : userIconText.toUpperCase();
    }

    /**
     * An empty message is ignored; messageText must not be null, since isEmpty is called on it
     * directly.
     */
    public void send(String messageText) {
        if (messageText.isEmpty()) return;
        // The route is chosen from chatWith, while update filters on currentChatUid.
        if ("support".equals(chatWith)) {
            if (supportFirebaseRequestService == null) {
                Toast.makeText(activity, R.string.error_send_message, Toast.LENGTH_SHORT).show();
                return;
            }
            PKIService.Companion.getPublicKey(activity.getApplicationContext(), new PublicKeyReceiver.Callback() {
                @Override
                public void onSuccess(@NotNull String userPublicKey) {
                    try {
                        // Any exception from the remote call, not only RemoteException, is
                        // reported with a toast on the UI thread.
                        supportFirebaseRequestService.sendMessage(chatKey, messageText);
                    } catch (final Exception e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.message_send_fail) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        });
                    }
                }

                @Override
                public void onError(@NotNull String error) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.message_send_fail) + error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // The contact is read again on every send. The message is dropped silently when the
            // contact is missing or has no secret, and with a toast when the chat service is
            // unbound. It is sent with userId as the own id and chatKey as the channel.
            RecordReadTask.run(DatabaseHolder.database.getAddressBookRecordDao(), chatWith, new ICompleteListener<AddressBookRecord>() {
                @Override
                public void onComplete(AddressBookRecord record) {
                    if (record == null || record.getSecret() == null) {
                        return;
                    }
                    if (firebaseRequestService == null) {
                        Toast.makeText(activity, R.string.error_send_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        firebaseRequestService.sendChatMessage(
                                userId,
                                chatKey,
                                messageText
                        );
                    } catch (final Exception e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.message_send_fail) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable observable, final Object arg) {
        if (observable == MfcChatTransportService.MESSAGE_NOTIFIER) {
            if (MfcChatTransportService.MessageNotifier.Wrapper.class.isAssignableFrom(arg.getClass()) && !"support".equals(currentChatUid)) {
                // Runs in the background because it reads and writes the database before touching
                // the UI.
                BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                    @Override
                    public void onProcess() {
                        final MfcChatTransportService.MessageNotifier.Wrapper item = MfcChatTransportService.MessageNotifier.Wrapper.class.cast(arg);
                        // Notifications for other chats are dropped. So are all notifications that
                        // arrive before the user lookup sets currentChatUid, because equals(null)
                        // is false.
                        if (!item.getChat().equals(currentChatUid)) return;
                        final AddressBookRecord record = DatabaseHolder.database.getAddressBookRecordDao().findByChatUid(item.getChat());
                        if (record == null) {
                            return;
                        }
                        // The record takes the message as its last message and its time; the read
                        // count goes up by one, for example 4 to 5. It is saved before the
                        // fragment is told.
                        record.setLastMessage(item.getMessage());
                        record.setReadMessages(record.getReadMessages() + 1);
                        record.setLastMessageTime(item.getTime());
                        DatabaseHolder.database.getAddressBookRecordDao().update(record);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment receives the message id and the already-saved
                                // record.
                                chatFragment.messageReceived(item.getId(), record);
                            }
                        });
                    }
                });
            }
        }
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getChatKey() {
        return chatKey;
    }

    private String decryptMessage(SecretKeySpec keySpec, String message) {

        return message;
    }

    /**
     * USER for address-book contacts, SUPPORT for the fixed "support" peer.
     */
    public enum ChatType {
        USER, SUPPORT
    }


    /**
     * Implemented by the chat screen; the manager calls it to set the title and to deliver each
     * incoming message.
     */
    public interface IChatFragment {
        void setTitle(String title);

        void messageReceived(String id, AddressBookRecord record);
    }

}
