/*
 * STAND-IN for the app's server, which cannot be had here. It seeds the Firebase stand-in's tree
 * (version, config, products) from server-data.json beside this file and answers every request
 * the app writes under requests/<instance token>/<TYPE>:<n>. Each NEW_REQUEST is taken once, in a
 * transaction, and the node is replaced by a DONE or an ERROR child computed from the request
 * (GET_SERVER, whose node holds the bare marker, is answered in the node itself with a server).
 * Certificates are issued for the sent public key and signed by this server's own root CA;
 * subscriptions exist only after an activation that billing (PlayStore.isPaid) or the coin network
 * (coins received at the address this server generated) confirms. The system property
 * velvitor.vnn.server ("host:port") replaces the VNN server in config and in GET_SERVER answers.
 * DatabaseStore starts it when the tree is first made and again on reset; its state is in memory.
 */
package stubs.server;

import com.android.billingclient.api.PlayStore;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.core.coins.LanravexMain;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.TransactionOutput;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * start writes the seed tree and the optional VNN override, attaches a listener on requests that
 * passes each added or changed installation to take, and schedules ca on THREAD so the root key is
 * made early. take answers each pending child inside a database transaction, and answer turns the
 * request type into a DONE node, or into an ERROR node when done throws Refusal. Accounts,
 * subscriptions and coin wallets live only in this object's maps, so each start begins with none.
 * The root CA is static and persists for the process, and every certificate chains to it.
 */
