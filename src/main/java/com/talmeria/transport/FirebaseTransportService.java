/*
 * Runs request and response exchanges over Firebase Realtime Database for callers that hold only a
 * Context. Each public static helper packs its arguments and a command name into an explicit
 * Intent, attaches a TransportServiceReceiver that holds the caller's callback, and starts this
 * service. On the service side, execute first fetches the installation's instance ID token.
 * executeCommand then passes the request to a package-private method that writes a NEW_REQUEST
 * child under requests/<token>/<TYPE>:<index> and listens on that node until a DONE or ERROR child
 * appears. The static requestIndex counter gives each request its own child key, and each exchange
 * that ends in DONE, ERROR or cancellation deletes its node. Product lists are the exception: they
 * are read once from a fixed products path and no request node is written.
 */
package com.talmeria.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.talmeria.transport.entity.Agreement;
import com.talmeria.transport.entity.CoinCert;
import com.talmeria.transport.entity.CoinSubscription;
import com.talmeria.transport.entity.CryptoCoverData;
import com.talmeria.transport.entity.FixCert;
import com.talmeria.transport.entity.Product;
import com.talmeria.transport.entity.RegisterNode;
import com.talmeria.transport.entity.Request;
import com.talmeria.transport.entity.UserSubscriptionsInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Overrides the execute hook of IntentTransportService and adds one static entry point per
 * command. The package-private method with the same name does the database work for that command.
 */
public class FirebaseTransportService extends IntentTransportService {

    /**
     * Root branch for all request nodes. Each installation writes beneath requests/<instance ID
     * token>, so requests from different installations never share a parent node.
     */
    private static final String BRANCH_REQUESTS_V2 = "requests";

    public enum AccountType {
        GOOGLE, WALLET,
    }

    /**
     * Chooses the products subtree that requestSkus reads. The constant's name is lowercased to
     * form the path segment, so COIN reads products/coin/google.
     */
    public enum ProductType {
        STORE, COIN, AGREEMENT
    }

    /**
     * Most of these keys are used twice: as intent extra names between a static helper and
     * executeCommand, and again as field names in the map written as NEW_REQUEST. Renaming one
     * changes what the server sees.
     */
    private static final String FIELD_TOKEN = "token";
    private static final String FIELD_WALLET_ADDRESS = "walletAddress";
    private static final String FIELD_WALLET_TOKEN = "walletToken";
    private static final String FIELD_GOOGLE_TOKEN = "googleToken";
    private static final String FIELD_PUBLIC_KEY = "publicKey";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_PROVIDER = "provider";
    private static final String FIELD_PACKAGE_NAME = "packageName";
    private static final String FIELD_PRODUCT_ID = "productId";
    /**
     * Read only from inside the DONE child by activateSubscription. This class never writes it.
     */
    private static final String FIELD_CERTIFICATE = "certificate";
    private static final String FIELD_ACCOUNT_TYPE = "accountType";
    private static final String FIELD_CREATE_NEW = "createNew";
    private static final String FIELD_ID = "id";
    private static final String FIELD_SKU_IDS = "skuIds";

    /**
     * Counter shared by all requests in the process and appended to each request's child key. It
     * starts at 0 when the class loads, so the first three requests of a run get the suffixes :0,
     * :1 and :2. It also advances for GET_SKUS, which never uses its key.
     */
    private static int requestIndex;

