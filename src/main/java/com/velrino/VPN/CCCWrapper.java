/*
 * Connects a native VPN client library to the app's Service. Requests arrive as Messages on a
 * dedicated HandlerThread (CCCThread), which sets parameters and starts native operations.
 * Commands that need a server first resolve its host, either directly when it is already an IP
 * literal or through Resolver, and finish in onResolved on the same thread with one reply. Native
 * code calls back into the private *_cb, sign_message and get_cert methods, which forward results
 * to the Service stored by registerCallbacks. Challenge and policy callbacks block on the
 * Service's responseLock until handleMessage notifies it for a type 3 message with arg2 == 1.
 */
package com.velrino.VPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.NetworkUtils;
import com.velrino.VPN.utils.PasswordUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

public class CCCWrapper implements Constants, Resolver.OnResolvedListener {

    private static final String NEMO_CCC = "NemoCCC";
    /**
     * Shared one-element reply returned to native code when no challenge answer is available;
     * CCCThread's constructor writes '\0' into its only slot.
     */
    private static final char[] EMPTY_CHAR_ARRAY = new char[1];
    /**
     * Handler bound to the "cccThread" looper; every native operation started from a message runs
     * on it, and onResolved re-posts to it.
     */
    CCCThread mCCCThread;
    private final Resolver mResolver;
    private final InputStream mLogStream;
    /**
     * Id of the pending Resolver request, or -1 when none. Only one id is tracked, so a cancel
     * (type 11) can only cancel the latest resolve.
     */
    private volatile int mCurrentRequest;
    /**
     * Null until registerCallbacks succeeds; every callback checks it and does nothing useful
     * while it is null.
     */
    private Service mServiceRef = null;
    private ParcelFileDescriptor mLogFD;
    private PrivateKey pKey = null;
    private java.security.cert.Certificate cert = null;

    private String mHost;
    /**
     * Name and value of the last sensitive setting applied by applyBundleParams, kept so pushAuth
     * can send it again before a type 26 connect.
     */
    private String mAuthAttribute = null;
    private char[] mAuthSecret = null;
    /**
     * Literal address from the last resolve, without any %scope suffix, re-sent as "host" before
     * types 26 to 28.
     */
    private String mResolvedHost;

    public CCCWrapper(Context context) {

        mCurrentRequest = -1;
        int[] fds = new int[2];
        // initLog must return 0 and fill fds; fds[0] becomes the stream returned by
        // getErrorStream.
        int ret = initLog(fds);
        if (ret != 0) {
            throw new RuntimeException("failed to initialize globals");
        }

        try {
            mLogFD = ParcelFileDescriptor.fromFd(fds[0]);
        } catch (IOException e) {
            L.error("IOExeception on ParcelFileDescriptor.fromfd()", e);
        }
        mLogStream = new ParcelFileDescriptor.AutoCloseInputStream(mLogFD);

        mResolver = new Resolver(context);

        // Starting the thread before getLooper() matters, because getLooper() waits for the looper
        // that start() creates.
        HandlerThread thread = new HandlerThread("cccThread");
        thread.start();
        mCCCThread = new CCCThread(thread.getLooper());
    }

    public static native String btoe(String b64hash);

    private native void setIpVersion(boolean useIpv4, boolean useIpv6);

    private native int preInit();

    public native String getError();

    /**
     * @param key   Field name, e.g login, to know what to expect
     * @param value The requested (or supplied) Field value.
     * @return 0 upon success
     */
    private native int set(String key, char[] value);

    private native int set(String key, String value);

    private native int tunnel();

    private native int renew();

    private native int verify();

    private native int reset();

    private native int enroll();

    private native int connect();

    private native int signout();

    private native int disconnect();

    private native int initLog(int[] fds);

    private native int setDebugLevel(int level);

    private native void finalizeCCC();

    private native int getRealms();

    private native int cancel();

    private native Object status(Object o);

    public native void setIfName(@NonNull String ifName);

    public native String setError(String errorMessage);

    /**
     * status() receives a fresh empty Bundle; any result that is not a Bundle, including null,
     * yields null.
     */
    Bundle getStatus() {

        Bundle arg = new Bundle();
        Object ret = status(arg);
        return ret instanceof Bundle ? (Bundle) ret : null;
    }