public final class RequestServer {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();
    private static final JsonObject DATA = load();
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "request-server");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object CA_LOCK = new Object();
    private static KeyPair caKey;
    private static X509Certificate caCert;

    /** "google:<token>" or "wallet:<address>" -> the node's public key (Base64). */
    private final Map<String, String> accounts = new HashMap<>();
    /** By purchase token, or by "<key>/<productId>" when paid in coins. */
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    /** "<key>/<productId>" -> the key of the address generated for paying that product. */
    private final Map<String, ECKey> wallets = new HashMap<>();

    private static final class Subscription {
        String key;
        String productId;
        long start;
        long expires;
        Long fixRate;
        String certificate;
    }

    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    public static void start() {
        DatabaseReference root = FirebaseDatabase.withEventTarget(THREAD).getReference();
        for (Map.Entry<String, JsonElement> e : DATA.getAsJsonObject("tree").entrySet()) {
            root.child(e.getKey()).setValue(GSON.fromJson(e.getValue(), Object.class));
        }
        Map<String, Object> vnn = vnnServer();
        if (vnn != null) root.child("config").child("server").setValue(vnn);
        RequestServer server = new RequestServer();
        root.child("requests").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                server.take(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                server.take(snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        THREAD.execute(RequestServer::ca);
    }

    private static JsonObject load() {
        try (InputStream in = RequestServer.class.getResourceAsStream("server-data.json")) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("server-data.json: " + e, e);
        }
    }

    /** The VNN server: from the setting velvitor.vnn.server if given, else null (the data's). */
    private static Map<String, Object> vnnServer() {
        String setting = System.getProperty("velvitor.vnn.server");
        if (setting == null || !setting.contains(":")) return null;
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("host", setting.substring(0, setting.lastIndexOf(':')));
        server.put("port", Long.parseLong(setting.substring(setting.lastIndexOf(':') + 1)));
        return server;
    }

    private static boolean pending(Object node) {
        if ("NEW_REQUEST".equals(node)) return true;
        if (!(node instanceof Map)) return false;
        Map<?, ?> map = (Map<?, ?>) node;
        // A request counts as pending while it is the bare marker or a map holding NEW_REQUEST
        // without DONE or ERROR. The check is repeated inside the transaction, so a node reported
        // by both onChildAdded and onChildChanged is answered once.
        return map.containsKey("NEW_REQUEST") && !map.containsKey("DONE") && !map.containsKey("ERROR");
    }

    /** Claims each waiting request of one installation and writes its answer in its place. */
    private void take(DataSnapshot installation) {
        for (DataSnapshot request : installation.getChildren()) {
            if (!pending(request.getValue())) continue;
            // Drops the last colon and what follows, so "REGISTER_NODE:2" gives "REGISTER_NODE",
            // and a key with no colon, such as "GET_SERVER", stays whole.
            final String type = request.getKey().replaceFirst(":[^:]*$", "");
            request.getRef().runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData current) {
                    Object node = current.getValue();
                    if (!pending(node)) return Transaction.abort();
                    current.setValue(answer(type, node));
                    return Transaction.success(current);
                }

                @Override
                public void onComplete(DatabaseError error, boolean committed, DataSnapshot data) {
                }
            });
        }
    }

    private Object answer(String type, Object node) {
        if ("GET_SERVER".equals(type)) {
            Map<String, Object> vnn = vnnServer();
            return vnn != null ? vnn : GSON.fromJson(DATA.getAsJsonArray("servers").get(0), Object.class);
        }
        Object body = node instanceof Map ? ((Map<?, ?>) node).get("NEW_REQUEST") : null;
        Map<?, ?> request = body instanceof Map ? (Map<?, ?>) body : Collections.emptyMap();
        try {
            return Collections.singletonMap("DONE", done(type, request));
        } catch (Refusal refusal) {
            return Collections.singletonMap("ERROR", refusal.getMessage());
        }
    }

    private Object done(String type, Map<?, ?> request) throws Refusal {
        long now = System.currentTimeMillis();
        long rate = DATA.get("rate").getAsLong();
        switch (type) {
            case "GET_SERVER_DATE":
                return now;
            case "GET_ROOT_CERTIFICATE":
                return encode(ca());
            case "GET_AGREEMENT":
                return GSON.fromJson(DATA.get("agreement"), Object.class);
            case "REGISTER_NODE":
                return register(request, now);
            case "ACTIVATE_SUBSCRIPTION": {
                Subscription s = activate(request, "store", now);
                // The older request form names no product and takes the certificate itself.
                return request.get("productId") == null ? s.certificate : Collections.singletonMap("certificate", s.certificate);
            }
            case "ACTIVATE_FIX_SUBSCRIPTION": {
                Subscription s = activate(request, "agreement", now);
                s.fixRate = rate;
                Map<String, Object> cert = new HashMap<>();
                cert.put("rate", rate);
                cert.put("certificate", s.certificate);
                return cert;
            }
            case "ACTIVATE_COIN_SUBSCRIPTION":
                return Collections.singletonMap("certificate", activate(request, "coin", now).certificate);
            case "GET_WALLET_ADDRESS": {
                String key = text(request, "key");
                String productId = text(request, "productId");
                publicKey(key);
                if (!products("coin").contains(productId) && !products("agreement").contains(productId)) {
                    throw new Refusal("Unknown product.");
                }
                ECKey wallet = wallets.get(key + "/" + productId);
                if (wallet == null) {
                    wallet = new ECKey();
                    wallets.put(key + "/" + productId, wallet);
                }
                Map<String, Object> subscription = new HashMap<>();
                subscription.put("address", wallet.toAddress(params()).toString());
                subscription.put("status", active(key, productId, now) != null || coinsReceived(key, productId) ? "PAID" : "AWAIT");
                return subscription;
            }
            case "GET_BOUGHT_PRODUCTS": {
                String key = accounts.get("wallet:" + text(request, "walletToken"));
                List<String> bought = new ArrayList<>();
                Object skuIds = request.get("skuIds");
                if (skuIds instanceof List) {
                    for (Object sku : (List<?>) skuIds) {
                        if (key != null && active(key, String.valueOf(sku), now) != null) bought.add(String.valueOf(sku));
                    }
                }
                return bought;
            }
            case "GET_ACTIVE_SUBSCRIPTIONS": {
                String key = text(request, "publicKey");
                if (key == null) throw new Refusal("INVALID_REQUEST");
                List<Map<String, Object>> subs = new ArrayList<>();
                long payDate = 0;
                for (Subscription s : subscriptions.values()) {
                    if (!s.key.equals(key) || s.expires < now) continue;
                    Map<String, Object> sub = new HashMap<>();
                    sub.put("productId", s.productId);
                    sub.put("expiredDate", s.expires);
                    subs.add(sub);
                    payDate = Math.max(payDate, s.start);
                }
                Map<String, Object> info = new HashMap<>();
                info.put("subs", subs);
                info.put("subsCount", subs.size());
                info.put("rate", rate);
                if (payDate > 0) info.put("payDate", payDate);
                return info;
            }
            case "CHECK_SUBSCRIPTION": {
                Subscription s = subscriptions.get(text(request, "token"));
                return s != null && s.productId.equals(text(request, "id")) && s.expires >= now;
            }
            case "CANCEL_SUBSCRIPTION": {
                String key = text(request, "key");
                if (!subscriptions.values().removeIf(s -> s.key.equals(key) && s.expires >= now)) {
                    throw new Refusal("No active subscription.");
                }
                return "CANCELLED";
            }
            case "GET_CRYPTO_COVER_DATA": {
                String key = text(request, "key");
                Subscription fix = null;
                for (Subscription s : subscriptions.values()) {
                    if (s.key.equals(key) && s.fixRate != null && s.expires >= now) fix = s;
                }
                Map<String, Object> cover = new HashMap<>();
                cover.put("enabled", fix != null);
                cover.put("rate", String.valueOf(rate));
                if (fix != null) {
                    cover.put("rateFix", String.valueOf(fix.fixRate));
                    // With a rate of 120 and a fixed rate of 100 the profit is 20; it is negative
                    // when the rate has fallen below the fixed one.
                    cover.put("profit", rate - fix.fixRate);
                    cover.put("expiredDate", fix.expires);
                }
                return cover;
            }
            default:
                throw new Refusal("INVALID_REQUEST");
        }
    }

    private Map<String, Object> register(Map<?, ?> request, long now) throws Refusal {
        String key = text(request, "publicKey");
        PublicKey publicKey = publicKey(key);
        List<String> names = new ArrayList<>();
        if (text(request, "googleToken") != null) names.add("google:" + text(request, "googleToken"));
        if (text(request, "walletToken") != null) names.add("wallet:" + text(request, "walletToken"));
        if (names.isEmpty()) throw new Refusal("NO_ACCOUNTS_PROVIDED");
        boolean known = false;
        for (String name : names) known |= accounts.containsKey(name);
        boolean createNew = Boolean.TRUE.equals(request.get("createNew"));
        if (createNew && known) throw new Refusal("ALREADY_REGISTERED");
        if (!createNew && !known) throw new Refusal("NOT_REGISTERED");
        for (String name : names) {
            String old = accounts.put(name, key);
            // A known account on a new key: its subscriptions move to that key.
            if (old != null) {
                for (Subscription s : subscriptions.values()) if (s.key.equals(old)) s.key = key;
            }
        }
        Map<String, Object> node = new HashMap<>();
        node.put("state", "OK");
        node.put("rootCert", encode(ca()));
        node.put("registeredCert", encode(issue(publicKey, names.get(0), now + 365 * DAY)));
        Subscription sub = active(key, null, now);
        if (sub != null) node.put("subCert", encode(issue(publicKey, "subscription " + sub.productId, sub.expires)));
        return node;
    }

    /** A subscription for the request's key, if billing or the coin network confirms payment. */
    private Subscription activate(Map<?, ?> request, String productType, long now) throws Refusal {
        String key = text(request, "key");
        PublicKey publicKey = publicKey(key);
        String token = text(request, "token");
        String productId = text(request, "productId");
        if (productId == null && "store".equals(productType)) {
            for (String id : products(productType)) if (PlayStore.isPaid(id, token)) productId = id;
            if (productId == null) throw new Refusal("Purchase not confirmed.");
        }
        if (!products(productType).contains(productId)) throw new Refusal("Unknown product.");
        boolean coins = "coin".equals(productType);
        if (coins ? !coinsReceived(key, productId) : !PlayStore.isPaid(productId, token)) {
            throw new Refusal(coins ? "Payment not received." : "Purchase not confirmed.");
        }
        Subscription s = new Subscription();
        s.key = key;
        s.productId = productId;
        s.start = now;
        s.expires = now + DATA.getAsJsonObject("days").get(productId).getAsLong() * DAY;
        s.certificate = encode(issue(publicKey, "subscription " + productId, s.expires));
        // Coin subscriptions are keyed by key and product, so activating the same product again
        // replaces the entry, and CHECK_SUBSCRIPTION, which looks up by purchase token, never
        // finds them.
        subscriptions.put(coins ? key + "/" + productId : token, s);
        return s;
    }

    private Subscription active(String key, String productId, long now) {
        Subscription found = null;
        for (Subscription s : subscriptions.values()) {
            if (s.key.equals(key) && s.expires >= now && (productId == null || productId.equals(s.productId))
                    && (found == null || s.expires > found.expires)) {
                found = s;
            }
        }
        return found;
    }

    private boolean coinsReceived(String key, String productId) {
        ECKey wallet = wallets.get(key + "/" + productId);
        JsonElement price = DATA.getAsJsonObject("coinPrices").get(productId);
        if (wallet == null || price == null) return false;
        Coin received = Coin.ZERO;
        for (TransactionOutput output : lanravex.network.CoinNetwork.get().getUnspentOutputs(wallet.toAddress(params()))) {
            received = received.add(output.getValue());
        }
        // Sums every unspent output at the generated address. With a price of "0.01", outputs of
        // 0.004 and 0.006 give exactly 0.01 and count as paid.
        return !received.isLessThan(Coin.parseCoin(price.getAsString()));
    }

    private static NetworkParameters params() {
        return LanravexMain.get().getNetworkParameters();
    }

    private static List<String> products(String productType) {
        List<String> ids = new ArrayList<>();
        for (JsonElement p : DATA.getAsJsonObject("tree").getAsJsonObject("products").getAsJsonObject(productType).getAsJsonArray("google")) {
            ids.add(p.getAsJsonObject().get("productId").getAsString());
        }
        return ids;
    }

    private static String text(Map<?, ?> request, String field) {
        Object value = request.get(field);
        return value == null || String.valueOf(value).isEmpty() ? null : String.valueOf(value);
    }

    private static PublicKey publicKey(String base64) throws Refusal {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new Refusal("INVALID_REQUEST");
        }
    }

    /** The root CA, made once per process. */
    private static X509Certificate ca() {
        synchronized (CA_LOCK) {
            if (caCert != null) return caCert;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, new SecureRandom());
                caKey = generator.generateKeyPair();
                caCert = sign(caKey.getPublic(), "Velvitor Root CA", System.currentTimeMillis() + 3650 * DAY, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return caCert;
        }
    }

    private static X509Certificate issue(PublicKey subject, String name, long notAfter) {
        try {
            return sign(subject, name, notAfter, ca());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate sign(PublicKey subject, String name, long notAfter, X509Certificate issuer) throws Exception {
        X500NameBuilder subjectName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name);
        // With no issuer the certificate is self-signed and uses its own name as issuer. Either
        // way it is signed with caKey, which is why issue calls ca() first.
        JcaX509v3CertificateBuilder builder = issuer == null
                ? new JcaX509v3CertificateBuilder(subjectName.build(), new BigInteger(64, new SecureRandom()),
                new Date(), new Date(notAfter), subjectName.build(), subject)
                : new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(), new Date(notAfter), subjectName.build(), subject);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    private static String encode(X509Certificate certificate) {
        try {
            return Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
