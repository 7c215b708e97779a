/*
 * Stand-in for the native VPN engine "nemo" behind CCCWrapper. It keeps what the app sets, plays
 * the gateway of the profile (see Gateway) and answers the way the engine does: a command returns
 * at once and its result comes back later, from the engine's own thread, through CCCWrapper's
 * callbacks. Its log lines reach the app through the stream that initLog hands out.
 */
package nemo;

import android.os.Bundle;

import com.velrino.VPN.CCCWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@Implements(CCCWrapper.class)
public class ShadowCCCWrapper {
    @RealObject
    private CCCWrapper real;

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, char[]> secrets = new HashMap<>();
    private final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nemo");
        t.setDaemon(true);
        return t;
    });
    private volatile String error = "";
    private volatile OutputStream log;
    private boolean connected;
    private long sessionStart;
    private String user;

    @Implementation
    protected int initLog(int[] fds) {
        try {
            File fifo = File.createTempFile("nemo", ".log");
            fifo.delete();
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) return -1;
            fds[0] = ShadowLogPipe.register(fifo);
            Thread writer = new Thread(() -> {
                try {
                    log = new FileOutputStream(fifo);
                } catch (IOException e) {
                    log = null;
                }
            }, "nemo-log");
            writer.setDaemon(true);
            writer.start();
            return 0;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    private void log(String line) {
        OutputStream out = log;
        if (out == null) return;
        try {
            synchronized (this) {
                out.write(("D" + line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            log = null;
        }
    }

    @Implementation
    protected int preInit() {
        return 0;
    }

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected int set(String key, String value) {
        values.put(key, value);
        return 0;
    }

    @Implementation
    protected int set(String key, char[] value) {
        secrets.put(key, value == null ? null : value.clone());
        return 0;
    }

    @Implementation
    protected String getError() {
        return error;
    }

    @Implementation
    protected String setError(String message) {
        error = message;
        return message;
    }

    @Implementation
    protected void setIfName(String ifName) {
        log("interface " + ifName);
    }

    @Implementation
    protected void setIpVersion(boolean ipv4, boolean ipv6) {
        log("ip versions " + ipv4 + "/" + ipv6);
    }

    @Implementation
    protected int setDebugLevel(int level) {
        log("debug level " + level);
        return 0;
    }

    @Implementation
    protected void finalizeCCC() {
        engine.shutdownNow();
        OutputStream out = log;
        log = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Implementation
    protected static String btoe(String hex) {
        return Gateway.btoe(hex);
    }

    /** Runs an operation on the engine's thread; the caller learns its result from a callback. */
    private int start(Runnable operation) {
        engine.execute(() -> {
            try {
                operation.run();
            } catch (RuntimeException e) {
                log("engine failure " + e);
            }
        });
        return 0;
    }

    private void callback(String name, Object... typesAndValues) {
        ClassParameter<?>[] params = new ClassParameter<?>[typesAndValues.length / 2];
        for (int i = 0; i < params.length; i++) {
            params[i] = new ClassParameter<>((Class) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
        }
        ReflectionHelpers.callInstanceMethod(real, name, params);
    }

    private void save(String key, String value) {
        callback("save", String.class, key, String.class, value);
    }

    /** The gateway is reached when the address set resolves from its host, on its port. */
    private boolean reachGateway(Gateway gateway) {
        String port = values.get("port");
        try {
            if (port == null || Integer.parseInt(port) == Integer.parseInt(gateway.get("port"))) {
                InetAddress set = InetAddress.getByName(values.get("host"));
                for (InetAddress a : InetAddress.getAllByName(gateway.get("host"))) {
                    if (a.equals(set)) return true;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        error = "failed to connect to gateway " + values.get("host") + ":" + port;
        return false;
    }

    @Implementation
    protected int verify() {
        return start(() -> {
            Gateway gateway = Gateway.get();
            int result = -1;
            if (reachGateway(gateway)) {
                try {
                    X509Certificate leaf = gateway.leaf();
                    // The chain as the app reads it (IdpAuthFragment): its root CA first.
                    StringBuilder chain = new StringBuilder();
                    for (X509Certificate c : gateway.chain) {
                        if (chain.length() > 0) chain.insert(0, '\n');
                        chain.insert(0, Gateway.encode(c));
                    }
                    boolean trusted = gateway.trusts(values.get("fingerprint"));
                    ArrayList<String> reasons = new ArrayList<>();
                    if (!trusted) reasons.add("CA_NOT_IN_OS_CERTS_DB");
                    try {
                        leaf.checkValidity();
                    } catch (java.security.cert.CertificateException e) {
                        reasons.add("GW_CERT_EXPIRED");
                    }
                    save("cn", Gateway.commonName(leaf));
                    save("fingerprint", Gateway.fingerprint(leaf.getEncoded()));
                    save("cacert", chain.toString());
                    save("trusted", Boolean.toString(trusted));
                    save("reasons", reasons.toString());
                    result = 0;
                } catch (java.security.GeneralSecurityException e) {
                    error = "bad gateway certificate";
                }
            }
            log("verify " + values.get("host") + " result " + result);
            callback("verify_cb", int.class, result, String.class, values.get("host"), String.class, values.get("host"), String.class, gateway.get("search.domain"));
        });
    }

    @Implementation
    protected int getRealms() {
        return start(() -> {
            Gateway gateway = Gateway.get();
            boolean ok = reachGateway(gateway);
            ArrayList<String> realms = new ArrayList<>();
            if (ok) {
                try {
                    JSONArray list = new JSONArray(gateway.get("realms"));
                    for (int i = 0; i < list.length(); i++) realms.add(list.getJSONObject(i).toString());
                } catch (org.json.JSONException e) {
                    ok = false;
                    error = "bad realms";
                }
            }
            callback("realm_cb", boolean.class, ok, Object.class, realms, String.class, gateway.get("realms.id"));
        });
    }

    /** A connect whose pinned fingerprint is not the gateway's is reported as 2, to be verified. */
    @Implementation
    protected int connect() {
        return start(() -> {
            Gateway gateway = Gateway.get();
            int result = authenticate(gateway);
            log("connect " + user + " result " + result);
            long now = System.currentTimeMillis() / 1000;
            connected = result == 1;
            sessionStart = now;
            long[] dns = {ip(gateway.get("dns"))};
            callback("connect_cb", int.class, result, String.class, values.get("tuntype"), long[].class, dns,
                    long.class, Long.parseLong(gateway.get("session.seconds")), long.class, ip(gateway.get("office.address")),
                    String.class, "AES-256", int.class, 1, long.class, now, long.class, 0L, long.class, 0L,
                    int.class, 0, int.class, 0, boolean.class, false, boolean.class, true, boolean.class, false,
                    int.class, 0, int.class, 0);
        });
    }

    private int authenticate(Gateway gateway) {
        if (!reachGateway(gateway)) return 0;
        if (!pinned(gateway)) {
            error = "gateway certificate must be verified";
            return 2;
        }
        String auth = values.get("auth");
        List<JSONObject> factors = gateway.factors(values.get("login_opt"));
        if (values.get("login_opt") != null && !values.get("login_opt").isEmpty() && factors.isEmpty()) {
            // The site logs in to a realm that the gateway no longer lists.
            error = "Login options on gw have changed";
            return 0;
        }
        JSONObject first = factors.isEmpty() ? null : factors.get(0);
        if (first != null && "AUTH_METHOD_IDENTITY_PROVIDER".equals(first.optString("authMethodType"))) {
            String session = Long.toHexString(new SecureRandom().nextLong());
            char[] token = ReflectionHelpers.callInstanceMethod(real, "chal_response_cb",
                    ClassParameter.from(String.class, "https://" + gateway.get("host") + "/idp/signin?session=" + session),
                    ClassParameter.from(int.class, 4));
            if (!gateway.idpToken(session).equals(new String(token).trim())) {
                error = "Access denied - identity provider sign-in failed";
                return 0;
            }
            user = "idp:" + session;
            return 1;
        }
        if ("c".equals(auth) || "t".equals(auth)) {
            X509Certificate cert = "c".equals(auth) ? Gateway.readP12(values.get("p12file"), secrets.get("p12pass")) : keyChainCertificate();
            if (cert == null || !gateway.issued(cert)) {
                error = "certificate rejected by gateway";
                return 0;
            }
            user = Gateway.commonName(cert);
            if ("c".equals(auth) && !policyAccepted(gateway)) {
                error = "certificate password does not meet the gateway policy";
                return 0;
            }
        } else {
            user = values.get("user");
            if (!gateway.accepts(user, first, secrets.get("password"))) {
                error = "Access denied - wrong user name or password";
                return 0;
            }
        }
        for (JSONObject factor : factors.subList(Math.min(1, factors.size()), factors.size())) {
            char[] answer = ReflectionHelpers.callInstanceMethod(real, "chal_response_cb",
                    ClassParameter.from(String.class, factor.optString("customDisplayHeader", factor.optString("authMethodType"))),
                    ClassParameter.from(int.class, 2));
            if (!gateway.accepts(user, factor, answer)) {
                error = "Access denied - wrong answer to the next factor";
                return 0;
            }
        }
        String challenge = gateway.get("challenge." + user);
        if (challenge != null) {
            String[] parts = challenge.split("\\|", 2);
            char[] response = ReflectionHelpers.callInstanceMethod(real, "chal_response_cb",
                    ClassParameter.from(String.class, parts[0]), ClassParameter.from(int.class, 4));
            if (!parts[1].equals(new String(response).trim())) {
                error = "Access denied - wrong response";
                return 0;
            }
        }
        String message = gateway.get("message." + user);
        if (message != null) {
            ReflectionHelpers.callInstanceMethod(real, "chal_response_cb",
                    ClassParameter.from(String.class, message), ClassParameter.from(int.class, 1));
        }
        return 1;
    }

    /** True when the client set this gateway's fingerprint, the one it verified and trusts. */
    private boolean pinned(Gateway gateway) {
        return Gateway.fingerprint(encoded(gateway.leaf())).equals(values.get("fingerprint"));
    }

    /** A token login proves the key: the client signs a fresh nonce with it. */
    private X509Certificate keyChainCertificate() {
        try {
            byte[] der = ReflectionHelpers.callInstanceMethod(real, "get_cert");
            if (der == null) return null;
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            byte[] signed = ReflectionHelpers.callInstanceMethod(real, "sign_message", ClassParameter.from(byte[].class, nonce));
            Signature check = Signature.getInstance("NONEwithRSA");
            check.initVerify(cert.getPublicKey());
            check.update(nonce);
            return signed != null && check.verify(signed) ? cert : null;
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }

    private boolean policyAccepted(Gateway gateway) {
        String policy = gateway.get("policy");
        if (policy == null) return true;
        String[] p = policy.split(",");
        return ReflectionHelpers.<Boolean>callInstanceMethod(real, "policy_cb",
                ClassParameter.from(boolean.class, Boolean.parseBoolean(p[0])), ClassParameter.from(boolean.class, Boolean.parseBoolean(p[1])),
                ClassParameter.from(int.class, Integer.parseInt(p[2])), ClassParameter.from(int.class, Integer.parseInt(p[3])));
    }

    private static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static long ip(String dotted) {
        long ip = 0;
        for (String part : dotted.split("\\.")) ip = (ip << 8) | Long.parseLong(part);
        return ip;
    }

    @Implementation
    protected int tunnel() {
        return start(() -> {
            int result = connected && values.get("tunfd") != null ? 0 : -1;
            if (result != 0) error = "no tunnel to bring up";
            callback("tunnel_cb", int.class, result);
        });
    }

    @Implementation
    protected Object status(Object bundle) {
        Gateway gateway = Gateway.get();
        Bundle b = ReflectionHelpers.callInstanceMethod(real, "packStatus",
                ClassParameter.from(Object.class, bundle), ClassParameter.from(String.class, values.get("tuntype")),
                ClassParameter.from(String.class, gateway.get("search.domain")), ClassParameter.from(String.class, "AES-256"),
                ClassParameter.from(long.class, connected ? sessionStart + Long.parseLong(gateway.get("session.seconds")) : 0L),
                ClassParameter.from(long.class, connected ? ip(gateway.get("office.address")) : 0L),
                ClassParameter.from(String.class, values.get("host")), ClassParameter.from(long.class, ip(gateway.get("dns"))),
                ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, connected ? sessionStart : 0L), ClassParameter.from(int.class, connected ? 1 : 0));
        if (b != null) {
            b.putLongArray("route", new long[]{ip(gateway.get("office.address")) & 0xFFFF0000L, 16});
            b.putBoolean("route_all", false);
            b.putInt("tunmtu", 1400);
        }
        return b;
    }

    /** Enroll issues a certificate to the user that the registration key names. */
    @Implementation
    protected int enroll() {
        return start(() -> {
            Gateway gateway = Gateway.get();
            char[] key = secrets.get("regkey");
            String owner = key == null ? null : gateway.get("regkey." + new String(key).replace(" ", "").toLowerCase());
            if (owner == null) error = "invalid registration key";
            issue(gateway, owner);
        });
    }

    /** Renew issues a new certificate to the owner of the current one. */
    @Implementation
    protected int renew() {
        return start(() -> {
            Gateway gateway = Gateway.get();
            X509Certificate old = Gateway.readP12(values.get("p12file"), secrets.get("p12pass"));
            if (old == null || !gateway.issued(old)) error = "certificate cannot be renewed";
            issue(gateway, old == null ? null : Gateway.commonName(old));
        });
    }

    /** Issues the certificate; one asked for with another gateway's fingerprint is answered with 2, to be verified. */
    private void issue(Gateway gateway, String owner) {
        int result = -1;
        long expires = 0;
        String fingerprint = "";
        boolean reached = reachGateway(gateway);
        if (reached && !pinned(gateway)) {
            error = "gateway certificate must be verified";
            result = 2;
        } else if (reached && owner != null) {
            try {
                X509Certificate cert = gateway.issue(owner, values.get("p12file"), secrets.get("p12pass"));
                save("subject", "/O=Velrino Test Gateway/CN=" + owner);
                fingerprint = Gateway.fingerprint(cert.getEncoded());
                expires = cert.getNotAfter().getTime() / 1000;
                result = 0;
            } catch (Exception e) {
                error = "certificate could not be written: " + e.getMessage();
            }
        }
        log("new certificate for " + owner + " result " + result);
        callback("new_cert_cb", int.class, result, String.class, fingerprint, long.class, expires);
    }

    @Implementation
    protected int disconnect() {
        connected = false;
        values.remove("tunfd");
        log("disconnect");
        return 0;
    }

    @Implementation
    protected int reset() {
        connected = false;
        values.clear();
        for (char[] s : secrets.values()) if (s != null) Arrays.fill(s, '\0');
        secrets.clear();
        return 0;
    }

    @Implementation
    protected int cancel() {
        return 0;
    }

    @Implementation
    protected int signout() {
        return 0;
    }
}