    @Keep
    private boolean callProtectSocket(int fd) {

        return mServiceRef != null && mServiceRef.protect(fd);
    }

    /**
     * Called from native code when a VERIFY operation completes.
     */
    private void verify_cb(int result,
                           String ipaddrs,
                           String resolvedIpAddr,
                           String searchDomain) {
        // mHost is the host name taken from the last host-based request, not the resolved literal.
        if (mServiceRef != null)
            mServiceRef.onVerifyResult(result, mHost, ipaddrs,
                    resolvedIpAddr, searchDomain);
        else
            L.error("In verify_cb(): internal error - I don't have a reference to the Service");
    }

    /**
     * The pair is held until a disconnect (10), reset (15) or cancel (11) clears it; sign_message
     * and get_cert read it.
     */
    void setCertAndKey(java.security.cert.Certificate clientCert,
                       PrivateKey clientKey) {
        cert = clientCert;
        pKey = clientKey;
    }

    private void new_cert_cb(int result,
                             String fingerprint,
                             long expires) {
        if (mServiceRef != null)
            mServiceRef.onNewCertificate(result, fingerprint, expires);
        else
            L.error("In new_cert_cb(): internal error - I don't have a reference to the Service");
    }

    private void clearCertAndKey() {
        cert = null;
        pKey = null;
    }

    /**
     * Called from native code. Signs the given data with the client private key.
     */
    private byte[] sign_message(byte[] nonce) {

        byte[] signedBytes = null;

        try {
            Signature sig = Signature.getInstance("NONEwithRSA");
            sig.initSign(pKey);
            sig.update(nonce);
            signedBytes = sig.sign();
        } catch (NoSuchAlgorithmException |
                InvalidKeyException |
                SignatureException e) {

            L.error("In sign_message_modern(): ", e);
        }

        return signedBytes;
    }


    /**
     * Called from native code, requesting the client certificate.
     *
     * @return DER-encoded certificate, or null if there is none
     */
    private byte[] get_cert() {

        if (cert == null) {

            L.error("In get_cert: I have no certificate.");
            return null;
        }
        byte[] ret;
        try {
            ret = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            ret = null;
            L.error("In get_cert:", e);
        }
        return ret;
    }


    /**
     * The name list is passed on only when connected is true and realms is non-null; otherwise the
     * Service gets null. The Service's return value goes back to native code, and 0 is returned
     * when no Service is registered.
     */
    private int realm_cb(boolean connected, @Nullable Object realms, @Nullable String selected) {
        L.debug("In CCCWrapper::realm_cb()");
        if (mServiceRef == null) {
            L.error("In realm_cb(): internal error - I don't have a reference to the Service");
            return 0;
        }
        ArrayList<String> realmsNames = null;
        if (connected && (realms != null)) {
            // Unchecked cast: native code must pass an ArrayList of Strings, or a later use of the
            // list fails.
            realmsNames = (ArrayList<String>) realms;
            L.verbose("In realm_cb(): got " + realmsNames.toString());
        }
        return mServiceRef.onRealms(connected, realmsNames, selected);
    }


    /**
     * Called from native code when a connect operation completes.
     */
    private void connect_cb(int connected,
                            String tuntype,
                            long[] dnslist,
                            long timeout,
                            long ip,
                            String alg,
                            int num_dnss,
                            long session_start,
                            final long bytes_in,
                            final long bytes_out,
                            final int pkts_in,
                            final int pkts_out,
                            boolean debugoutput,
                            boolean hasexpire,
                            boolean hasaccounting,
                            int accountintv,
                            int authchallenge) {
        if (mServiceRef == null) {
            L.error("In connect_cb(): internal error - I don't have a reference to the Service");
            return;
        }
        L.debug("connect_cb(): connected=" + connected);
        // The argument order differs from the native signature (tuntype and dnslist move after
        // bytes_out), so both lists must be kept in step when either changes.
        mServiceRef.onConnectResult(connected,
                timeout,
                ip,
                alg,
                num_dnss,
                session_start,
                bytes_in,
                bytes_out,
                tuntype,
                dnslist,
                pkts_in,
                pkts_out,
                debugoutput,
                hasexpire,
                hasaccounting,
                accountintv,
                authchallenge);

    }