    /**
     * Service-side entry. The command is expected to be one of the Request.Type names that the
     * static helpers store under COMMAND. The callback is the service-side sink that receives a
     * Serializable result or an error message.
     */
    @Override
    void execute(String command, final Intent intent, final TransportService.DataCallbackAsync<Serializable> callback) {
        // The name is resolved before any asynchronous work starts. A name that matches no
        // constant makes valueOf throw IllegalArgumentException here, so no token is fetched and
        // nothing is written.
        final Request.Type type = Request.Type.valueOf(command);

        // Request nodes are addressed by this installation's instance ID token from the
        // "velvitor-prod" app, so the token must arrive before anything is written. If fetching it
        // fails, the caller gets the exception message and no request node is written.
        FirebaseInstanceId.getInstance(FirebaseApp.getInstance("velvitor-prod")).getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // Builds the requests/<token> parent in the named app's database.
                        // executeCommand adds the per-request child key under it.
                        DatabaseReference requester = FirebaseHelper.Companion.getDatabase("velvitor-prod")
                                .child(BRANCH_REQUESTS_V2).child(instanceIdResult.getToken());
                        // Runs inside the success listener, so the request write can only happen
                        // after the token is known.
                        executeCommand(intent,callback,type,requester);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // getMessage may return null, and in that case the caller receives a null error
                // string.
                callback.onError(e.getMessage());
            }
        });
    }


    /**
     * Maps each Request.Type to its writer and reads only the extras that writer needs. A string
     * extra that was never put reads back as null and is passed on unchanged.
     */
    private void executeCommand(Intent intent, TransportService.DataCallbackAsync<Serializable> callback, Request.Type type,
                                DatabaseReference requester) {
        // The child key is the type name, a colon and the counter's current value. For example,
        // the fifth request of a run that asks for the date gets GET_SERVER_DATE:4, because the
        // postfix ++ uses the old value before incrementing it.
        DatabaseReference firebaseRequester = requester.child(type.name() + ":" + requestIndex++);

        switch (type) {
            case GET_ACTIVE_SUBSCRIPTIONS:
                requestActiveSubscriptions(firebaseRequester, intent.getStringExtra(FIELD_PUBLIC_KEY), callback);
                break;
            case GET_BOUGHT_PRODUCTS:
                // The serializable extra is cast straight to ArrayList<String>. This matches the
                // ArrayList copy that the static requestBoughtCoinSkus stores under the same key.
                requestBoughtCoinSkus(firebaseRequester, intent.getStringExtra(FIELD_WALLET_TOKEN),
                        (ArrayList<String>) intent.getSerializableExtra(FIELD_SKU_IDS), callback);
                break;
            case GET_SERVER_DATE:
                requestServerDate(firebaseRequester, callback);
                break;
            case GET_SKUS:
                // GET_SKUS ignores firebaseRequester and takes the product type from the inherited
                // TYPE extra. A missing extra makes valueOf throw NullPointerException, and an
                // unknown name makes it throw IllegalArgumentException.
                requestSkus(ProductType.valueOf(intent.getStringExtra(TYPE)), callback);
                break;
            case GET_WALLET_ADDRESS:
                requestWalletAddress(firebaseRequester, intent.getStringExtra(FIELD_KEY),
                        intent.getStringExtra(FIELD_PRODUCT_ID), callback);
                break;
            case GET_ROOT_CERTIFICATE:
                requestServerCertificate(firebaseRequester, callback);
                break;
            case ACTIVATE_FIX_SUBSCRIPTION:
                activateFixSubscription(firebaseRequester, intent.getStringExtra(FIELD_KEY),
                        intent.getStringExtra(FIELD_WALLET_ADDRESS),
                        intent.getStringExtra(FIELD_PRODUCT_ID), intent.getStringExtra(FIELD_TOKEN),
                        intent.getStringExtra(FIELD_PACKAGE_NAME), intent.getStringExtra(FIELD_PROVIDER), callback);
                break;
            case ACTIVATE_COIN_SUBSCRIPTION:
                activateCoinSubscription(firebaseRequester, intent.getStringExtra(FIELD_KEY),
                        intent.getStringExtra(FIELD_PRODUCT_ID), intent.getStringExtra(FIELD_PACKAGE_NAME),
                        intent.getStringExtra(FIELD_PROVIDER), callback);
                break;
            case ACTIVATE_SUBSCRIPTION:
                activateSubscription(firebaseRequester, intent.getStringExtra(FIELD_KEY),
                        intent.getStringExtra(FIELD_PROVIDER), intent.getStringExtra(FIELD_PRODUCT_ID),
                        intent.getStringExtra(FIELD_PACKAGE_NAME), intent.getStringExtra(FIELD_TOKEN),
                        callback);
                break;
            case CHECK_SUBSCRIPTION:
                requestCheckSubscriptions(firebaseRequester, intent.getStringExtra(FIELD_ID),
                        intent.getStringExtra(FIELD_TOKEN), callback);
                break;
            case REGISTER_NODE:
                registerNode(firebaseRequester, intent.getStringExtra(FIELD_GOOGLE_TOKEN),
                        intent.getStringExtra(FIELD_WALLET_TOKEN), intent.getStringExtra(FIELD_PUBLIC_KEY),
                        intent.getBooleanExtra(FIELD_CREATE_NEW, false), callback);
                break;
            case GET_AGREEMENT:
                requestAgreement(firebaseRequester, callback);
                break;
            case CANCEL_SUBSCRIPTION:
                requestCancelSubscription(firebaseRequester, intent.getStringExtra(FIELD_KEY), callback);
                break;
            case GET_CRYPTO_COVER_DATA:
                requestCryptoCoverData(firebaseRequester, intent.getStringExtra(FIELD_KEY), callback);
                break;
            // A type with no case here writes nothing and never calls back.
            default:
                break;
        }
    }

    /**
     * Passes this class's name to the base service constructor.
     */
    public FirebaseTransportService() {
        super(FirebaseTransportService.class.getName());
    }


    /* Activate Subscription */
    public static void activateSubscription(final Context context, final String key,
                                            final String provider, final String productId, final String packageName,
                                            final String token, TransportService.DataCallbackAsync<String> callback) {
        // Caller side of ACTIVATE_SUBSCRIPTION. The five arguments travel as extras under the same
        // keys executeCommand reads back. The String callback is held by the receiver, not put
        // into the intent itself.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        // context must not be null here, because getMainLooper is called on it. The receiver is
        // given a Handler bound to that main looper.
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.ACTIVATE_SUBSCRIPTION.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);
        intent.putExtra(FIELD_TOKEN, token);
        intent.putExtra(FIELD_KEY, key);
        intent.putExtra(FIELD_PROVIDER, provider);
        intent.putExtra(FIELD_PRODUCT_ID, productId);
        intent.putExtra(FIELD_PACKAGE_NAME, packageName);

        // startService returns immediately. The answer arrives later, only through the receiver.
        context.startService(intent);
    }

    /**
     * Sends token, package name, product id, key and provider as one NEW_REQUEST map, then listens
     * on the whole request node. It waits for either a DONE child whose certificate field holds a
     * string, or an ERROR child.
     */
    void activateSubscription(final DatabaseReference reference, final String key,
                                              final String provider, final String productId, final String packageName,
                                              final String token, final TransportService.DataCallbackAsync<Serializable> callback){

        // The map becomes the child fields of NEW_REQUEST in a single setValue write.
        final Map<String,String> map = new HashMap<>();
        map.put(FIELD_TOKEN,token);
        map.put(FIELD_PACKAGE_NAME,packageName);
        map.put(FIELD_PRODUCT_ID,productId);
        map.put(FIELD_KEY,key);
        map.put(FIELD_PROVIDER,provider);

        // The request is written before the listener is attached. The first snapshot may therefore
        // already contain NEW_REQUEST, which this handler passes over because it only reacts to
        // DONE and ERROR.
        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The certificate is read from DONE/certificate, not from DONE itself. A DONE with
                // no certificate field gives null, which is thrown as Incorrect response and
                // reported through onError.
                if (dataSnapshot.hasChild(Request.Value.DONE.name())){
                    // The listener is detached before the callback runs, so deleting the node in
                    // finally does not hand this handler another snapshot.
                    reference.removeEventListener(this);
                    try {
                        String certificate = dataSnapshot.child(Request.Value.DONE.name()).child(FIELD_CERTIFICATE).getValue(String.class);
                        if (certificate != null) {
                            callback.onDataReceived(certificate);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        // Catches the Incorrect response case and also any exception thrown by the
                        // callback itself. Both reach the caller as an error message.
                        onError(e.getMessage());
                    } finally {
                        // Deletes the whole request node, removing NEW_REQUEST, DONE and ERROR
                        // together. On the error path onError has already issued this same delete,
                        // so it is issued twice.
                        reference.setValue(null);
                    }
                }

                // ERROR's string value is the message passed to the caller. A non-string ERROR
                // value would make getValue throw inside the listener rather than reach onError.
                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Firebase cancels a listener when, for example, the client may not read the
                // location. The database's message is reported, and the node is cleared the same
                // way as for a server-side error.
                onError(databaseError.getMessage());
            }

            // Common failure exit: detach the listener, delete the request node, then hand the
            // message to the service-side callback, in that order.
            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }


    /* Activate Fix Subscription */
    public static void activateFixSubscription(final Context context, final String key,
                                               final String walletAddress, final String productId,
                                               final String token, final String packageName, final String provider,
                                               final TransportService.DataCallbackAsync<FixCert> callback) {
        // The positional parameter order differs between the activate helpers. Here token comes
        // before packageName and provider comes last, while activateSubscription takes provider
        // second, so check each signature when calling.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));

        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.ACTIVATE_FIX_SUBSCRIPTION.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);
        intent.putExtra(FIELD_TOKEN, token);
        intent.putExtra(FIELD_KEY, key);
        intent.putExtra(FIELD_PROVIDER, provider);
        intent.putExtra(FIELD_PRODUCT_ID, productId);
        intent.putExtra(FIELD_PACKAGE_NAME, packageName);
        intent.putExtra(FIELD_WALLET_ADDRESS, walletAddress);

        context.startService(intent);
    }

    /**
     * Sends the activateSubscription fields plus the wallet address. Unlike that method, this
     * listener ignores every snapshot while NEW_REQUEST is still present. It also maps the whole
     * DONE child onto a FixCert object instead of reading one field.
     */
    void activateFixSubscription(final DatabaseReference reference, final String key,
                                                 final String walletAddress, final String productId,
                                                 final String token, final String packageName, final String provider,
                                                 final TransportService.DataCallbackAsync<Serializable> callback) {

        final Map<String, Object> map = new HashMap<>();
        map.put(FIELD_TOKEN, token);
        map.put(FIELD_PACKAGE_NAME,packageName);
        map.put(FIELD_PRODUCT_ID,productId);
        map.put(FIELD_KEY,key);
        map.put(FIELD_PROVIDER,provider);
        map.put(FIELD_WALLET_ADDRESS,walletAddress);
        // The same write-then-listen order as the other request methods, so the first snapshot
        // delivered normally still holds the pending NEW_REQUEST.
        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Ignores every snapshot while the request is pending. For example, a snapshot
                // holding both NEW_REQUEST and ERROR is skipped, and the error is acted on only
                // once a later snapshot arrives without NEW_REQUEST.
                if (dataSnapshot.hasChild(Request.Value.NEW_REQUEST.name())){
                    return;
                }

                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // getValue(FixCert.class) fills FixCert from DONE's child fields using
                        // Firebase's bean mapping. A shape it cannot convert throws
                        // DatabaseException, which lands in the catch below.
                        FixCert cert = dataSnapshot.child(Request.Value.DONE.name())
                                .getValue(FixCert.class);
                        if (cert != null) {
                            callback.onDataReceived(cert);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                    // Returns so that a snapshot which carried DONE is not also checked for ERROR.
                    return;
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Activate Coin Subscription */
    public static void activateCoinSubscription(final Context context, final String key,
                                                final String productId, final String packageName, final String provider,
                                                final TransportService.DataCallbackAsync<CoinCert> callback) {
        // Coin activation sends neither token nor wallet address, only key, provider, product id
        // and package name.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.ACTIVATE_COIN_SUBSCRIPTION.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);
        intent.putExtra(FIELD_KEY, key);
        intent.putExtra(FIELD_PROVIDER, provider);
        intent.putExtra(FIELD_PRODUCT_ID, productId);
        intent.putExtra(FIELD_PACKAGE_NAME, packageName);

        context.startService(intent);
    }

    /**
     * Uses the same pending-request guard as activateFixSubscription, and the DONE child is mapped
     * onto CoinCert.
     */
    void activateCoinSubscription(final DatabaseReference reference, final String key,
                                              final String productId, final String packageName, final String provider,
                                              final TransportService.DataCallbackAsync<Serializable> callback) {

        final Map<String, Object> map = new HashMap<>();

        map.put(FIELD_PACKAGE_NAME, packageName);
        map.put(FIELD_PRODUCT_ID, productId);
        map.put(FIELD_KEY, key);
        map.put(FIELD_PROVIDER, provider);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.NEW_REQUEST.name())) {
                    return;
                }

                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // A DONE that cannot be converted either throws or yields null. Both cases
                        // end in onError with the node deleted.
                        CoinCert cert = dataSnapshot.child(Request.Value.DONE.name()).getValue(CoinCert.class);
                        if (cert != null) {
                            callback.onDataReceived(cert);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                    // Returns so that ERROR is examined only when DONE is absent.
                    return;
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Get Root Certificate */
    public static void requestServerCertificate(final Context context, final TransportService.DataCallbackAsync<String> callback) {
        // Carries no arguments besides the callback. The intent holds only the command and the
        // receiver.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_ROOT_CERTIFICATE.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * There is nothing to send, so NEW_REQUEST gets its own name as a placeholder value. That
     * write is what creates the pending request the listener waits on.
     */
    void requestServerCertificate(final DatabaseReference reference, final TransportService.DataCallbackAsync<Serializable> callback) {
        reference.child(Request.Value.NEW_REQUEST.name()).setValue(Request.Value.NEW_REQUEST.name());
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())){
                    reference.removeEventListener(this);
                    try {
                        // The certificate is DONE's direct string value, unlike
                        // activateSubscription, which reads a nested certificate field.
                        String cert = dataSnapshot.child(Request.Value.DONE.name()).getValue(String.class);
                        if (cert != null) {
                            callback.onDataReceived(cert);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Request Active Subscriptions */
    public static void requestActiveSubscriptions(final Context context, final String publicKey,
                                                  final TransportService.DataCallbackAsync<UserSubscriptionsInfo> callback) {
        // A null context returns silently and the callback is never invoked. The other helpers
        // call getMainLooper on context directly and would throw NullPointerException instead.
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_ACTIVE_SUBSCRIPTIONS.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);
        intent.putExtra(FIELD_PUBLIC_KEY, publicKey);
        context.startService(intent);
    }

    /**
     * Sends the public key under FIELD_PUBLIC_KEY and delivers DONE mapped onto
     * UserSubscriptionsInfo.
     */
    void requestActiveSubscriptions(final DatabaseReference reference, final String publicKey,
                                                    final TransportService.DataCallbackAsync<Serializable> callback) {
        final Map<String, String> map = new HashMap<>();
        map.put(FIELD_PUBLIC_KEY, publicKey);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        UserSubscriptionsInfo userSubscriptionsInfo =
                                dataSnapshot.child(Request.Value.DONE.name()).getValue(UserSubscriptionsInfo.class);
                        // There is no null check here, so a DONE that maps to null reaches the
                        // callback as null rather than as an error.
                        callback.onDataReceived(userSubscriptionsInfo);
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Check Subscription */
    public static void requestCheckSubscriptions(final Context context, final String id, final String token,
                                                 final TransportService.DataCallbackAsync<Boolean> callback) {
        // The id and token are sent unchanged under FIELD_ID and FIELD_TOKEN, and the result type
        // is Boolean.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.CHECK_SUBSCRIPTION.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);
        intent.putExtra(FIELD_ID, id);
        intent.putExtra(FIELD_TOKEN, token);

        context.startService(intent);
    }

    /**
     * Asks the server whether a subscription is active. The answer is DONE's boolean value.
     */
    void requestCheckSubscriptions(final DatabaseReference reference, final String id, final String token,
                                                   final TransportService.DataCallbackAsync<Serializable> callback) {
        final Map<String, String> map = new HashMap<>();
        map.put(FIELD_ID, id);
        map.put(FIELD_TOKEN, token);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // Passed through without a null check, so the caller must handle a null
                        // Boolean as well as true and false.
                        Boolean isActive = dataSnapshot.child(Request.Value.DONE.name()).getValue(Boolean.class);
                        callback.onDataReceived(isActive);
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Request Skus */
    public static void requestSkus(final Context context, final ProductType type,
                                   final TransportService.DataCallbackAsync<ArrayList<Product>> callback) {
        // The product type goes under the inherited TYPE extra as its enum name, not under a
        // FIELD_* key.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_SKUS.name());
        intent.putExtra(IntentTransportService.TYPE, type.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Reads products/<type>/google once. No request node is written or deleted, and the instance
     * ID token and request key that execute produced are not used.
     */
    void requestSkus( final ProductType type,
                                   final TransportService.DataCallbackAsync<Serializable> callback) {
        DatabaseReference db = FirebaseHelper.Companion.getDatabase("velvitor-prod").child("products").child(type.name().toLowerCase(Locale.ROOT)).child("google");
        // A single-value listener detaches itself after one delivery, which is why there is no
        // removeEventListener call here.
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The anonymous GenericTypeIndicator subclass keeps the ArrayList<Product> type
                // argument at runtime, which a plain Class literal cannot express.
                GenericTypeIndicator<ArrayList<Product>> t = new GenericTypeIndicator<ArrayList<Product>>() {
                };
                ArrayList<Product> skus = dataSnapshot.getValue(t);
                // A missing branch yields null and is reported as an empty list, not as an error.
                if (skus == null) {
                    callback.onDataReceived(new ArrayList<Product>());
                } else {
                    ArrayList<Product> products = new ArrayList<>();
                    // Null entries are dropped. They can appear when a list is stored under
                    // numeric keys with gaps; for example, keys 0 and 2 may read back as [p0,
                    // null, p2] and are delivered as [p0, p2].
                    for (Product sku : skus) {
                        if (sku != null) {
                            products.add(sku);
                        }
                    }
                    callback.onDataReceived(products);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only here does a read failure skip node cleanup, because no request node exists
                // for this command.
                callback.onError(databaseError.getMessage());
            }
        });
    }

    /* Request Wallet Address */
    public static void requestWalletAddress(final Context context, final String publicKey,
                                            final String productId, final TransportService.DataCallbackAsync<CoinSubscription> callback) {
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        // The public key is stored under FIELD_KEY, not FIELD_PUBLIC_KEY, and executeCommand reads
        // it back from FIELD_KEY.
        intent.putExtra(FIELD_KEY, publicKey);
        intent.putExtra(FIELD_PRODUCT_ID, productId);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_WALLET_ADDRESS.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Sends the key and product id and delivers DONE mapped onto CoinSubscription. A DONE that
     * maps to null is passed on as null.
     */
    void requestWalletAddress(final DatabaseReference reference, final String publicKey,
                                              final String productId, final TransportService.DataCallbackAsync<Serializable> callback) {
        final Map<String, String> map = new HashMap<>();
        map.put(FIELD_KEY, publicKey);
        map.put(FIELD_PRODUCT_ID, productId);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        CoinSubscription subscription =
                                dataSnapshot.child(Request.Value.DONE.name()).getValue(CoinSubscription.class);
                        callback.onDataReceived(subscription);
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Request Bought Coin Skus */
    public static void requestBoughtCoinSkus(final Context context, final String walletToken, final Set<String> skuIds,
                                             final TransportService.DataCallbackAsync<List<String>> callback) {
        // skuIds must not be null, since copying it into an ArrayList throws NullPointerException
        // on null. The copy gives the extra the concrete ArrayList type that executeCommand casts
        // back to.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(FIELD_WALLET_TOKEN, walletToken);
        intent.putExtra(FIELD_SKU_IDS, new ArrayList<>(skuIds));
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_BOUGHT_PRODUCTS.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Sends the wallet token and the SKU id list. DONE is expected to hold a list of strings,
     * which is handed back as-is.
     */
    void requestBoughtCoinSkus(final DatabaseReference reference, final String walletToken,
                                               final ArrayList<String> skuIds, final TransportService.DataCallbackAsync<Serializable> callback) {
        final Map<String, Object> map = new HashMap<>();
        map.put(FIELD_WALLET_TOKEN, walletToken);
        // The list is copied again so that the request map holds its own instance.
        map.put(FIELD_SKU_IDS, new ArrayList<>(skuIds));

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // The GenericTypeIndicator keeps the String element type when DONE is read
                        // back as a list.
                        GenericTypeIndicator<ArrayList<String>> t =
                                new GenericTypeIndicator<ArrayList<String>>() {
                                };

                        ArrayList<String> list = dataSnapshot.child(Request.Value.DONE.name()).getValue(t);
                        // A DONE that gives a null list is thrown as Incorrect response and
                        // reported through onError.
                        if (list != null) {
                            callback.onDataReceived(list);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Request Server Date */
    public static void requestServerDate(final Context context, final TransportService.DataCallbackAsync<Long> callback) {
        // Carries only the command and the receiver. The date comes back as a Long.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_SERVER_DATE.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * NEW_REQUEST is set to ServerValue.TIMESTAMP, a placeholder the database replaces with its
     * own clock in milliseconds since the epoch. The answer the caller receives is still read from
     * DONE, not from this value.
     */
    void requestServerDate(final DatabaseReference reference,  final TransportService.DataCallbackAsync<Serializable> callback) {
        reference.child(Request.Value.NEW_REQUEST.name()).setValue(ServerValue.TIMESTAMP);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // DONE must hold an integer. A missing or null DONE value becomes
                        // Incorrect response, and a non-numeric one makes getValue throw; both
                        // reach onError.
                        Long serverDate = dataSnapshot.child(Request.Value.DONE.name()).getValue(Long.class);
                        if (serverDate != null) {
                            callback.onDataReceived(serverDate);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Register Node */
    public static void registerNode(final Context context, final String googleToken,
                                    final String walletToken, final String publicKey, final Boolean createNew,
                                    final TransportService.DataCallbackAsync<RegisterNode> callback) {
        // createNew is a boxed Boolean. executeCommand reads it back with getBooleanExtra using a
        // default of false.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.REGISTER_NODE.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);
        intent.putExtra(FIELD_GOOGLE_TOKEN, googleToken);
        intent.putExtra(FIELD_WALLET_TOKEN, walletToken);
        intent.putExtra(FIELD_PUBLIC_KEY, publicKey);
        intent.putExtra(FIELD_CREATE_NEW, createNew);

        context.startService(intent);
    }

    /**
     * The flag is sent in the request map as a Boolean next to the Google token, wallet token and
     * public key. DONE is mapped onto RegisterNode, and a null mapping is rejected as Incorrect
     * response.
     */
    void registerNode(final DatabaseReference reference, final String googleToken, final String walletToken,
                                      final String publicKey, final Boolean createNew,
                                      final TransportService.DataCallbackAsync<Serializable> callback) {
        final Map<String, Object> map = new HashMap<>();
        map.put(FIELD_GOOGLE_TOKEN, googleToken);
        map.put(FIELD_WALLET_TOKEN, walletToken);
        map.put(FIELD_PUBLIC_KEY, publicKey);
        map.put(FIELD_CREATE_NEW, createNew);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // Bean mapping from DONE's fields. A conversion failure throws into the
                        // catch and is reported as an error.
                        RegisterNode node = dataSnapshot.child(Request.Value.DONE.name()).getValue(RegisterNode.class);
                        if (node != null) {
                            callback.onDataReceived(node);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Get Agreement */
    public static void requestAgreement(final Context context, final TransportService.DataCallbackAsync<Agreement> callback) {
        // Carries only the command and the receiver. The result type is Agreement.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_AGREEMENT.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Writes the same placeholder NEW_REQUEST value as requestServerCertificate, and DONE is
     * mapped onto Agreement.
     */
    void requestAgreement(final DatabaseReference reference, final TransportService.DataCallbackAsync<Serializable> callback) {
        reference.child(Request.Value.NEW_REQUEST.name()).setValue(Request.Value.NEW_REQUEST.name());
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // A null mapping is thrown as Incorrect response. The node is deleted
                        // either way in finally.
                        Agreement agreement = dataSnapshot.child(Request.Value.DONE.name()).getValue(Agreement.class);
                        if (agreement != null) {
                            callback.onDataReceived(agreement);
                        } else {
                            throw new IllegalArgumentException("Incorrect response");
                        }
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Cancel Subscription */
    public static void requestCancelSubscription(final Context context, final String id,
                                                 final TransportService.DataCallbackAsync<Object> callback) {
        // The id is put under FIELD_KEY. The callback's type is Object because no content from
        // DONE is passed back.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(FIELD_KEY, id);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.CANCEL_SUBSCRIPTION.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Success is signalled by DONE simply being present. Its content is never read.
     */
    void requestCancelSubscription(final DatabaseReference reference, final String id,
                                                   final TransportService.DataCallbackAsync<Serializable> callback) {

        final Map<String, String> map = new HashMap<>();
        map.put(FIELD_KEY, id);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // An empty anonymous Serializable is the value passed as the success
                        // result, since the service-side callback accepts only Serializable.
                        callback.onDataReceived(new Serializable() {
                        });
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

    /* Crypto Cover */

    public static void requestCryptoCoverData(final Context context, final String id,
                                              final TransportService.DataCallbackAsync<CryptoCoverData> callback) {
        // The id is put under FIELD_KEY, as in requestCancelSubscription, and the result type is
        // CryptoCoverData.
        final Intent intent = new Intent(context, FirebaseTransportService.class);
        TransportServiceReceiver receiver = new TransportServiceReceiver(new Handler(context.getMainLooper()));
        receiver.setCallback(callback);
        intent.putExtra(FIELD_KEY, id);
        intent.putExtra(IntentTransportService.COMMAND, Request.Type.GET_CRYPTO_COVER_DATA.name());
        intent.putExtra(IntentTransportService.RECEIVER, receiver);

        context.startService(intent);
    }

    /**
     * Sends the id under FIELD_KEY and passes DONE mapped onto CryptoCoverData straight to the
     * callback, including a null result.
     */
    void requestCryptoCoverData(final DatabaseReference reference, final String id,
                                final TransportService.DataCallbackAsync<Serializable> callback) {

        final Map<String, String> map = new HashMap<>();
        map.put(FIELD_KEY, id);

        reference.child(Request.Value.NEW_REQUEST.name()).setValue(map);
        reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Request.Value.DONE.name())) {
                    reference.removeEventListener(this);
                    try {
                        // Conversion happens inside the try, so a DONE that cannot be mapped onto
                        // CryptoCoverData reaches the caller as an error message.
                        callback.onDataReceived(dataSnapshot.child(Request.Value.DONE.name()).getValue(CryptoCoverData.class));
                    } catch (Exception e) {
                        onError(e.getMessage());
                    } finally {
                        reference.setValue(null);
                    }
                }

                if (dataSnapshot.hasChild(Request.Value.ERROR.name())) {
                    String errorString = dataSnapshot.child(Request.Value.ERROR.name()).getValue(String.class);
                    onError(errorString);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                onError(databaseError.getMessage());
            }

            private void onError(String errorString) {
                reference.removeEventListener(this);
                reference.setValue(null);
                callback.onError(errorString);
            }
        });
    }

}
