/*
 * Binds a fragment's activity to MfcChatTransportService and offers two actions through it:
 * sending a key request to a contact and asking for a backup. INSTANCE builds the manager and
 * binds at once, but the binder arrives later through serviceConnection. Until then, and after a
 * disconnect, firebaseRequestService is null and both actions only log an error. sendKeyRequest
 * runs on a BackgroundTask: it stores the new private value locally, then sends the public key
 * through the service. onDestroy is the only place that unbinds.
 */
package com.talmeria.messenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import com.example.security.crypto.DH;
import com.talmeria.messenger.room.async.BackgroundTask;
import com.talmeria.messenger.room.database.DatabaseHolder;
import com.talmeria.messenger.room.entity.PrivateKeyRecord;
import com.talmeria.messenger.service.MfcChatTransportService;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.interfaces.DHPrivateKey;

public class UsersFragmentManager {

    private Activity activity;

    /**
     * Set and cleared by the connection callbacks on the main thread, and read on a worker thread
     * in sendKeyRequest.
     */
    private IMessengerFirebaseTransportService firebaseRequestService;

    /**
     * RPC connection to the remote MFC Transport service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface gives a proxy for a remote service, or the service object itself when it
            // runs in this process.
            firebaseRequestService = IMessengerFirebaseTransportService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            firebaseRequestService = null;
        }
    };

    //--------------------------------------------------------//

    public static <T extends Fragment> UsersFragmentManager INSTANCE(T fragment) {
        // The fragment must already be attached, because the constructor takes its activity and
        // binding happens right here.
        return new UsersFragmentManager(fragment).onPostCreate();
    }

    public void sendKeyRequest(final String contactWallet) {
        BackgroundTask.run(new BackgroundTask.ITaskHolder() {
            @Override
            public void onProcess() {
                // If getKeyPair throws, the task stops before the insert, so nothing is stored or
                // sent.
                try {
                    // Generate key request
                    KeyPair keyPair = DH.getKeyPair();

                    // Store request and send it to receiver
                    DatabaseHolder.database.getPrivateKeyRecordDao().insert(
                        new PrivateKeyRecord(contactWallet, ((DHPrivateKey) keyPair.getPrivate()).getX().toString()));

                    // The record is inserted before this check, so a request made before the
                    // service connects leaves the private value stored but sends nothing.
                    if (firebaseRequestService == null) {
                        Log.e(UsersFragmentManager.class.getName(), "iFirebaseRequestService is NULL");
                    } else {
                        // Only the public key leaves this method, as Base64 of its encoded form,
                        // together with the caller's username and the contact.
                        firebaseRequestService.sendConnectionRequest(
                                ChatContext.INSTANCE.getUsername(activity),
                                contactWallet,
                                Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT));
                    }

                } catch (RemoteException remoteException) {
                    // A failing remote call is only logged, and the stored record is kept.
                    Log.e(UsersFragmentManager.class.getName(), "ERROR RPC: " + remoteException.getMessage());
                } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void createBackup() {
        // Runs on the caller's thread and blocks until the service returns.
        if (firebaseRequestService == null) {
            Log.e(UsersFragmentManager.class.getName(), "iFirebaseRequestService is NULL");
        } else {
            try {
                firebaseRequestService.createBackup();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------------//

    private UsersFragmentManager(Fragment fragment) {
        // getActivity returns null for a detached fragment, and onPostCreate's bindService would
        // then throw NullPointerException.
        this.activity = fragment.getActivity();
    }

    //--------------------------------------------------------//

    private UsersFragmentManager onPostCreate()
            throws IllegalStateException {

        // BIND_AUTO_CREATE starts the service if needed and keeps it running while this binding
        // lasts.
        activity.bindService(
                new Intent(activity, MfcChatTransportService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

        return this;
    }

    public void onDestroy() {
        if (serviceConnection != null) {
            // Uses the same activity and connection that onPostCreate bound, as unbindService
            // requires.
            activity.unbindService(serviceConnection);
        }
    }

}