    /**
     * Fills the Bundle handed in by native code and returns that same object, or null when it is
     * not a Bundle. Null tuntype, search_domain and alg are stored as "" so readers always find a
     * string under those keys.
     */
    private Bundle packStatus(
            Object bundle,
            String tuntype,
            String search_domain,
            String alg,
            long expiration,
            long om_addr,
            String peer,
            long dns1,
            long dns2,
            long dns3,
            long pkts_in,
            long bytes_in,
            long pkts_out,
            long bytes_out,
            long session_start,
            int auth_status) {
        Bundle ret;
        if (bundle instanceof Bundle) {
            ret = (Bundle) bundle;
        } else {
            L.error("In CCCWrapper::packStatus(): no bundle");
            return null;
        }
        ret.putLong("expiration", expiration);
        ret.putString("peer", peer);
        ret.putLong("om_addr", om_addr);
        if (tuntype != null) {
            ret.putString("tuntype", tuntype);
        } else {
            ret.putString("tuntype", "");
        }
        ret.putLong("dns1", dns1);
        ret.putLong("dns2", dns2);
        ret.putLong("dns3", dns3);
        if (search_domain != null) {
            ret.putString("search_domain", search_domain);
        } else {
            ret.putString("search_domain", "");
        }
        ret.putLong("pkts_out", pkts_out);
        ret.putLong("pkts_in", pkts_in);
        ret.putLong("bytes_out", bytes_out);
        ret.putLong("bytes_in", bytes_in);
        ret.putLong("session_start", session_start);

        if (alg != null) {
            ret.putString("alg", alg);
        } else {
            ret.putString("alg", "");
        }

        return ret;
    }


    /**
     * Runs on the thread that invoked it and blocks it until responseLock is notified. In this
     * file handleMessage does that for type 3 with arg2 == 1, after storing the answer.
     */
    private char[] chal_response_cb(String message, int ctype) {

        L.debug("chal_response_cb called: done=" + ctype);

        if (mServiceRef != null) {
            // The lock is held from the request to the wait, so an answer cannot notify first.
            synchronized (mServiceRef.responseLock) {
                mServiceRef.onChallengeRequest(message, ctype);
                try {
                    mServiceRef.responseLock.wait();
                } catch (InterruptedException e) {
                    L.error("In chal_response_cb(): wait() interrupted", e);
                    return EMPTY_CHAR_ARRAY;
                }
            }
            // The answer is read after the lock is released; a null answer, an interrupt or a
            // missing Service all return EMPTY_CHAR_ARRAY rather than null.
            char[] buffer = mServiceRef.cccDoer.getResponse();
            if (buffer != null) {
                L.debug("In chal_response_cb(): got reply");
                return buffer;
            }
            L.error("In chal_response_cb(): got a null response");
        } else {
            L.error("In chal_response_cb(): internal error - I don't have a reference to the Service");
        }
        return EMPTY_CHAR_ARRAY;
    }


    /**
     * Uses the same wait-on-responseLock handshake as chal_response_cb. The result is the
     * Service's getPolicyContinue() after the wake-up, or false when interrupted or when no
     * Service is registered.
     */
    private boolean policy_cb(
            boolean pass,
            boolean primary,
            int code,
            int strength) {

        if (mServiceRef != null) {
            synchronized (mServiceRef.responseLock) {
                mServiceRef.onPolicyRequest(
                        pass,
                        primary,
                        code,
                        strength);
                try {
                    mServiceRef.responseLock.wait();
                } catch (InterruptedException e) {
                    L.error("In policy_cb(): wait() interrupted", e);
                    return false;
                }
            }
            boolean ret = mServiceRef.cccDoer.getPolicyContinue();
            return ret;
        }
        return false;
    }


    /**
     * Called from native code when a tunnel operation completes.
     */
    private void tunnel_cb(int result) {
        if (mServiceRef != null)
            mServiceRef.onTunnelResult(result);
        else
            L.error("In tunnel_cb(): internal error - I don't have a reference to the Service");
    }

