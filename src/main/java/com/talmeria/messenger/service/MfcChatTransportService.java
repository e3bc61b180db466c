/*
 * Runs a user's chat traffic through Firebase Realtime Database and keeps an encrypted copy of the
 * address book there. Once started with a wallet id, it registers the user node and listens for
 * key-exchange requests sent to the user. For each contact it either waits for the peer's
 * key-exchange reply or, if a shared secret is already stored, subscribes to that chat's message
 * list. Key agreement uses the DH helper: the request carries one side's public key and the reply
 * the other side's, and the SHA-256 of the shared secret becomes the chat id under "chats".
 * Incoming messages pass through parseAndNotify, which posts notifications and publishes them on
 * the static MessageNotifier. Backups are Gson-serialized, AES-encrypted per record with a key
 * derived from the wallet master key, and versioned so other devices of the same wallet restore
 * when the remote version is newer.
 */
package com.talmeria.messenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.example.security.crypto.AES;
import com.example.security.crypto.DH;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.talmeria.messenger.ChatContext;
import com.talmeria.transport.FirebaseHelper;
import com.talmeria.messenger.IMessengerFirebaseTransportService;
import com.talmeria.messenger.R;
import com.talmeria.messenger.entity.BackupAddressBookRecord;
import com.talmeria.messenger.notification.NotificationHelper;
import com.talmeria.messenger.room.async.BackgroundTask;
import com.talmeria.messenger.room.database.DatabaseHolder;
import com.talmeria.messenger.room.entity.AddressBookRecord;
import com.talmeria.messenger.room.entity.PrivateKeyRecord;
import com.lanravex.core.wallet.Wallet;
import com.lanravex.core.wallet.WalletAccount;
import com.lanravex.wallet.WalletApplication;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.bitcoinj.crypto.DeterministicKey;

public class MfcChatTransportService extends Service {

    /**
     * Key in the default shared preferences for the last backup version written or restored on
     * this device; it is compared with the remote version to decide on a restore, and raised by
     * one for each new backup.
     */
    private static final String BACKUP_VERSION_PREFERENCES = "backup_version";

    /**
     * Process-wide channel for received chat messages; observers receive MessageNotifier.Wrapper
     * objects.
     */
    public static final MessageNotifier MESSAGE_NOTIFIER = MessageNotifier.getInstance();
    /**
     * Static, and shared by every KEY_EXCHANGE path in responseReferences; each start that sets
     * walletId replaces it with a new instance.
     */
    private static ValueEventListener responseListener;
    /**
     * Paths that currently carry responseListener; the contains checks keep one listener per path,
     * and onDestroy detaches them all and empties the list.
     */
    private static List<DatabaseReference> responseReferences = new ArrayList<>();

    /**
     * Static listener for the remote backup version, replaced in the same way as responseListener.
     */
    private static ValueEventListener backupVersionListener;
    /**
     * Paths carrying backupVersionListener, kept so onDestroy can detach them.
     */
    private static List<DatabaseReference> backupVersionReferences = new ArrayList<>();

    /**
     * Keyed by chat id, or by the fixed key "support" for the support branch, so at most one
     * message listener is live per key.
     */
    private Map<String, ChildEventListener> chatListeners = new HashMap<>();
    /**
     * The path for each entry in chatListeners, under the same key, so listeners can be detached
     * later.
     */
    private Map<String, DatabaseReference> chatReferences = new HashMap<>();
    /**
     * Child listener on this user's own requests node; it is built and attached only once.
     */
    private ChildEventListener requestsToSelfListener;

    private DatabaseReference usersReference;
    private DatabaseReference requestsToSelfReference;

    /**
     * AIDL entry points for bound clients; each call forwards to the service method of the same
     * name.
     */
    private final IMessengerFirebaseTransportService.Stub BINDER = new IMessengerFirebaseTransportService.Stub() {

        @Override
        public void sendConnectionRequest(String ownId, String channel, String publicKey) {
            MfcChatTransportService.this.sendConnectionRequest(ownId, channel, publicKey);
        }

        @Override
        public void sendChatMessage(String ownId, String channel, String message) {
            MfcChatTransportService.this.sendChatMessage(ownId, channel, message);
        }

        @Override
        public void requestChatRecords(String branch, String chat) {
            MfcChatTransportService.this.requestChatRecords(branch, chat);
        }

        @Override
        public void createBackup() {
            MfcChatTransportService.this.createBackup();
        }
    };
    /**
     * Set from the first start intent that carries "walletId"; while it is non-null, later starts
     * skip all setup, so listeners are attached once per service instance.
     */
    private String walletId = null;
    /**
     * Chat id mapped to a trimmed copy of the contact (uid, nick, last message time), so repeat
     * messages skip the database lookup; concurrent because a background task writes it while
     * listener callbacks read it.
     */
    private Map<String, AddressBookRecord> cache = new ConcurrentHashMap<>();

    public MfcChatTransportService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a start after setup has run leaves all state as it is.
        if (walletId == null && intent != null) {
            String walletId = intent.getStringExtra("walletId");
            if (walletId != null) {
                this.walletId = walletId;
                usersReference = FirebaseHelper.Companion.getDatabase(this).child("users");

                // Fires for each value of a watched KEY_EXCHANGE node and acts only when STATUS is
                // RESPONSE, so the NEW request written at that same path is ignored.
                responseListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (KeyExchangeStatus.RESPONSE.name().equals(dataSnapshot.child(KeyExchangeField.STATUS.name()).getValue(String.class))) {
                            String uuid = dataSnapshot.child(KeyExchangeField.UID.name()).getValue(String.class);
                            String data = dataSnapshot.child(KeyExchangeField.DATA.name()).getValue(String.class);
                            KeyNotifier.Wrapper item = new KeyNotifier.Wrapper(uuid, data, KeyNotifier.Wrapper.Type.RESPONSE);

                            // After handling, the listener is removed, the path is dropped from
                            // the list and the node is deleted, so the same reply is not handled
                            // twice and onDestroy does not detach it again.
                            handleResponseForConnectionRequest(item);
                            dataSnapshot.getRef().removeEventListener(this);
                            responseReferences.remove(dataSnapshot.getRef());
                            dataSnapshot.getRef().removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                };

                // restore the backup when the remote version is newer than the local one
                backupVersionListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        BackupAddressBookRecord item = new BackupAddressBookRecord();
                        // getValue gives null when no backup exists yet; the null check below
                        // skips that case.
                        item.setVersion(dataSnapshot.getValue(Integer.class));
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        int currentVersion = preferences.getInt(BACKUP_VERSION_PREFERENCES, 0);
                        // Local version defaults to 0, so a fresh install restores from any
                        // positive remote version; for example, local 3 and remote 4 trigger a
                        // restore, while remote 3 does nothing.
                        if (item.getVersion() != null && currentVersion < item.getVersion()) {
                            requestBackup(getBackupId());
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e("<<<error", databaseError.getMessage());
                    }
                };

                final String uuid = ChatContext.INSTANCE.getUsername(getApplicationContext());
                // Setup proceeds only when the username is not the literal "unknown".
                if (!"unknown".equals(uuid)) {

                    attachRequestListener(uuid);

                    // DAO calls run off the main thread; a contact without a secret still awaits a
                    // key-exchange reply, and one with a secret gets its chat listener.
                    BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                        @Override
                        public void onProcess() {
                            List<AddressBookRecord> list = DatabaseHolder.database.getAddressBookRecordDao().getAll();
                            for (AddressBookRecord item : list) {
                                if (item.getSecret() == null) {
                                    subscribeKeyExchangeResponse(item.getUid(), uuid);
                                } else {
                                    addChatListener(item);
                                }
                            }
                        }
                    });

                    // With limit 1 this only checks whether any user key starts with uuid, and
                    // creates the user node when none does.
                    checkMyId(uuid, 1);