    private void upgrade_cb(
            int result,
            String newver,
            String url) {
        if (mServiceRef != null)
            mServiceRef.onUpgradeResult(result);
        else
            L.error("In upgrade_cb(): internal error - I don't have a reference to the Service");
    }


    private void tracert(String msg) {
        L.error("tracert: " + msg);
    }

    /**
     * Returns the native set() result, or -1 when no secret has been remembered; handleMessage
     * ignores this result.
     */
    private int pushAuth() {
        if ((mAuthAttribute != null) &&
                (mAuthSecret != null))
            return set(mAuthAttribute, mAuthSecret);
        return -1;
    }


    private boolean setCnAndFingerprint(String cn, String key) {
        // Short-circuit: when setting "cn" fails, "fingerprint" is not attempted.
        if ((set("cn", cn) != 0) ||
                (set("fingerprint", key) != 0)) {
            L.error("In CCCWrapper::setCNandFingerprint() " +
                    "error setting CN or fingerprint");
            return false;
        }
        return true;
    }

    /**
     * Writes to the private "NemoCCC" preferences file. A null key clears the whole file; a null
     * value only removes the key. apply() commits asynchronously.
     */
    private void save(String key, String value) {

        if (mServiceRef == null) {
            L.error("save: null service");
            return;
        }
        SharedPreferences sharedPref = mServiceRef.getSharedPreferences(NEMO_CCC, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        if (key != null) {
            if (sharedPref.contains(key)) {
                editor.remove(key);
            }

            if (value != null)
                editor.putString(key, value);
        } else {
            editor.clear();
        }
        editor.apply();
    }

    /**
     * The resolver and the native library get the same IPv4/IPv6 availability, so resolved
     * addresses match what the library may use.
     */
    public void setIpVersions(@NonNull NetworkUtils.IPVersions ipVersion) {
        if (mResolver != null) {
            mResolver.setIpVersions(ipVersion);
        }
        setIpVersion(ipVersion.ipv4Available, ipVersion.ipv6Available);
    }

    /**
     * preInit() must succeed before the Service is stored; on -1 the exception leaves mServiceRef
     * unchanged.
     */
    void registerCallbacks(Service service) {

        if (-1 == preInit()) {
            throw new RuntimeException("Failed to register callbacks");
        }
        mServiceRef = service;
    }

    void Stop() {
        finalizeCCC();
    }

    /**
     * Stream over fds[0] from initLog, for reading the native library's output.
     */
    InputStream getErrorStream() {
        return mLogStream;
    }

    void cleanseAuth() {
        if (mAuthSecret != null) {
            PasswordUtils.wipe(mAuthSecret);
        }
    }

    private String load(String key) {

        if (mServiceRef == null) {
            L.error("load: null service");
            return null;
        }
        SharedPreferences sharedPref = mServiceRef.getSharedPreferences(NEMO_CCC, Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }


    /**
     * Also called directly from handleMessage for IP literals; it is then already on the CCC
     * thread and runs at once.
     */
    @Override
    public void onResolved(InetAddress[] host, Object opaque) {
        // The resolver calls from its own thread; the native calls below run on the CCC thread.
        if (Looper.myLooper() != mCCCThread.getLooper()) {
            mCCCThread.post(() -> onResolved(host, opaque));
            return;
        }
        if (opaque instanceof DelayedRequest) {
            DelayedRequest delayedRequest = (DelayedRequest) opaque;
            int ret = -1;
            // Clears the pending id before any reply, so a later cancel does not try to cancel a
            // finished resolve.
            mCurrentRequest = -1;
            // ret stays -1 when resolution gave no addresses, so the reply reports failure with
            // getError().
            if (host != null && host.length > 0) {

                // InetAddress.toString() has the form "hostname/literal", with an empty hostname
                // when none is known. Taking the part after '/' keeps the literal, and cutting at
                // '%' drops an IPv6 scope id.
                String address = host[0].toString();
                address = address.split("/")[1];
                address = address.split("%")[0];
                mResolvedHost = address;

                ret = set("host", address);
                if (ret == 0) {
                    switch (delayedRequest.requestType) {
                        case 5:
                            ret = connect();
                            break;
                        case 7:
                            ret = enroll();
                            break;
                        case 8:
                            ret = renew();
                            break;
                        case 6:
                            ret = verify();
                            break;
                        case 30:
                            ret = getRealms();
                            break;
                        default:
                            // requestType indexes commandNames. Type 16 has already been mapped
                            // to 5.
                            L.error("In CCCWrapper: got unexpected request (" + Constants.commandNames[delayedRequest.requestType] + ")");
                            break;
                    }
                }
            }
            // The reply carries the possibly remapped requestType, so a client that sent 16
            // receives 5.
            Service.sendReply(ret == 0, ret,
                    (ret == 0) ? null : getError(),
                    delayedRequest.requestType,
                    4,
                    null,
                    delayedRequest.replyTo);
        } else {
            L.error("In onResolved(): internal error - opaque is not a message");
        }
    }

    public native int init();

    /**
     * A code other than ERR_GENERAL makes handleMessage reply with its message instead of the
     * native getError() text.
     */
    private enum ERROR_CODES {

        ERR_GENERAL("General error"),
        ERR_CCC_LIB("CCC lib error"),
        ERR_NO_HOST("No host name has been set"),
        ERR_INVALID("Invalid"),
        ERR_NO_RESOLVER("No resolver");


        final String message;

        ERROR_CODES(String msg) {
            this.message = msg;
        }
    }

    /**
     * Passed to Resolver as its opaque value so onResolved knows whom to answer and which
     * operation to start.
     */
    private static final class DelayedRequest {
        public Messenger replyTo;
        public int requestType;
    }

    final class CCCThread extends Handler {

        private CCCThread(Looper looper) {
            super(looper);
            // The empty reply is a single terminating character
            EMPTY_CHAR_ARRAY[0] = '\0';
        }

        /**
         * Applies only keys listed in Service.siteSettingKeys. After the first failing set() the
         * loop keeps going but sets nothing more, and that failure code is returned. Sensitive
         * keys are read as char arrays and remembered for pushAuth, so if several are present the
         * last one applied wins.
         */
        private int applyBundleParams(Bundle data) {
            int ret = 0;
            for (String key : data.keySet()) {
                if (ret == 0) {
                    if (Service.siteSettingKeys.contains(key)) {
                        boolean isSecret = Service.sensitiveKeys.contains(key);
                        if (isSecret) {
                            char[] buffer = data.getCharArray(key);
                            if (buffer != null) {
                                ret = set(key, buffer);
                                mAuthAttribute = key;
                                mAuthSecret = buffer;
                            } else {
                                L.debug("In CCCThread: unexpected value for key = " + key);
                            }
                        } else {
                            String value = data.getString(key);
                            if (value != null) {
                                ret = set(key, value);
                            } else {
                                // The key has a value that is not a String; it is skipped without
                                // changing ret.
                                Object o = data.get(key);
                                L.debug("In CCCThread: unexpected value for key = " + key +
                                        ((o != null) ? (" (value=" + o.toString() + ")") : ""));
                            }
                        }
                    }
                }
            }
            return ret;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean okToPassMessageToTheService = false;
            Bundle data = null;
            // Attention: instead of returning message in a normal way, a "completer" mechanism
            // is used. Since some CCC API's involve a resolve request in the first place,
            // clients are not really interested in the first async call to come back (where
            // domain name resolution is performed but no other meaningful result is expected).
            // To conceal those intermediate transactions from the clients, we hashed the idea
            // that making those single calls might take more than one step. In those cases,
            // only one message is passed to the service, at the very end:
            int ret = 0;
            ERROR_CODES err = ERROR_CODES.ERR_GENERAL;
            switch (msg.what) {
                case 3:

                    ret = applyBundleParams(msg.getData());
                    if (msg.arg2 == 1) {
                        // Wakes a callback blocked in chal_response_cb or policy_cb after the
                        // answer has been applied.
                        synchronized (mServiceRef.responseLock) {
                            mServiceRef.responseLock.notify();
                        }
                    }
                    okToPassMessageToTheService = true;
                    break;
                case 4:

                    data = msg.getData();
                    // A missing "debug" entry reads as 0.
                    ret = setDebugLevel(data.getInt("debug"));
                    okToPassMessageToTheService = true;
                    break;
                case 30:
                case 7:
                case 5:
                case 8:
                case 6:
                case 16:
                    data = msg.getData();
                    String remoteHost = data.getString("host");

                    // Stored before the null check, so a failed request still sets mHost to null.
                    mHost = remoteHost;

                    if (null == remoteHost) {
                        err = ERROR_CODES.ERR_NO_HOST;
                        ret = -10;
                        okToPassMessageToTheService = true;
                        break;
                    }
                    if (mCurrentRequest != -1) {
                        L.warning("In CCCWrapper: we have a resolve request (id=" + mCurrentRequest + "), id will be overwritten");
                    }

                    // The request is completed in onResolved()
                    DelayedRequest delayedRequest = new DelayedRequest();

                    delayedRequest.replyTo = msg.replyTo;
                    // Type 16 is handled exactly like 5 from here on.
                    delayedRequest.requestType = (msg.what == 16) ? 5 : msg.what;
                    if (Utils.isIpAddress(remoteHost)) {
                        try {
                            onResolved(InetAddress.getAllByName(remoteHost), delayedRequest);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    } else {
                        L.verbose("CCCWrapper: " + Constants.commandNames[msg.what] + " wait for resolve");
                        // The reply for this message comes from onResolved; none is sent here
                        // unless the resolver returns -1.
                        mCurrentRequest = mResolver.resolve(remoteHost, CCCWrapper.this, delayedRequest);
                        if (mCurrentRequest == -1) {
                            L.error("CCCWrapper: resolver not working!");
                            ret = -11;
                            err = ERROR_CODES.ERR_NO_RESOLVER;
                            okToPassMessageToTheService = true;
                        }
                    }
                    break;
                case 26:

                    // Sends the remembered secret again before connecting; the fall-through then
                    // runs the shared host, cn and fingerprint setup.
                    pushAuth();
                    // fall through
                case 27:
                case 28:
                    data = msg.getData();
                    if (!Utils.isEmpty(mResolvedHost)) {
                        set("host", mResolvedHost);
                    }
                    // A failure here is not fatal: the operation below still runs and its own
                    // result decides the reply.
                    if (!setCnAndFingerprint(data.getString("cn"),
                            data.getString("fingerprint"))) {
                        L.error("In CCCWrapper::handleMessage() failed setCNandFingerprint");
                    }

                    switch (msg.what) {
                        case 26:
                            ret = connect();
                            break;
                        case 27:
                            ret = enroll();
                            break;
                        case 28:
                            ret = renew();
                            break;
                        default:
                    }
                    okToPassMessageToTheService = true;
                    break;
                case 10:

                    clearCertAndKey();
                    ret = disconnect();
                    okToPassMessageToTheService = true;
                    break;
                case 14:

                    ret = tunnel();
                    okToPassMessageToTheService = true;
                    break;
                case 29:

                    // Unlike the other commands, signout sends no reply.
                    ret = signout();
                    break;
                case 15:

                    clearCertAndKey();
                    ret = reset();
                    okToPassMessageToTheService = true;
                    break;
                case 9:

                    // Sends the status Bundle as the reply data; ret stays 0, so this reply always
                    // reports success even when data is null.
                    data = getStatus();
                    okToPassMessageToTheService = true;
                    break;
                case 11:

                    clearCertAndKey();
                    int requestId = mCurrentRequest;
                    if (requestId != -1) {
                        // Cancels the pending resolve first so onResolved does not start an
                        // operation after the native cancel.
                        if (!mResolver.cancel(requestId)) {
                            L.warning("Failed to cancel resolve request with id= " + requestId);
                        }
                        mCurrentRequest = -1;
                    }
                    ret = cancel();
                    okToPassMessageToTheService = true;
                    break;
                default:
                    break;
            }
            if (okToPassMessageToTheService) {
                String errString = null;

                // A specific ERROR_CODES message wins; otherwise the native error text is fetched
                // only when ret is non-zero.
                if (err != ERROR_CODES.ERR_GENERAL) {
                    errString = err.message;
                } else {
                    if (ret != 0) {
                        errString = getError();
                    }
                }
                Service.sendReply(ret == 0, ret,
                        errString,
                        msg.what,
                        4,
                        data,
                        msg.replyTo);
            }
        }
    }
}