                    // Uses the same wallet-derived id as createBackup, so a backup written by
                    // another device of the same wallet is seen here.
                    subscribeBackupVersionChanges(getBackupId());
                }
            }
        }
        // Returns the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Room database must be ready before any background task reads a DAO.
        DatabaseHolder.INSTANCE.initialize(getApplicationContext());
    }


    /**
     * Returns the first account of the wallet, or null when there is no wallet or it has no
     * accounts.
     */
    private WalletAccount getWalletAccount() {
        WalletAccount walletAccount = null;
        Wallet wallet = ((WalletApplication) getApplication()).getWallet();
        if (wallet != null) {
            List<WalletAccount> accounts = wallet.getAllAccounts();
            if (accounts != null && !accounts.isEmpty()) {
                walletAccount = accounts.get(0);
            }
        }
        return walletAccount;
    }

    /**
     * SHA-256 of the master public key, so every device holding the same wallet resolves the same
     * backup path; "unknown" when there is no account.
     */
    private String getBackupId() {
        String backupId = "unknown";
        WalletAccount walletAccount = getWalletAccount();
        if (walletAccount != null) {
            backupId = DH.getSha256(walletAccount.getWallet().getMasterKey().getPubKey());
        }
        return backupId;
    }

    /**
     * Initiator side of the exchange: the peer's public key from the reply is combined with the
     * private key X stored for that peer to get the shared secret, which then gives the contact
     * its secret and chat id.
     */
    private void handleResponseForConnectionRequest(final KeyNotifier.Wrapper item) {
        try {
            // Key parsing runs on the calling thread; if it fails, the exception is caught below
            // and nothing is stored.
            final PublicKey publicKey = DH.getPublicKey(Base64.decode(item.getPublicKeyEncoded(), Base64.DEFAULT));

            BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                @Override
                public void onProcess() {
                    try {
                        String uuid = item.getUid();
                        PrivateKeyRecord privateKeyRecord = DatabaseHolder.database.getPrivateKeyRecordDao().read(uuid);
                        // No stored private key means there is no pending request to this peer, so
                        // the reply is ignored.
                        if (privateKeyRecord != null) {
                            byte[] secret = DH.getSharedSecret(DH.getPrivateKey(new BigInteger(privateKeyRecord.getX())), publicKey);
                            AddressBookRecord record = DatabaseHolder.database.getAddressBookRecordDao().read(uuid);

                            record.setSecret(secret);
                            record.setChatUid(DH.getSha256(secret));
                            record.setSecure(true);
                            DatabaseHolder.database.getAddressBookRecordDao().update(record);
                            // Deleting the pending private key makes any repeat reply for this
                            // peer a no-op.
                            DatabaseHolder.database.getPrivateKeyRecordDao().delete(privateKeyRecord);

                            addChatListener(record);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches every listener this service attached, so nothing keeps firing into a destroyed
        // service.
        if (requestsToSelfReference != null) {
            requestsToSelfReference.removeEventListener(requestsToSelfListener);
            requestsToSelfReference = null;
        }

        for (DatabaseReference databaseReference : responseReferences) {
            databaseReference.removeEventListener(responseListener);
        }
        responseReferences.clear();

        for (DatabaseReference databaseReference : backupVersionReferences) {
            databaseReference.removeEventListener(backupVersionListener);
        }
        backupVersionReferences.clear();

        for (Map.Entry<String, ChildEventListener> entry : chatListeners.entrySet()) {
            // chatListeners and chatReferences are always filled together under the same key, so
            // the lookup here finds the stored path.
            chatReferences.get(entry.getKey()).removeEventListener(entry.getValue());
        }
        chatListeners.clear();

        super.onDestroy();
    }

    /**
     * The snapshot's key names the request type and uuid is the requester's id; valueOf throws
     * IllegalArgumentException for a name not in RequestType.
     */
    private void processUserRequest(DataSnapshot dataSnapshot, String uuid) {
        RequestType requestType = RequestType.valueOf(dataSnapshot.getKey());
        switch (requestType) {
            case KEY_EXCHANGE:
                KeyExchangeStatus status = KeyExchangeStatus.valueOf(dataSnapshot.child(KeyExchangeField.STATUS.name()).getValue(String.class));
                // NEW starts the responder path; RESPONSE is ignored here because the initiator
                // reads replies through responseListener.
                switch (status) {
                    case NEW:
                        KeyNotifier.Wrapper item = new KeyNotifier.Wrapper(uuid, dataSnapshot.child(KeyExchangeField.DATA.name()).getValue(String.class), KeyNotifier.Wrapper.Type.REQUEST);
                        handleConnectionRequest(item);
                        break;
                    case RESPONSE:
                        break;
                }
        }
    }

    /**
     * Responder side: makes a fresh DH pair, derives the secret from its private key and the
     * requester's public key, and sends its own public key back before saving the contact.
     */
    private void handleConnectionRequest(final KeyNotifier.Wrapper item) {
        try {
            final KeyPair keyPair = DH.getKeyPair();

            final byte[] secret = DH.getSharedSecret(keyPair.getPrivate(), DH.getPublicKey(Base64.decode(item.getPublicKeyEncoded(), Base64.DEFAULT)));

            // Both sides derive the same secret, so both compute the same chat id from its
            // SHA-256.
            final String chatUID = DH.getSha256(secret);

            // The reply is written to the same KEY_EXCHANGE node that held the request and
            // replaces it; the requester's responseListener watches that node.
            sendConnectionResponse(ChatContext.INSTANCE.getUsername(getApplicationContext()), item.getUid(), Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT));

            BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                @Override
                public void onProcess() {

                    AddressBookRecord record = DatabaseHolder.database.getAddressBookRecordDao().read(item.getUid());
                    if (record == null) {
                        // A requester not yet in the address book is added under the default
                        // contact name.
                        record = new AddressBookRecord(item.getUid(), getString(R.string.new_contact_name_default), chatUID, true, secret);
                    } else {
                        record.setSecret(secret);
                        record.setSecure(true);
                        record.setChatUid(chatUID);
                    }

                    DatabaseHolder.database.getAddressBookRecordDao().insert(record);
                    // Any private key left over from this device's own earlier request to the same
                    // peer is dropped, since this exchange replaces it.
                    PrivateKeyRecord pk = DatabaseHolder.database.getPrivateKeyRecordDao().read(record.getUid());
                    if (pk != null) {
                        DatabaseHolder.database.getPrivateKeyRecordDao().delete(pk);
                    }
                    addChatListener(record);
                    // Backs up at once so other devices of the wallet learn the new contact.
                    createBackup();
                }
            });
        } catch (NoSuchProviderException | InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Contacts without a secret are skipped; the chat id is recomputed from the secret and matches
     * the chatUid set during the exchange.
     */
    private void addChatListener(AddressBookRecord record) {
        if(record.getSecret() == null){
            return;
        }

        // Subscribes to chats/<chat id>/messages.
        requestChatRecords("chats", DH.getSha256(record.getSecret()));
    }

    /**
     * Reads the address book, encrypts every record and writes them to backup/<backupId> with the
     * next version number.
     */
    public void createBackup() {
        BackgroundTask.run(new BackgroundTask.ITaskHolder() {
            @Override
            public void onProcess() {
                try {
                    List<AddressBookRecord> list = DatabaseHolder.database.getAddressBookRecordDao().getAll();
                    // An empty address book writes no backup and leaves the version unchanged.
                    if (list != null && list.size() != 0) {

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        int version = preferences.getInt(BACKUP_VERSION_PREFERENCES, 0);
                        // For example, a stored 4 gives a backup at version 5, and 5 is then
                        // stored locally, so this device's own version listener sees no newer
                        // value and does not restore.
                        version++;

                        WalletAccount walletAccount = getWalletAccount();

                        if (walletAccount != null) {
                            DeterministicKey deterministicKey = walletAccount.getWallet().getMasterKey();
                            byte[] backupKey = getBackupKey(deterministicKey);

                            // When the master key is not encrypted, the key is a SHA-256 digest,
                            // 32 bytes, so this is AES-256.
                            SecretKeySpec sc = new SecretKeySpec(backupKey, "AES");
                            String backupId = DH.getSha256(deterministicKey.getPubKey());


                            Gson gson = new Gson();

                            // Each record is encrypted on its own, so a restore can skip one bad
                            // entry and keep the rest.
                            List<String> brList = new ArrayList<>(list.size());
                            for (AddressBookRecord item : list) {
                                String text = gson.toJson(item);

                                byte[] tcrypt = AES.encrypt(text.getBytes(), sc);
                                brList.add(Base64.encodeToString(tcrypt, Base64.DEFAULT));
                            }

                            sendAddressBookBackup(backupId, version, brList);
                            // setValue runs asynchronously, so the local version is saved without
                            // waiting for the server to accept the write.
                            preferences.edit().putInt(BACKUP_VERSION_PREFERENCES, version).apply();
                        }
                    }
                } catch (Exception e) {
                    Log.e("<<", String.valueOf(e.getMessage()));
                    BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                        @Override
                        public void onProcess() {
                        }
                    });
                }
            }
        });
    }

    /**
     * Unencrypted master key: the key is the SHA-256 of the private key bytes. Encrypted master
     * key: the key is the Base64 value under "backup_key" in "mfc_preferences". The result is an
     * empty array when that value is absent or when any step throws.
     */
    private byte[] getBackupKey(DeterministicKey deterministicKey) {
        byte[] backupKey = new byte[0];
        try {
            if (deterministicKey.isEncrypted()) {
                SharedPreferences preferences = getSharedPreferences("mfc_preferences", Context.MODE_PRIVATE);

                if (preferences.contains("backup_key")) {
                    backupKey = Base64.decode(preferences.getString("backup_key", "").getBytes(), Base64.DEFAULT);
                }
            } else {
                // BigInteger.toByteArray is two's complement and may add a leading zero byte,
                // giving 33 bytes; hashing still yields 32.
                backupKey = getSha256(deterministicKey.getPrivKey().toByteArray());
            }

        } catch (Exception e) {
            Log.e("<<", String.valueOf(e.getMessage()));
        }
        return backupKey;
    }

    private byte[] getSha256(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data);
        return digest.digest();
    }

    /**
     * Watches users/<uuid>/requests: each child is a requester's id, and each grandchild is a
     * request-type node such as KEY_EXCHANGE.
     */
    private void attachRequestListener(final String uuid) {
        requestsToSelfReference = usersReference.child(uuid).child("requests");
        if (requestsToSelfListener == null) {
            requestsToSelfListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    // Only additions are handled, so a request node overwritten by this user's own
                    // reply triggers nothing here.
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        processUserRequest(ds, dataSnapshot.getKey());
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            };
            requestsToSelfReference.addChildEventListener(requestsToSelfListener);
        }
    }

    /**
     * Watches the node where this user's request to the peer was written, because the peer's reply
     * overwrites that node.
     */
    private void subscribeKeyExchangeResponse(String uuid, String self) {
        DatabaseReference dr = usersReference.child(uuid).child("requests").child(self).child("KEY_EXCHANGE");
        // Skips a path already in the list, so the listener is not added twice.
        if (!responseReferences.contains(dr)) {
            dr.addValueEventListener(responseListener);
            responseReferences.add(dr);
        }
    }

    private void subscribeBackupVersionChanges(String backupId) {
        // Watches only the version field, so a restore starts when a new version is written, not
        // on every data change.
        DatabaseReference dr = FirebaseHelper.Companion.getDatabase(this).child("backup").child(backupId).child("version");
        if (!backupVersionReferences.contains(dr)) {
            dr.addValueEventListener(backupVersionListener);
            backupVersionReferences.add(dr);
        }
    }


    /**
     * Writes under this user's own node, keyed by the requester; the requester watches this same
     * path.
     */
    private void sendConnectionResponse(final String ownId, String channel, String publicKey) {
        final DatabaseReference userReference = FirebaseHelper.Companion.getDatabase(this).child("users").child(ownId).child("requests").child(channel).child("KEY_EXCHANGE");
        final Map<String, String> values = new HashMap<>();
        values.put(KeyExchangeField.STATUS.name(), KeyExchangeStatus.RESPONSE.name());
        values.put(KeyExchangeField.UID.name(), ownId);
        values.put(KeyExchangeField.DATA.name(), publicKey);
        userReference.setValue(values);
    }

    /**
     * Replaces the whole backup node, data list and version in one write, so version listeners see
     * the new number.
     */
    private void sendAddressBookBackup(String backupId, int version, List<String>data) {
        final DatabaseReference backupReference = FirebaseHelper.Companion.getDatabase(this).child("backup").child(backupId);
        final Map<String, Object> values = new HashMap<>();
        values.put("data", data);
        values.put("version", version);
        backupReference.setValue(values);
    }


    /**
     * Initiator: writes a NEW request into the peer's requests under this user's id, then attaches
     * responseListener to the same node to catch the reply.
     */
    private void sendConnectionRequest(final String ownId, String channel, String publicKey) {
        final DatabaseReference userReference = FirebaseHelper.Companion.getDatabase(this).child("users").child(channel).child("requests").child(ownId).child("KEY_EXCHANGE");
        final Map<String, String> values = new HashMap<>();
        values.put(KeyExchangeField.STATUS.name(), KeyExchangeStatus.NEW.name());
        values.put(KeyExchangeField.UID.name(), ownId);
        values.put(KeyExchangeField.DATA.name(), publicKey);
        userReference.setValue(values);

        if (!responseReferences.contains(userReference)) {
            userReference.addValueEventListener(responseListener);
            responseReferences.add(userReference);
        }
    }

    /**
     * Reads the backup node once, decrypts each entry with the key from this device's master key,
     * and inserts the records.
     */
    private void requestBackup(String backupId) {
        FirebaseHelper.Companion.getDatabase(this).child("backup").child(backupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                WalletAccount walletAccount = getWalletAccount();
                if (walletAccount != null) {
                    final DeterministicKey mk = walletAccount.getWallet().getMasterKey();
                    final BackupAddressBookRecord record = dataSnapshot.getValue(BackupAddressBookRecord.class);
                    if (record != null) {
                        BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                            @Override
                            public void onProcess() {
                                try {
                                    byte[] backupKey = getBackupKey(mk);

                                    SecretKeySpec sc = new SecretKeySpec(backupKey, "AES");

                                    Gson gson = new Gson();

                                    // Each entry has its own try, so an entry that fails to decode
                                    // or decrypt is skipped and the others still load.
                                    for (String item : record.getData()) {
                                        try {

                                            byte[] text = Base64.decode(item, Base64.DEFAULT);
                                            text = AES.decrypt(text, sc);
                                            AddressBookRecord addressBookRecord = gson.fromJson(new String(text), AddressBookRecord.class);
                                            DatabaseHolder.database.getAddressBookRecordDao().insert(addressBookRecord);

                                            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                            // The local version is set to the remote one, so the
                                            // version listener does not restore the same version
                                            // again.
                                            preferences.putInt(BACKUP_VERSION_PREFERENCES, record.getVersion());
                                            preferences.apply();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private void checkMyId(final String startWith, int limit) {
        // The range runs from startWith to startWith plus a high private-use character, which
        // selects the keys that begin with startWith.
        usersReference.orderByKey().startAt(startWith).endAt(startWith + "\uf8ff").limitToFirst(limit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int count = (int) dataSnapshot.getChildrenCount();
                List<String> list = new ArrayList<>(count);
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    list.add(ds.getKey());
                }

                if (list.isEmpty()) {
                    createNewUser(startWith);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }


    /**
     * push creates a unique key for the message; ServerValue.TIMESTAMP is filled in by the server.
     * A failed write is shown as a toast.
     */
    private void sendChatMessage(String ownId, String channel, String message) {
        Map<String, Object> values = new HashMap<>();
        values.put("user", ownId);
        values.put("time", ServerValue.TIMESTAMP);
        values.put("message", message);

        DatabaseReference databaseReference = FirebaseHelper.Companion.getDatabase(this).child("chats").child(channel).child("messages").push();

        databaseReference.setValue(values).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MfcChatTransportService.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Children missing message, user or time are ignored. On a cache hit the message is always
     * published; on a miss the contact is loaded first and the message is published only when that
     * contact exists.
     */
    private void parseAndNotify(@NonNull final String chat, @NonNull DataSnapshot dataSnapshot) {

        Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
        if (map == null || !map.containsKey("message") || !map.containsKey("user") || !map.containsKey("time")) {
            return;
        }

        final String user = String.valueOf(map.get("user"));
        final String message = String.valueOf(map.get("message"));
        // The time is parsed from its string form; a value that is not numeric throws
        // NumberFormatException.
        final Long timestamp = Long.parseLong(String.valueOf(map.get("time")));

        if (cache.containsKey(chat)) {
            AddressBookRecord item = cache.get(chat);
            // For example, cached last time 1000 and message time 1200 may notify and then cache
            // 1200, while messages replayed on attach with time up to 1000 do not notify; the new
            // time is stored only in memory.
            if (timestamp > item.getLastMessageTime()) {
                // Notifies only when this contact's chat is not the open channel and the sender is
                // the contact, not this user.
                if (!item.getUid().equals(ChatContext.INSTANCE.getCurrentChannel()) && user.equals(item.getUid())) {
                    // Long.hashCode folds the 64-bit time into the int notification id.
                    NotificationHelper.INSTANCE.sendNotify(getApplicationContext(), item.getUid(), item.getNick(), message, timestamp.hashCode());
                }
                item.setLastMessageTime(timestamp);
            }
            MESSAGE_NOTIFIER.notify(chat, user, message, timestamp);
        } else {

            BackgroundTask.run(new BackgroundTask.ITaskHolder() {
                @Override
                public void onProcess() {
                    AddressBookRecord addressBookRecord = DatabaseHolder.database.getAddressBookRecordDao().findByChatUid(chat);

                    if (addressBookRecord != null) {
                        // The cached copy keeps only uid, nick and last message time.
                        AddressBookRecord mem = new AddressBookRecord();
                        mem.setLastMessageTime(addressBookRecord.getLastMessageTime());
                        mem.setUid(addressBookRecord.getUid());
                        mem.setNick(addressBookRecord.getNick());

                        cache.put(chat, mem);

                        // Compares against the stored last time, and the cache keeps that same
                        // time, so the next message is compared against it as well.
                        if (addressBookRecord.getLastMessageTime() < timestamp && !addressBookRecord.getUid().equals(ChatContext.INSTANCE.getCurrentChannel()) && user.equals(addressBookRecord.getUid())) {
                            NotificationHelper.INSTANCE.sendNotify(getApplicationContext(), addressBookRecord.getUid(), addressBookRecord.getNick(), message, timestamp.hashCode());
                        }

                        MESSAGE_NOTIFIER.notify(chat, user, message, timestamp);
                    }
                }
            });
        }
    }

    /**
     * Synchronized because binder threads and background tasks both reach these plain HashMaps; an
     * existing listener for the same key is removed before a new one is attached, so re-requesting
     * a chat replaces delivery instead of doubling it.
     */
    private synchronized void requestChatRecords(String branch, final String chat) {

        if ("support".equals(branch)) {
            // Support messages live at support/messages/<chat> under the single key "support", so
            // only one support chat is followed at a time.
            DatabaseReference databaseReference = FirebaseHelper.Companion.getDatabase(this).child("support").child("messages").child(chat);
            if (chatListeners.containsKey("support")) {
                databaseReference.removeEventListener(chatListeners.get("support"));
                chatListeners.remove("support");
            }

            ChildEventListener childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    MfcChatTransportService.this.parseAndNotify(chat, dataSnapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };

            // Ordering by time makes onChildAdded deliver existing messages oldest first and then
            // each new one.
            databaseReference.orderByChild("time").addChildEventListener(childEventListener);
            chatListeners.put("support", childEventListener);
            chatReferences.put("support", databaseReference);
        } else {
            // Other branches use <branch>/<chat>/messages and are keyed by chat id.
            DatabaseReference databaseReference = FirebaseHelper.Companion.getDatabase(this).child(branch).child(chat).child("messages");
            if (chatListeners.containsKey(chat)) {
                databaseReference.removeEventListener(chatListeners.get(chat));
                chatListeners.remove(chat);
            }

            ChildEventListener childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    MfcChatTransportService.this.parseAndNotify(chat, dataSnapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };

            databaseReference.orderByChild("time").addChildEventListener(childEventListener);
            chatListeners.put(chat, childEventListener);
            chatReferences.put(chat, databaseReference);
        }
    }

    /**
     * Creates the user node with the nick "anonymous" and the instance-id token as "auth" once the
     * token is available.
     */
    private void createNewUser(final String id) {

        FirebaseInstanceId.getInstance(FirebaseApp.getInstance("velvitor-prod")).getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                Map<String, String> map = new HashMap<>();
                map.put("nick", "anonymous");
                map.put("auth", instanceIdResult.getToken());
                usersReference.child(id).setValue(map);
            }
        });
    }


    /**
     * Observable only notifies after setChanged, so every subclass calls it before
     * notifyObservers.
     */
    abstract static class Notifier extends Observable {
    }

    public static class KeyNotifier extends Notifier {

        /**
         * Carries a peer uid and a Base64 public key, marked as a request or a reply.
         */
        public static class Wrapper {

            private String uid;
            private String publicKeyEncoded;
            private Type type;

            public enum Type {
                REQUEST, RESPONSE
            }

            Wrapper(String uid, String publicKeyEncoded, Type type) {
                this.uid = uid;
                this.publicKeyEncoded = publicKeyEncoded;
                this.type = type;
            }

            public String getUid() {
                return uid;
            }

            public String getPublicKeyEncoded() {
                return publicKeyEncoded;
            }

            public Type getType() {
                return type;
            }
        }
    }

    public static class MessageNotifier extends Notifier {

        /**
         * Singleton, created eagerly; MESSAGE_NOTIFIER holds this same instance.
         */
        private static MessageNotifier instance = new MessageNotifier();

        public static MessageNotifier getInstance() {
            return instance;
        }

        private MessageNotifier() {
        }

        /**
         * Package-private, so only code in this package can publish messages.
         */
        void notify(String chat, String id, String message, long time) {
            setChanged();
            notifyObservers(new Wrapper(chat, id, message, time));
        }

        public static class Wrapper {
            private String chat;
            private String id;
            private String message;
            private long time;

            Wrapper(String chat, String id, String message, long time) {
                this.chat = chat;
                this.id = id;
                this.message = message;
                this.time = time;
            }

            public long getTime() {
                return time;
            }

            public String getId() {
                return id;
            }

            public String getChat() {
                return chat;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public static class UsersNotifier extends Notifier {

        private static UsersNotifier instance = new UsersNotifier();

        public static UsersNotifier getInstance() {
            return instance;
        }

        private UsersNotifier() {
        }

        /**
         * Publishes a list of user ids to observers.
         */
        public void notify(List<String> uids) {
            setChanged();
            notifyObservers(uids);
        }
    }

    public static class BackupNotifier extends Notifier {

        private static BackupNotifier instance = new BackupNotifier();

        public static BackupNotifier getInstance() {
            return instance;
        }

        private BackupNotifier() {
        }

        /**
         * Publishes a backup record to observers.
         */
        public void notify(BackupAddressBookRecord record) {
            setChanged();
            notifyObservers(record);
        }
    }


    /**
     * Stored by name in the STATUS field of a KEY_EXCHANGE node.
     */
    private enum KeyExchangeStatus {
        NEW, RESPONSE
    }

    /**
     * Field names used inside each KEY_EXCHANGE node.
     */
    private enum KeyExchangeField {
        STATUS, DATA, UID
    }

    /**
     * Names of the request nodes under users/<id>/requests/<peer>; parsed with valueOf in
     * processUserRequest.
     */
    private enum RequestType {
        KEY_EXCHANGE
    }

}
