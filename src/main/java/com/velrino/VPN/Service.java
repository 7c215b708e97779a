/*
 * Runs a VPN client as an Android VpnService, with an engine reached through CCCWrapper doing the
 * gateway work. Client requests arrive as Messages through serviceMessenger and are copied by
 * CCCHandler onto the cccDoer thread. There they are tracked one at a time as currentRequest with
 * a timeout and passed to the engine thread with sendCCC. Engine callbacks such as
 * onConnectResult, onVerifyResult and onTunnelResult post their work back to cccDoer, which
 * answers the waiting client with sendReply. The synchronized changeState state machine turns
 * connectivity broadcasts, alarms, engine results and disconnects into connects, reconnects and
 * session-expiry timers, and refreshes the home-screen widgets after every event. Site settings
 * and the active site's certificate record are shared maps guarded by siteLock, while
 * currentRequest writes and state changes hold the Service monitor.
 */
package com.velrino.VPN;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.http.X509TrustManagerExtensions;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.utils.CertUtils;
import com.velrino.VPN.utils.ExecUtils;
import com.velrino.VPN.utils.NetworkUtils;
import com.velrino.VPN.utils.OSUtils;
import com.velrino.VPN.utils.PasswordUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectRunnable;
import unnamed.LifecycleRunnable;
import unnamed.StringHelpers;
import unnamed.ViewPropertyMappers;

/**
 * Implements Constants so its codes, commandNames and enums can be used unqualified, and listens
 * for changes to its own "Nemo" preferences, registered in onCreate. The static instance field
 * lets AlarmReceiver reach the running service; onCreate sets it.
 */
public class Service extends VpnService implements Constants, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Binder handed to the system when it binds with the android.net.VpnService action (see
     * onBind). A transaction with code LAST_CALL_TRANSACTION is taken as a revoke and runs
     * onRevoke on the calling binder thread; every other code returns false without being handled.
     */
    public class BinderCallback extends Binder {
        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return false;
        }
    }

    /**
     * Handles only intents without an action, which is the form of the alarm built in
     * scheduleAuthExpiration. The expiry work is posted to cccDoer so it runs on that thread. If
     * the service or its handler is gone, the alarm is ignored, and any throwable is logged rather
     * than propagated.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() == null) {
                try {
                    // A missing extra yields -1, which matches no command, so a broadcast without
                    // the extra falls through silently.
                    int cmd = intent.getIntExtra(ALARM_TYPE, -1);
                    if (cmd == AUTH_EXP_REQ) {
                        Service srv = Service.instance;
                        if (srv == null) {
                            L.warning("Service: received AUTH_EXP_REQ alarm but instance is null.", null);
                            return;
                        }
                        Handler dos = srv.cccDoer;
                        if (dos == null) {
                            L.warning("Service: received AUTH_EXP_REQ alarm but CCCDoer is null", null);
                            return;
                        }
                        dos.post(srv.authExpiryTask);
                    }
                } catch (Throwable t) {
                    L.warning("Service" + "onReceive: <" + intent.getExtras() + "> - <" + t + ">", null);
                }
            }
        }
    }

    /**
     * Plain holder of flags and an error text that callers fill and read; resetRequested starts
     * false like any unassigned boolean field.
     */
    public static class HandleStatus {
        public boolean resetRequested;
        public boolean pending = false;
        public boolean cancelled = false;
        public boolean hasData = false;
        public String errorMessage = null;
    }

    /**
     * The last transport the connectivity receiver settled on. Each broadcast is compared with it
     * so that only real changes raise an event; a repeated broadcast for the current transport
     * changes nothing.
     */
    public enum network {
        NONE,
        WIFI,
        MOBILE
    }

    /**
     * A Handler on the cmThread looper made in onCreate; it is passed to registerReceiver so
     * connectivityReceiver runs on that thread rather than the main thread. It adds no behavior of
     * its own.
     */
    public static final class ConnectMngr extends Handler {
        public ConnectMngr(Looper looper) {
            super(looper);
        }
    }

    /**
     * Native method, called once from onCreate with a "NAME=value" string after the library
     * directory has been appended to LD_LIBRARY_PATH.
     */
    private native void putenv(String val);

    /**
     * Sends a one-way notice. A null target makes it a no-op, and a null bundle is replaced by an
     * empty one so the receiver can always call getData. A RemoteException, which a dead client
     * raises, is reported and swallowed. updateWidgets uses it for code 101 and onRevoke for code
     * 100.
     */
    public static void sendToMessenger(Messenger target, int what, int state, Bundle data) {
        if (target == null) return;

        if (data == null) data = new Bundle();

        Message outMsg = Message.obtain();
        outMsg.what = what;
        outMsg.arg1 = state;

        outMsg.setData(data);

        try {
            target.send(outMsg);
        } catch (RemoteException e) {
            L.error("service reply", e);
        }
    }

    /**
     * Answers a client: what carries the request code, arg1 the flag (every caller in this file
     * passes 2), and arg2 is 1 for success or 0 for failure. A non-zero code adds error_code and
     * error_msg, modifying the caller's bundle in place. For example sendReply(false, -1, "request
     * timed-out", 5, 2, null, client) delivers what 5, arg1 2, arg2 0 and a bundle holding -1 and
     * that text. A null replyTo drops the reply.
     */
    public static void sendReply(boolean success, int code, String error_msg, int type, int flag, Bundle data, Messenger replyTo) {
        if (replyTo != null) {
            Message rMsg = Message.obtain();
            rMsg.arg1 = flag;
            if (success)
                rMsg.arg2 = 1;
            else
                rMsg.arg2 = 0;
            rMsg.what = type;
            // A bundle is created only when an error must be added; with code 0 and no bundle the
            // message goes out with no data, which is why setData is guarded below.
            if (data == null && code != 0) data = new Bundle();
            if (code != 0) {
                data.putInt("error_code", code);
                data.putString("error_msg", error_msg);
            }
            if (data != null)
                rMsg.setData(data);
            try {
                replyTo.send(rMsg);
            } catch (RemoteException e) {
                L.error("In sendReply(): error on send", e);
            }
        }
    }

    /**
     * Request codes that a cancel (11) may abort; case 11 and CCCDoer.clearRequest consult it. The
     * elements are Integer objects, so contains(request.what) autoboxes the int and matches by
     * value.
     */
    public static final List cancellableRequests = Arrays.asList(new Integer[]{5, 6, 7, 8, 12, 19, 23, 99});

    public static final List siteSettingKeys = Arrays.asList(
            "host",
            "port",
            "fingerprint",
            "cn",
            "auth",
            "user",
            "p12file",
            "password",
            "p12pass",
            "regkey",
            "tuntype",
            "cacert",
            "tunfd",
            "wifi_ifaddr",
            "osname",
            "osver",
            "devid",
            "clname",
            "clver",
            "clbuild",
            "devname",
            "devtype",
            "devtypeextended",
            "macAddress",
            "tcpTimeout",
            "login_opt",
            "loginOptionsMD5"
    );
    /**
     * A subset of siteSettingKeys: every entry here also appears in that list.
     */
    public static final List sensitiveKeys = Arrays.asList(
            "password",
            "p12pass",
            "regkey"
    );

    /**
     * The client that started the current connect or reconnect, set in handleMessage for requests
     * that did not come from the service itself. disconnectWithError clears it, which is why
     * onRevoke copies it before calling disconnect; onRequestTimeout and waitingClient fall back
     * to it.
     */
    public Messenger connectReplyTo = null;
    /**
     * Registered by request 17 and cleared by 18; updateWidgets sends it code 101 with the state
     * ordinal on every refresh.
     */
    public Messenger infrastructureReplyTo = null;
    /**
     * The client of a STATUS request made while CONNECTED, whose answer must come from the engine;
     * the engine's reply for code 9 answers it and clears it.
     */
    public volatile Messenger statusReplyTo = null;

    /**
     * Session end in seconds since the epoch, taken from the tunnel bundle's "expiration";
     * scheduleAuthExpiration multiplies it by 1000 for the alarm.
     */
    public long sessionExpiration = 0L;
    /**
     * Changed by connectivityReceiver and by changeState when it drops to NO_INTERNET. It starts
     * at NONE, so the first connected broadcast counts as a new network.
     */
    public network networkState = network.NONE;
    /**
     * Guarded by onlineLock; onCreate sets it from its first connectivity check.
     */
    public boolean isOnline;
    public final Object onlineLock = new Object();

    /**
     * Value the alarm intent carries under ALARM_TYPE; AlarmReceiver acts only when the extra
     * equals it.
     */
    private final static int AUTH_EXP_REQ = 1337;
    private final static String ALARM_TYPE = "alarm_type";

    /**
     * Counts reconnect attempts made from RECONNECT_WAIT. It picks the retry delay in RECONNECTING
     * and, above 50, lets a site without auto-reconnect give up. Each successful connect and
     * several disconnect paths reset it to 0.
     */
    public int retryCount = 0;
    /**
     * Exponent for scheduleConnect's backoff: ERROR and NETWORK_ERROR in CONNECTING raise it when
     * a retry will follow, and a successful connect from CONNECTING resets it.
     */
    public int consecutiveErrors = 0;

    /**
     * Assigned only inside changeState, which holds the Service monitor; other methods read it
     * without that lock. Its ordinal is what clients receive as "status", so the order of
     * vpnServiceState is part of that exchange.
     */
    public vpnServiceState state = vpnServiceState.DISCONNECTED;
    /**
     * Monitor on which every notify in this file is issued, to wake whoever waits for a challenge
     * answer, a policy decision or a GUI check.
     */
    public final Object responseLock = new Object();
    /**
     * The single outstanding request; handleMessage refuses most new requests while it is set.
     * Writes go through setCurrentRequest or blocks synchronized on the Service, and volatile lets
     * engine callbacks and timeouts read the latest record.
     */
    public volatile MsgRecord currentRequest = null;
    public int counter = 0;
    public CCCWrapper cccWrapper;
    /**
     * The active site's settings map, guarded by siteLock. getActiveSiteSettings or
     * loadCurrentSiteSettings replace it, putSiteSetting and setConnectedFlag change it in place,
     * and it stays null until a site is loaded.
     */
    public Map siteSettings;
    public SharedPreferences prefs;
    public boolean alwaysOn = false;
    public boolean autoReconnect = true;

    /**
     * Static timeout for engine requests, 90 s by default. setRequestsTimeout raises it to the
     * site's tcpTimeout when that is larger and recomputes it only when the site name changes.
     */
    public static int requestTimeoutMs = 90000;
    /**
     * Kept so cancelSessionExpiration can cancel the alarm with the same PendingIntent.
     */
    public PendingIntent alarmIntent = null;
    /**
     * The engine's status bundle for the live session, stored by onConnectResult; updateWidgets
     * and onTunnelResult hand out copies of it.
     */
    public Bundle sessionBundle;
    public boolean expirationPending;
    /**
     * The established interface, non-null while a tunnel exists; establishTunnel, changeState and
     * onRevoke close it through stopVpnTunnel.
     */
    public ParcelFileDescriptor tunnelFd;
    public final Object siteLock = new Object();
    public CCCDoer cccDoer;
    /**
     * Certificate record for the active site as set by getCertInfo; null when the site has no
     * certificate or none was found. Guarded by siteLock.
     */
    public Map certInfo;
    /**
     * True while a gateway credential check started by arg1 20 to 22 awaits the client's answer
     * (23, 24 or 25); handleSpecialInteractions and onVerifyResult clear it.
     */
    public boolean credsInvalid = false;
    /**
     * Shape of the password from the latest connect that carried p12pass, tested by
     * onPolicyRequest against the gateway's policy; null when that request's p12pass was null.
     */
    public PasswordUtils.PasswordCharacteristics passwordCharacteristics;

    /**
     * Fixed instances so the same object can be posted to cccDoer and later removed with
     * removeCallbacks: AlarmReceiver posts authExpiryTask, RECONNECTING's retry posts
     * reconnectTask, and setReconnectExpirationIfNeeded posts reconnectExpiryTask.
     */
    public final ServiceEventRunnable authExpiryTask = new ServiceEventRunnable(this, 2);
    public final ServiceEventRunnable reconnectTask = new ServiceEventRunnable(this, 3);
    public final ServiceEventRunnable reconnectExpiryTask = new ServiceEventRunnable(this, 4);
    public final ServiceEventRunnable notifyTask = new ServiceEventRunnable(this, 5);

    /**
     * Set in onCreate so the static AlarmReceiver can reach the running service and its cccDoer.
     */
    public static Service instance = null;
    /**
     * Site name for which requestTimeoutMs was last computed; being static, it outlives one
     * Service object.
     */
    public static String lastSiteName = "";
    /**
     * Wraps a CCCHandler. onBind returns its binder to clients, and sendCCC sets it as replyTo so
     * engine replies return through the same path.
     */
    public Messenger serviceMessenger = null;
    /**
     * Set when checkAutoConnectAndDo picks the certificate mode for a site with a selected realm
     * under always-on.
     */
    public boolean realmSelected = false;

    /**
     * Turns connectivity and airplane-mode broadcasts into state-machine events on cmThread. It
     * keeps networkState as the last known transport and raises an event only when the transport
     * actually changes, so repeated broadcasts are absorbed.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) return;

            String action = intent.getAction();

            if (action == null) return;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                NetworkInfo currentNetworkInfo = null;

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) currentNetworkInfo = cm.getActiveNetworkInfo();

                if (currentNetworkInfo == null) {
                    L.warning("android.net.conn.CONNECTIVITY_CHANGE: failed to get network information.", null);
                    return;
                }

                // Before any event, the engine wrapper is told which IP versions exist and, when
                // the active network exposes one, its interface name, so a reconnect started by
                // the event sees the new network.
                NetworkUtils.IPVersions ipv = NetworkUtils.detectIPVersions(context.getApplicationContext());
                CCCWrapper wrapper = cccWrapper;
                if (wrapper != null) {
                    String ifName = null;

                    Network activeNetwork = cm.getActiveNetwork();
                    if (activeNetwork != null) {
                        LinkProperties lp = cm.getLinkProperties(activeNetwork);
                        if (lp != null) {
                            ifName = lp.getInterfaceName();
                        }
                    }
                    wrapper.setIpVersions(ipv);

                    if (null != ifName) wrapper.setIfName(ifName);
                }

                // Builds a one-line trace of the old and new transport; it has no effect on the
                // decisions below.
                StringBuilder sb = new StringBuilder("android.net.conn.CONNECTIVITY_CHANGE: current ");
                switch (networkState) {
                    case NONE:
                        sb.append("NONE");
                        break;
                    case MOBILE:
                        sb.append("MOBILE");
                        break;
                    case WIFI:
                        sb.append("WIFI");
                        break;
                    default:
                        sb.append(networkState);
                        break;
                }
                sb.append(" new ");
                switch (currentNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        sb.append("MOBILE");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        sb.append("WIFI");
                        break;
                    default:
                        sb.append(currentNetworkInfo.getType());
                        break;
                }
                sb.append(" connected ");
                sb.append(currentNetworkInfo.isConnectedOrConnecting());
                L.warning(sb.toString(), null);
                // Wi-Fi coming up: from MOBILE it is MOVE_TO_WIFI, from NONE a NEW_NETWORK; when
                // networkState is already WIFI nothing is raised, so a duplicate broadcast is
                // harmless.
                if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (currentNetworkInfo.isConnectedOrConnecting()) {
                        if (networkState == network.MOBILE) {
                            networkState = network.WIFI;
                            changeState(event.MOVE_TO_WIFI);
                        } else if (networkState == network.NONE) {
                            networkState = network.WIFI;
                            changeState(event.NEW_NETWORK);
                        }
                    } else if (networkState == network.WIFI) {
                        // Wi-Fi lost while it was the current transport: with cellular online the
                        // state becomes MOBILE and CHANGE_NETWORK is raised, otherwise NONE and
                        // NO_NETWORK. A Wi-Fi loss while on MOBILE is ignored.
                        boolean cellOn = isNetworkOnline(Service.this, ConnectivityManager.TYPE_MOBILE);
                        if (cellOn) {
                            networkState = network.MOBILE;
                            changeState(event.CHANGE_NETWORK);
                        } else {
                            networkState = network.NONE;
                            changeState(event.NO_NETWORK);
                        }
                    }
                } else if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // Cellular mirrors the Wi-Fi logic, except that cellular coming up while on
                    // WIFI counts as CHANGE_NETWORK rather than a move. Cellular loss is acted on
                    // only when MOBILE was current, and Wi-Fi is then checked as the fallback.
                    if (currentNetworkInfo.isConnectedOrConnecting()) {
                        if (networkState == network.NONE) {
                            networkState = network.MOBILE;
                            changeState(event.NEW_NETWORK);
                        } else if (networkState == network.WIFI) {
                            networkState = network.MOBILE;
                            changeState(event.CHANGE_NETWORK);
                        }
                    } else if (networkState == network.MOBILE) {
                        boolean wifiOn = isNetworkOnline(Service.this, ConnectivityManager.TYPE_WIFI);
                        if (wifiOn) {
                            networkState = network.WIFI;
                            changeState(event.CHANGE_NETWORK);
                        } else {
                            networkState = network.NONE;
                            changeState(event.NO_NETWORK);
                        }
                    }
                }
            }
            else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)){
                boolean isAirplaneModeOn;
                // An int state of 1 counts as on; when the int read throws ClassCastException the
                // extra is read as a boolean instead.
                try {
                    isAirplaneModeOn = intent.getIntExtra("state", -1) == 1;
                }
                catch(ClassCastException ex){
                    isAirplaneModeOn = intent.getBooleanExtra("state",false);
                }
                // Airplane mode on drops to NONE with AIRPLANE_MODE_ON only once; a second
                // broadcast while already NONE raises nothing.
                if (isAirplaneModeOn) {
                    if (networkState != network.NONE) {
                        networkState = network.NONE;
                        changeState(event.AIRPLANE_MODE_ON);
                    }
                }
                else if (networkState == network.NONE) {
                    // Airplane mode off matters only from NONE. Wi-Fi is preferred over cellular
                    // when setting networkState, and AIRPLANE_MODE_OFF is raised even when neither
                    // is online yet, since NO_INTERNET checks the active network itself before
                    // acting.
                    boolean wifiOn = isNetworkOnline(Service.this, ConnectivityManager.TYPE_WIFI);
                    if (wifiOn) {
                        networkState = network.WIFI;
                    } else {
                        boolean cellOn = isNetworkOnline(Service.this, ConnectivityManager.TYPE_MOBILE);
                        if (cellOn) networkState = network.MOBILE;
                    }
                    changeState(event.AIRPLANE_MODE_OFF);
                }
            }
        }
    };

    /**
     * Checks a server chain against the platform's default trust store (the factory is initialised
     * with a null KeyStore) for host name cn, using X509TrustManagerExtensions so host-specific
     * rules apply. The auth type is fixed to "RSA". Any throwable, including one from a malformed
     * chain, yields false instead of escaping, and the verified chain the check returns is
     * discarded.
     */
    public static boolean validateChain(final X509Certificate[] chain, String cn) {
        try {
            TrustManagerFactory tmf;
            String algorithm;
            algorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init((KeyStore) null);
            X509TrustManager x509Tm = (X509TrustManager) tmf.getTrustManagers()[0];
            X509TrustManagerExtensions xcfg = new X509TrustManagerExtensions(x509Tm);

            String kt = "RSA";
            xcfg.checkServerTrusted(chain, kt, cn);
            return true;
        } catch (Throwable e) {
            L.error("Service: validateChain: not trusted", e);
            return false;
        }
    }

    /**
     * Shortcut for sendCCC with a fixed caller tag, used by handleMessage for requests it passes
     * straight to the engine.
     */
    public static void forwardToCcc(Service svc, int cmd, Bundle data) {
        svc.sendCCC("Service::handleMessage", cmd, data);
    }

    /**
     * Extends lastCert into a chain, leaf first. A certificate that is not self-signed is first
     * sought in the AndroidCAStore by verifying its signature against each stored key; a match is
     * appended and ends the walk. Otherwise the issuer is fetched from the certificate's issuer
     * URL, through a file cache or the network, and the walk continues with it. It stops when no
     * URL is found, nothing usable is fetched or encoding fails; the result always holds at least
     * lastCert.
     */
    public static X509Certificate[] buildCertificateChain(Context ctx, X509Certificate lastCert) {
        X509Certificate cert = lastCert;
        ArrayList<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        KeyStore ks = null;
        try {
            // The AndroidCAStore lists the system and user-installed CA certificates. If it cannot
            // be loaded, ks stays null, the store search below throws and is caught, and only the
            // issuer URLs are followed.
            ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                ks.load(null, null);
            }
        } catch (Throwable ignore) {
            ks = null;
        }

        for (; ; ) {
            // a self-signed certificate has no issuer in the local store to look for
            if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                X509Certificate candidate = null;
                try {
                    // The first stored certificate whose public key verifies cert's signature is
                    // taken as the issuer; verify throws for every other key, and those failures
                    // are ignored.
                    Enumeration en = ks.aliases();
                    while (en.hasMoreElements()) {
                        String alias;
                        alias = (String) en.nextElement();
                        X509Certificate issuer = (X509Certificate) ks.getCertificate(alias);
                        PublicKey key = issuer.getPublicKey();
                        try {
                            cert.verify(key);
                            candidate = issuer;
                            break;
                        } catch (Throwable ignore) {
                        }
                    }
                } catch (Throwable ignore) {
                }
                // A store hit ends the chain, so no further issuers are fetched.
                if (candidate != null) {
                    chain.add(candidate);
                    break;
                }
            }

            // NetworkUtils.getIssuerURL reads the issuer location from the base64 DER form; no
            // encoding or no URL ends the walk.
            String encoded = encodeCertificate(cert);
            if (TextUtils.isEmpty(encoded)) break;
            String issuerURL = NetworkUtils.getIssuerURL(encoded);
            if (TextUtils.isEmpty(issuerURL)) break;

            // The cache file name is the SHA-256 of the URL as lowercase hex: 32 digest bytes give
            // 64 characters, and a byte such as 0x0a prints as "a" and is padded to "0a" so every
            // byte takes two digits. If hashing fails, name stays null and caching is skipped.
            String name = null;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(issuerURL.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(2 * digest.length);
                for (int i = 0; i < digest.length; i++) {
                    String hexByte = Integer.toHexString(digest[i] & 0xFF);
                    if (hexByte.length() == 1) sb.append('0');
                    sb.append(hexByte);
                }
                name = sb.toString();
            } catch (Throwable t) {
            }
            File file = null;
            if (!TextUtils.isEmpty(name)) {
                file = new File(ctx.getFilesDir(), name);
            }
            X509Certificate next = null;
            // A cached file is parsed as an X.509 certificate. When it is missing, unreadable or
            // does not parse, next stays null and the file is deleted so a fresh download can
            // replace it.
            if (file != null) {
                if (file.exists()) {
                    try {
                        byte[] fileData = FileUtils.readFileToByteArray(file);
                        X509Certificate stored = null;
                        try {
                            CertificateFactory factory = CertificateFactory.getInstance("X.509");
                            stored = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(fileData));
                        } catch (Throwable t) { /* ignore */ }

                        next = stored;
                    } catch (Throwable t) {
                        L.error("Service: downloadX509Der stored <" + t.toString() + ">", null);
                    }
                }
                if (next == null) file.delete();
            }
            // Download path: the URL body is read in 4096-byte chunks until read returns no more
            // bytes, then parsed. Only a body that parses is written to the cache, so a bad
            // response is never stored; a network or I/O failure is reported and leaves next null,
            // ending the walk.
            if (next == null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    URL url = new URL(issuerURL);
                    InputStream isDerEncoded = url.openStream();
                    for (;;) {
                        int count = isDerEncoded.read(buffer);
                        if (count <= 0) break;
                        baos.write(buffer, 0, count);
                    }
                    byte[] derBytes = baos.toByteArray();
                    X509Certificate certUrl = null;
                    try {
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        certUrl = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(derBytes));
                    } catch (Throwable t) { /* ignore */ }
                    if (certUrl != null) {
                        if (file != null) FileUtils.writeByteArrayToFile(file, derBytes);
                        next = certUrl;
                    }
                } catch (Throwable t) {
                    L.error("Service: downloadX509Der <" + issuerURL + "> <" + t.toString() + ">", null);
                    next = null;
                }
            }

            // The fetched issuer becomes the certificate to resolve next, so the loop climbs one
            // level per pass.
            cert = next;
            if (cert == null) {
                break;
            }
            chain.add(cert);
        }
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    /**
     * Reports whether a network is both available and connected; one that is only connecting
     * counts as offline, unlike the receiver's isConnectedOrConnecting test. A missing
     * ConnectivityManager or NetworkInfo also yields false.
     */
    public static boolean isNetworkOnline(Context ctx, int type) {
        ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
        if (mgr == null) {
            L.error("In Service.isOnline(): failed to get connectivity manager", null);
            return false;
        }
        NetworkInfo currentNetworkInfo;
        String msg = "Active network";
        // type 0 checks the active network, any other type checks that network type
        if (type == 0) {
            currentNetworkInfo = mgr.getActiveNetworkInfo();
        } else {
            currentNetworkInfo = mgr.getNetworkInfo(type);
            if (type == ConnectivityManager.TYPE_WIFI) {
                msg = "WiFi network";
            }
        }
        if (currentNetworkInfo != null) {
            String info = currentNetworkInfo.toString();
            L.debugWithException(info, null);
        }
        if (currentNetworkInfo != null && currentNetworkInfo.isAvailable() && currentNetworkInfo.isConnected()) {
            L.debugWithException(msg + " is Online", null);
            return true;
        }
        L.debugWithException(msg + " is Offline", null);
        return false;
    }

    /**
     * Renders a tab-separated table as space-separated text, one row per line. Row 0 is skipped as
     * a header and rows with fewer than 11 fields are dropped. Fields 1, 2 and 7 are hex numbers,
     * decoded with a "0x" prefix and passed to Utils.ipToStringReversed; other fields are copied
     * unchanged. A non-hex value in those columns throws NumberFormatException out of the method.
     */
    public static String formatTable(String[] table) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < table.length; i++) {
            String[] parts = table[i].split("\t");
            if (parts.length < 11) { continue; }
            for (int kk = 0; kk < parts.length; kk++) {
                // Both hex branches do the same conversion; for example "0000000A" decodes to 10
                // before it is passed on.
                if (kk == 1) {
                    long ll = Long.decode("0x" + parts[kk]);
                    sb.append(Utils.ipToStringReversed(ll));
                    sb.append(' ');
                }
                else if (kk == 2 || kk == 7) {
                    long ll = Long.decode("0x" + parts[kk]);
                    sb.append(Utils.ipToStringReversed(ll));
                    sb.append(' ');
                }
                else {
                    sb.append(parts[kk]);
                    sb.append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Only the exact string "true" in wifiOnly restricts the site, and then it is allowed only
     * while Wi-Fi is online; a missing or different value allows any network.
     */
    public static boolean isAllowedOnNetwork(Service svc, Map currSite) {
        boolean allowedOnNetwork = true;
        String wifiOnly = (String) currSite.get("wifiOnly");
        if ("true".equals(wifiOnly)) {
            allowedOnNetwork = isNetworkOnline(svc, ConnectivityManager.TYPE_WIFI);
        }
        return allowedOnNetwork;
    }

    /**
     * Arms a wake-up alarm at the session end. sessionExpiration is in seconds, so a value 3600
     * seconds ahead gives when_msec one hour from now and diff 3600, which is only reported. The
     * pending no-auto-reconnect expiry is dropped first because a fresh session starts anew.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm replaces
     * the previous one rather than adding a second.
     */
    public final void scheduleAuthExpiration() {
        long when_msec = sessionExpiration * 1000L;
        long diff = (when_msec - System.currentTimeMillis()) / 1000L;

        AlarmManager alarmMgr;
        Intent intent;

        expirationPending = false;
        cccDoer.removeCallbacks(reconnectExpiryTask);

        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) return;

        // An explicit intent with no action: AlarmReceiver handles only action-less intents, so
        // the alarm must have this shape to be acted on.
        intent = new Intent(Service.this, AlarmReceiver.class);
        intent.putExtra(ALARM_TYPE, AUTH_EXP_REQ);

        alarmIntent = PendingIntent.getBroadcast(Service.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmIntent == null) {
            L.error("In Service: failed to get pending intent for alarm.", null);
        }
        alarmMgr.set(AlarmManager.RTC_WAKEUP, when_msec, alarmIntent);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utc);
        L.debugWithException("In Service alarm set to " + sdf.format(new Date(when_msec)), null);
        L.debugWithException("In scheduleAuthExpiration(): session time out in " + diff + " seconds", null);
    }

    /**
     * Schedules a connect after 2^n seconds, capped at 256. For example 1 gives 2 s, 3 gives 8 s,
     * 8 gives 256 s and 9 gives 512, which is capped to 256. A count of 63 shifts into the sign
     * bit, making secs negative, which the same check turns into 256. Counts below 1 are raised to
     * 1.
     */
    public final void scheduleConnect(int consecutiveError) {
        long secs;
        if (consecutiveError < 1) {
            L.error("Service::scheduleConnect(): consecutiveError < 1!", null);
            consecutiveError = 1;
        }
        secs = 1L << consecutiveError;
        if (secs < 1L || secs > 256L) secs = 256L;
        L.verbose("Service::scheduleConnect(): will connect to " + getSiteSetting("name") + " in " + secs + " seconds");
        doConnect(secs * 1000L);
    }

    /**
     * Codes that commandNames names are logged by name, larger codes as numbers. Replies come
     * back through serviceMessenger and CCCHandler with arg1 4. Without a CCC thread the message
     * is dropped and only logged.
     */
    public final void sendCCC(String caller, int type, Bundle data) {
        Message msg;
        if (type < commandNames.length) {
            L.debugWithException("sendCCC: " + Constants.commandNames[type] + " from " + caller, null);
        } else L.warning("sendCCC: " + type + " from " + caller, null);
        msg = Message.obtain();
        if (data != null) msg.setData(data);
        msg.what = type;
        msg.arg1 = 3;
        msg.arg2 = 0;
        msg.replyTo = serviceMessenger;
        Handler thread = null;
        if (cccWrapper != null ) thread = cccWrapper.mCCCThread;
        if (thread != null ) {
            thread.sendMessage(msg);
        }
        else {
            L.error("Service::sendCCC: CCCWrapper or CCCThread are null!", null);
        }
    }

    /**
     * Posts notification id 0, the id changeState cancels on reaching CONNECTED, and returns
     * without posting when POST_NOTIFICATIONS is not granted. The "my_service" channel is created
     * on every call; creating a channel whose id exists does not duplicate it. Tapping the
     * notification opens MainHandler.
     */
    public final void showNotification(String tickerText, String title, String msg) {
        if (ContextCompat.checkSelfPermission(Service.this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(Service.this, 0,
                new Intent(Service.this, MainHandler.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) return;

        final String NOTIFICATION_CHANNEL_ID = "my_service";
        // IMPORTANCE_NONE keeps the channel silent; the foreground notification in onStartCommand
        // uses the same channel id.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification.Builder builder = new Notification.Builder(Service.this, NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.chkp)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setContentText(msg);

        NotificationManagerCompat.from(Service.this).notify(0, builder.build());
    }

    /**
     * Marks the bundle as service-originated, which stops CCCDoer from touching connectReplyTo or
     * was_connected, and mutates the caller's bundle. replyTo is null, so sendReply replies are
     * dropped. If cccDoer is null the request is silently dropped.
     */
    public final void sendRequestMessage(String caller, int request, Bundle data, long delay) {
        Message msg = null;
        Handler doer;
        if (request < commandNames.length) {
            L.debugWithException("sendRequestMessage: " + Constants.commandNames[request] + " from " + caller, null);
        } else L.warning("sendRequestMessage: " + request + " from " + caller, null);
        if (null == data) {
            data = new Bundle();
        }
        data.putBoolean("service_message", true);
        msg = Message.obtain();
        msg.setData(data);
        msg.arg1 = 1;
        msg.arg2 = 0;
        msg.what = request;
        msg.replyTo = null;

        doer = cccDoer;
        if (doer != null) {
            if (delay == 0) doer.sendMessage(msg);
            else doer.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Synchronized on the Service, the same monitor held by the synchronized (Service.this) blocks
     * that also clear currentRequest.
     */
    public final synchronized void setCurrentRequest(MsgRecord request) {
        currentRequest = request;
    }

    /**
     * Writes into the active site's map in place; with no site loaded it does nothing.
     */
    public final void putSiteSetting(String key, String value) {
        synchronized (siteLock) {
            if (siteSettings != null) siteSettings.put(key, value);
        }
    }

    /**
     * Built in onCreate with no Looper argument, so it runs on the thread that created it, the
     * main thread. Each incoming message is copied with Message.obtain(msg) before going to
     * cccDoer, because the original is recycled once handleMessage returns.
     */
    public static class CCCHandler extends Handler {
        public final CCCDoer doer;

        public CCCHandler(CCCDoer tgt) {
            this.doer = tgt;
        }

        @Override
        public final void handleMessage(Message msg) {
            doer.sendMessage(Message.obtain(msg));
        }
    }

    /**
     * Only when auto-reconnect is off. expirationPending stops a second 120000 ms timer from
     * stacking. scheduleAuthExpiration and cancelSessionExpiration clear it.
     */
    public final void setReconnectExpirationIfNeeded(){
        if (!expirationPending && autoReconnect == false) {
            L.debugWithException("Service::setReconnectExpirationIfNeeded: scheduling reconnect expiration in 2 minutes", null);
            expirationPending = true;
            cccDoer.postDelayed(reconnectExpiryTask, 2 * 60 * 1000);
        }
    }

    /**
     * Auto-connect needs was_connected "true", a certificate-based site, certificate info that
     * does not require a password, and a realm that allows it. It refreshes certInfo and clears it
     * on the final false path. Callers hold siteLock, and getCertInfo takes it again, which Java
     * monitors allow.
     */
    public final boolean shouldAutoConnect(Map site) {
        if (site != null) {
            String wasConnected = (String) site.getOrDefault("was_connected", "false");
            if (!"true".equals(wasConnected)) {
                return false;
            }
            if (ConnectingTaskActivity.requiresCertificate(site)) {
                // A site with authentication realms is treated as auth type 1; otherwise the type
                // comes from the site's authString.
                int authType = 1;
                if (!site.containsKey("authentication_realms")) {
                    String authString = (String) site.get("authString");
                    authType = Utils.authTypeIndex(authString);
                }
                String cert_id = (String) site.get("p12file");
                getCertInfo(cert_id, authType);
                // With no certificate record found, control falls to the error report and the
                // final path that clears certInfo.
                if (certInfo != null) {
                    String certRequiresPassword = (String) certInfo.get("cert_pass_req");
                    if ("true".equals(certRequiresPassword)) {
                        return false;
                    }
                    AuthRealm realm = com.velrino.VPN.data.Utils.selectRealm(site);
                    if (realm != null && !realm.canAutoConnect()) {
                        L.debugWithException(
                                "Service::shouldAutoConnect(): can't auto-connect to site " +
                                        (String) site.get("name") + " " + realm, null);
                        return false;
                    }
                    StringHelpers.logError(new StringBuilder("Service::shouldAutoConnect(): can auto-connect to site "),
                            (String) site.get("name"), null);
                    return true;
                }
                L.error(
                        "Service::shouldAutoConnect(): internal error - couldn't get certificate information for site " +
                                (String) site.get("name"), null);
            }
        }
        certInfo = null;
        return false;
    }

    /**
     * was_connected is stored as the string "true" or removed, and shouldAutoConnect reads a
     * missing key as "false". The whole state is then saved, and a failure to save is ignored.
     */
    public final void setConnectedFlag(boolean flag) {
        synchronized (siteLock) {
            if (siteSettings != null) {
                if (flag) siteSettings.put("was_connected", "true");
                else siteSettings.remove("was_connected");
            }
        }
        try {
            ApplicationManager.instance.saveState();
        } catch (Throwable t) {}
    }

    /**
     * Replaces any existing tunnel with one built from the engine's status bundle: a /32 address,
     * up to three DNS servers, search domains, routes, per-app rules and the MTU. stage1 also
     * excludes the two listed packages and this app; if establishing then throws SecurityException
     * the method retries once with stage1 false, without those exclusions. It returns the new file
     * descriptor, or -1 when establishing failed.
     */
    public final int establishTunnel(Bundle data, boolean stage1) {
        stopVpnTunnel();
        VpnService.Builder builder = new VpnService.Builder();
        String address = Utils.ipToString(data.getLong("om_addr"));
        L.debugWithException("Office Mode Address " + address, null);
        // Addresses arrive as longs and Utils.ipToString makes them strings; a DNS value of 0
        // means that slot is unset and is skipped.
        builder.addAddress(address, 32);
        long dns1 = data.getLong("dns1");
        if (0 != dns1) {
            builder.addDnsServer(Utils.ipToString(dns1));
        }
        long dns2 = data.getLong("dns2");
        if (0 != dns2) {
            builder.addDnsServer(Utils.ipToString(dns2));
        }
        long dns3 = data.getLong("dns3");
        if (0 != dns3) {
            builder.addDnsServer(Utils.ipToString(dns3));
        }
        // the search domains together may take at most 90 characters
        int domains_length = 0;
        String domain = data.getString("search_domain");
        if (!TextUtils.isEmpty(domain)) {
            // Domains are split on runs of semicolons, commas or spaces, and each costs its length
            // plus one separator; "a.com;b.org" uses 6 + 6 = 12 of the budget. A domain that would
            // push the total past 90 is skipped and an error is set on the wrapper, though later
            // shorter domains can still fit; a single domain over 90 is skipped outright.
            String[] domains = domain.split("[;, ]+");
            for (int i = 0; i < domains.length; i++) {
                String d = domains[i].trim();
                if (d.length() == 0) continue;
                if (d.length() > 90) {
                    L.error("handleSearchDomain: illegal argument search domain - " + d, null);
                    continue;
                }
                if (d.length() + domains_length + 1 > 90) {
                    L.error("handleSearchDomain: search domains too long - " + domain, null);
                    cccWrapper.setError("error with gateway configuration - please contact your administrator");
                } else {
                    domains_length += (d.length() + 1);
                    L.error("handleSearchDomain: <" + d + ">", null);
                    builder.addSearchDomain(d);
                }
            }
        }

        // add route
        long[] routes = data.getLongArray("route");
        // The route array holds address and prefix pairs: [a0, p0, a1, p1, ...]. The loop steps by
        // two and stops when i + 1 is past the end, so a trailing unpaired element is ignored; a
        // pair the builder rejects is reported and skipped.
        if (routes != null && routes.length != 0) {
            for (int i = 0; i + 1 < routes.length; i += 2) {
                try {
                    builder.addRoute(Utils.ipToString(routes[i]), (int) routes[i + 1]);
                } catch (Exception e) {
                    String msg = "In service: tried adding " + routes[i] + "/" + routes[i + 1];
                    L.error(msg, e);
                }
            }
        }

        boolean route_all = data.getBoolean("route_all");
        // per_app is JSON with per_app_action and per_app_list. With "Allow" only the listed apps
        // use the tunnel and this app is never put on that list; any other action blocks the
        // listed apps. Packages that are not installed are skipped and cnt counts the accepted
        // ones. Invalid JSON is reported and no per-app rule is applied.
        String perApp = getSiteSetting("per_app");
        String action = null;
        if (perApp != null) {
            String myPkg = getPackageName();
            try {
                JSONObject jPerApp = new JSONObject(perApp);
                action = jPerApp.getString("per_app_action");
                JSONArray jApps = jPerApp.getJSONArray("per_app_list");
                int length = jApps.length();
                String[] apps = new String[length];
                for (int i = 0; i < jApps.length(); i++) {
                    apps[i] = jApps.optString(i);
                }
                int cnt = 0;
                if (action.equals("Allow")) {
                    for (int j = 0; j < length; j++) {
                        String pkg = apps[j];
                        try {
                            if (!myPkg.equals(pkg)) {
                                builder.addAllowedApplication(pkg);
                                cnt++;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // silently ignore
                        }
                    }
                } else {
                    for (int j = 0; j < length; j++) {
                        String pkg = apps[j];
                        try {
                            builder.addDisallowedApplication(pkg);
                            cnt++;
                        } catch (PackageManager.NameNotFoundException e) {
                            // silently ignore
                        }
                    }
                }
                String msg = "In Service::handlePerApp: " + cnt + " apps added to " + (action.equals("Allow") ? "allow" : "block") + " list";
                L.debugWithException(msg, null);
            } catch (JSONException e) {
                L.error("In service: failed to deserialize per_app configuration", null);
            }
        }
        // The builder takes either an allowed list or a disallowed list, not both, so these
        // exclusions are added only when no Allow list was applied. The two packages are also kept
        // out only on the first stage, when the tunnel does not route everything, and except on
        // the one device model named here.
        if (stage1 && !route_all && !"Allow".equals(action) && !"Lenovo TB-8703X".equalsIgnoreCase(Build.MODEL)) {
            try {
                builder.addDisallowedApplication("com.android.vending");
                builder.addDisallowedApplication("com.google.android.gm");
                L.debugWithException("In Service: excluding Play (DownloadManager)", null);
            } catch (PackageManager.NameNotFoundException e) {
                L.error("In Service: failed to exclude Play", e);
            }
        }

        // On the first stage this app's own traffic bypasses the tunnel, again only without an
        // Allow list; under an Allow list the app is already left off that list.
        if (stage1 && !"Allow".equals(action)) {
            try {
                builder.addDisallowedApplication(getPackageName());
                L.debugWithException("In service: excluded myself", null);
            } catch (PackageManager.NameNotFoundException e) {
                // silently ignore
            }
        }

        // The session name shown by the system falls back to "Default Site" when the site has no
        // name.
        String name = getSiteSetting("name");
        if (null == name) name = "Default Site";
        builder.setSession(name);
        int mtu = data.getInt("tunmtu");
        builder.setMtu(mtu);

        // establish the tunnel
        try {
            // establish returns null when the app is not prepared for VPN, which leaves tunnelFd
            // null and the method returning -1; sessionExpiration is taken whenever establish
            // returns without throwing.
            tunnelFd = builder.establish();
            sessionExpiration = data.getLong("expiration");
        } catch (IllegalArgumentException|IllegalStateException e) {
            String msg = "In Service: failed to establish";
            L.error(msg, e);
        } catch (SecurityException e) {
            // Only the first stage retries: the recursive call passes stage1 false, so the
            // recursion is at most one level deep.
            if (stage1) {
                L.warning("In Service: exclude Play failed", null);
                return establishTunnel(data, false);
            }
            else {
                String msg = "In Service: failed to establish";
                L.error(msg, e);
            }
        }
        return tunnelFd == null ? -1 : tunnelFd.getFd();
    }

    /**
     * Closing the descriptor tears down the interface. The field is cleared even if close fails,
     * and a call with no tunnel does nothing.
     */
    public final void stopVpnTunnel() {
        if (tunnelFd == null) return;
        try {
            L.debugWithException("In Service: stopVpnTunnel() calling close (" + tunnelFd.getFd() + ")", null);
            tunnelFd.close();
        } catch (IOException e) {
            L.error("could not close", e);
        }
        tunnelFd = null;
    }

    /**
     * Handler on the "cccDoer" thread through which all request handling is serialised.
     * handleMessage sorts messages by arg1: 1 for client and service requests, 2 for replies not
     * expected here, 4 for replies from the engine thread, and 20 to 22 to start a gateway
     * credential check. It also holds the flags for the challenge, policy and GUI-check exchanges
     * that a waiter on responseLock depends on. Its constructor initialises the engine wrapper, so
     * cccWrapper must exist before it is built.
     */
    public final class CCCDoer extends Handler {
        /**
         * Time of the last accepted cancel, used only to report how long the engine took to finish
         * it.
         */
        private long mCancelTimestamp;
        private boolean mInitialized = false;
        private boolean mChallenge = false;
        /**
         * The client's challenge answer, handed over once by getResponse; null means no answer is
         * available.
         */
        private char[] mResponse = null;
        private boolean mPolicyContinue = false;
        private boolean mPolicyInteraction = false;
        private boolean mCheckGUIinteraction = false;

        /**
         * Challenge timeout and user cancel both end the challenge through
         * cancelChallengeResponse; only the cause text differs.
         */
        private void onChallengeTimeout() {
            cancelChallengeResponse("timeout");
        }

        private void onChallengeCancel() {
            cancelChallengeResponse("user request");
        }

        /**
         * Runs when requestTimeout fires. A timed-out 14 during CONNECTING is reported as a failed
         * connect (5) to the client that started the connect, falling back to the request's own
         * messenger; any other request fails under its own code. The request is then cleared
         * through clearRequest and the wrapper's credentials are wiped.
         */
        private void onRequestTimeout() {
            L.debugWithException("In Service: request timeout occurred", null);

            MsgRecord request = currentRequest;
            if (request != null) {
                Messenger client = request.messenger;
                int requestType = request.what;
                if (requestType == 14 && state == vpnServiceState.CONNECTING) {
                    if ( connectReplyTo != null ) client = connectReplyTo;
                    requestType = 5;
                }
                sendReply(false, -1, "request timed-out", requestType, 2, null, client);
            }
            clearRequest();
            cccWrapper.cleanseAuth();
        }

        /**
         * Policy timeout and cancel both go through cancelPolicy; only the cause text differs.
         */
        private void onPolicyTimeout() {
            cancelPolicy("timeout");
        }

        private void onPolicyCancel() {
            cancelPolicy("user");
        }

        /**
         * Wakes one waiter on responseLock. onPolicyRequest posts setPolicyContinue(true) before
         * this, and the handler runs posts in order, so the waiter reads the new value.
         */
        private void onNotify() {
            synchronized (responseLock) {
                responseLock.notify();
            }
        }

        /**
         * A non-zero result from cccWrapper.init leaves mInitialized false, and handleMessage then
         * fails every later request with "CCC not initialized".
         */
        private CCCDoer(Looper looper) {
            super(looper);
            int res = cccWrapper.init();
            if (0 == res) mInitialized = true;
            else {
                L.error("Failed to initialize the CCC library", null);
            }
        }

        /**
         * Recomputes only when the active site's name differs from lastSiteName. It restarts at 90
         * s and takes tcpTimeout, in seconds, only when larger: "120" gives 120000 ms, while "30"
         * leaves 90000 ms. A non-numeric value is reported and leaves 90 s; since lastSiteName was
         * already updated, it is not parsed again until the site changes.
         */
        private void setRequestsTimeout() {
            if (siteSettings != null && !lastSiteName.equals(siteSettings.get("name"))) {
                requestTimeoutMs = 90 * 1000;
                lastSiteName = (String) siteSettings.get("name");

                String timeout = (String) siteSettings.get("tcpTimeout");
                try {
                    if (!TextUtils.isEmpty(timeout)) {
                        int timeoutMs = Integer.parseInt(timeout) * 1000;
                        if (timeoutMs > requestTimeoutMs) requestTimeoutMs = timeoutMs;
                    }
                    String msg = "Service::setRequestsTimeout(): set service requests timeout to " + (requestTimeoutMs / 1000) + " seconds";
                    L.debugWithException(msg, null);
                } catch (NumberFormatException ex) {
                    String msg = "Service::setRequestsTimeout(): failed to get tcp timeout:";
                    L.error(msg, ex);
                }
            }
        }

        /**
         * Acts only while a challenge is pending: the answer becomes null, the waiter is woken to
         * read that, and the connect is cancelled with the given cause.
         */
        private void cancelChallengeResponse(String cause) {
            if (mChallenge) {
                mResponse = null;
                synchronized (responseLock) {
                    responseLock.notify();
                }
                cancelConnect(cause);
                mChallenge = false;
            }
        }

        /**
         * Clears currentRequest only when it is a connect (5). In every case it raises an error
         * disconnect through disconnect(true) and sends the engine code 15.
         */
        private void cancelConnect(String cause) {
            if (currentRequest != null && currentRequest.what == 5) {
                String msg = commandNames[currentRequest.what];
                L.debugWithException("In Service Main: finished handling " + msg + " due to " + cause, null);
                synchronized (Service.this) {
                    currentRequest = null;
                }
            }
            disconnect(true);
            sendCCC("::cancelConnect", 15, null);
        }

        /**
         * Codes 17 and 18 register and drop the infrastructure client. They are checked before the
         * engine-initialised test, so they work even when init failed, and no reply is sent.
         */
        private boolean handleInfrastructureMsg(Message msg) {
            if (msg.arg1 == 1) {
                switch (msg.what) {
                    case 17:
                        infrastructureReplyTo = msg.replyTo;
                        return true;
                    case 18:
                        infrastructureReplyTo = null;
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }

        /**
         * Handles answers that belong to the outstanding request, so they run before the busy
         * check. Every code listed returns true and never reaches the main switch, even when no
         * exchange is pending.
         */
        private boolean handleSpecialInteractions(Message msg) {
            if (msg.arg1 == 1) {
                switch (msg.what) {
                    case 23:
                    case 24:
                    // 23, 24 and 25 answer a credential prompt sent as 20. An arg2 of 1 rejects
                    // it: the request is dropped, the engine reset, the service disconnected and
                    // the client sent a success reply. Otherwise the answer's data is set on the
                    // engine and the answer passed on as 26, 27 or 28 (23 to 26, 24 to 28, 25 to
                    // 27), with a fresh request timeout.
                    case 25: {
                        if (credsInvalid ) {
                            credsInvalid = false;
                            removeCallbacks(requestTimeout);
                            if (msg.arg2 == 1) { // reject
                                if ( currentRequest != null ) {
                                    L.debugWithException("Service::handleSpecialInteractions(): finished handling " + commandNames[currentRequest.what] + " due to RESET", null);
                                    synchronized (Service.this) {
                                        currentRequest = null;
                                    }
                                    sendCCC("::handleSpecialInteractions", 15, null);
                                }
                                disconnect(false);
                                cccWrapper.cleanseAuth();
                                // The rejection ends the client's command.
                                sendReply(true, 0, null, msg.what, 2, null, msg.replyTo);
                                return true;
                            }
                            sendCCC("::handleSpecialInteractions", 3, msg.getData());
                            int what = msg.what;
                            int forwarded = what == 25 ? 27 : what == 24 ? 28 : 26;
                            sendCCC("::handleSpecialInteractions", forwarded, msg.getData());
                            cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                            return true;
                        }
                        L.warning("Service::handleSpecialInteractions(): received " + commandNames[msg.what] + " but mInvalidSrvCreds=false", null);
                        return true;
                    }

                    // A challenge answer: the challenge timeout is removed, the char array stored
                    // for getResponse and the waiter woken. An answer with no pending challenge is
                    // reported and dropped.
                    case 12:
                        if (mChallenge) {
                            removeCallbacks(chl_resp_timeout);
                            mResponse = msg.getData().getCharArray("response");
                            if (null == mResponse) {
                                L.error("Service::handleSpecialInteractions(): got an empty response", null);
                            }
                            synchronized (responseLock) {
                                responseLock.notify();
                            }
                            mChallenge = false;
                        } else {
                            L.error("Service::handleSpecialInteractions(): got CHL_RESPONSE but no challenge was issued.", null);
                        }
                        return true;

                    // 102 releases a waiter on the GUI check, but only when mCheckGUIinteraction
                    // is set.
                    case 102:
                        L.debugWithException("Service::handleSpecialInteractions(): got HAVE_GUI response", null);
                        if (mCheckGUIinteraction) {
                            synchronized (responseLock) {
                                responseLock.notify();
                            }
                            mCheckGUIinteraction = false;
                        } else
                            L.error("Service::handleSpecialInteractions(): got HAVE_GUI message but check gui is false.", null);
                        return true;

                    // A policy answer: the "continue" flag is stored for getPolicyContinue before
                    // the waiter is woken, and the policy timeout is removed.
                    case 19:
                        if (mPolicyInteraction == true) {
                            removeCallbacks(policyTimeout);
                            mPolicyContinue = msg.getData().getBoolean("continue");
                            synchronized (responseLock) {
                                responseLock.notify();
                            }
                            mPolicyInteraction = false;
                        } else {
                            L.error("Service::handleSpecialInteractions(): got POLICY_COMPLIANCE message but policy notification wasn't issued.", null);
                        }
                        return true;
                }
            }
            return false;
        }

        /**
         * Wakes the policy waiter without setting mPolicyContinue, so getPolicyContinue returns
         * whatever was last stored, which is false unless set since the last read.
         */
        private void cancelPolicy(String cause) {
            synchronized (responseLock) {
                responseLock.notify();
            }
            mPolicyInteraction = false;
            L.debugWithException("In Service: cancelled policy complicance interaction due to " + cause, null);
        }

        /**
         * Kept as fields so each posted Runnable has a stable identity that removeCallbacks can
         * match; a fresh method reference at each post would not be guaranteed to match.
         */
        final Runnable chl_resp_timeout = this::onChallengeTimeout;
        final Runnable chl_resp_cancel = this::onChallengeCancel;

        final Runnable requestTimeout = this::onRequestTimeout;

        final Runnable policyTimeout = this::onPolicyTimeout;
        final Runnable policyCancel = this::onPolicyCancel;
        final Runnable notifyThread = this::onNotify;

        /**
         * For requests the order is fixed: infrastructure codes, the engine-initialised check,
         * site selection, timeout refresh, interactive answers, the busy check, recording the
         * request, then an optional reset and data SET before the command itself; each step can
         * end handling early.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                // requests
                if (msg.what == 99) {
                    // Code 99 is dropped before any logging, record or reply.
                    return;
                }
                // service_message marks requests sent by sendRequestMessage; they skip the steps
                // tied to a user action, such as setting connectReplyTo or clearing was_connected.
                boolean service_message = msg.getData().getBoolean("service_message");
                Messenger requestor = msg.replyTo;

                if (msg.what < commandNames.length) {
                    Bundle data = msg.getData();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Service::handleMessage: got ").append(commandNames[msg.what]).append(" request").append(msg.getData().getBoolean("service_message")?" [Service]":" [UI]");
                    String dataText = "";
                    if ( data != null && !data.isEmpty() ) {
                        dataText = " <" + Utils.bundleToString(data) + ">";
                    }
                    StringHelpers.logError(sb, dataText, null);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Service::handleMessage: message code (").append(msg.what).append(") is an unknown request code.");
                    L.error(sb.toString(), null);
                }

                if (handleInfrastructureMsg(msg)) {
                    return;
                }

                if ( !mInitialized ) {
                    String error = "CCC not initialized";
                    L.error("Service::handleMessage: " + error, null);
                    sendReply(false, -1, error, msg.what, 2, null, requestor);
                    return;
                }

                // A request may name a site in msg.obj. When it differs from the current site, or
                // no site is loaded, requests 7 and 8 switch to it; for example current "A" with
                // request 7 naming "B" loads B. Other requests, or a name that cannot be found,
                // reload the active site instead, as does a request without a name.
                String currSite = "";
                boolean err;
                synchronized (siteLock) {
                    err = (siteSettings == null);
                    if (!err) {
                        currSite = (String) siteSettings.get("name");
                    }
                }
                if (currSite == null) {
                    currSite = "";
                }
                String argSite = null;
                if (msg.obj instanceof String) {
                    argSite = (String) msg.obj;
                }
                if (argSite != null && (err || (!currSite.equals(argSite)))) {
                    boolean passIt = false;
                    if (msg.what == 7 || msg.what == 8) {
                        if (loadCurrentSiteSettings(Service.this, argSite)) {
                            passIt = true;
                        }
                    }
                    if (!passIt) {
                        getActiveSiteSettings();
                    }
                } else {
                    getActiveSiteSettings();
                }
                setRequestsTimeout();
                boolean specialCase = handleSpecialInteractions(msg);
                if (specialCase) {
                    return;
                }

                // While a request is outstanding only 11, 4, 13 and 9 pass, plus 10 when the
                // outstanding request is 16. For example with 5 outstanding a new 7 gets "Service
                // busy serving another request", while a 10 during a reconnect goes through.
                if (currentRequest != null) {
                    int what = msg.what;
                    if (what != 11 && what != 4 && what != 13 && what != 9 && (what != 10 || currentRequest.what != 16)) {
                        MsgRecord busy = currentRequest;
                        StringBuilder sb = new StringBuilder();
                        sb.append("Service::handleMessage: already serving one request (");
                        sb.append(busy != null ? commandNames[busy.what] : "");
                        sb.append("), dropped (");
                        sb.append(commandNames[msg.what]).append(")");
                        L.error(sb.toString(), null);
                        sendReply(false, -1, "Service busy serving another request", msg.what, 2, null, requestor);
                        return;
                    }
                }

                Bundle data = msg.getData();

                // A record is made unless one is already outstanding or this is a cancel, which
                // acts on the existing record. active comes from arg2 being 1, and sent records
                // whether data came with the request.
                if (currentRequest == null && msg.what != 11) {
                    MsgRecord reqRecord = new MsgRecord();
                    reqRecord.active = false;
                    reqRecord.sent = false;
                    reqRecord.result = null;
                    reqRecord.what = msg.what;
                    reqRecord.messenger = requestor;
                    reqRecord.active = msg.arg2 == 1;
                    reqRecord.sent = (data != null);

                    setCurrentRequest(reqRecord);
                }

                // A disconnect during a reconnect (16) takes over that record's messenger, so the
                // disconnecting client is answered when the engine finishes.
                if (msg.what == 10) {
                    if (currentRequest.what == 16 && currentRequest.messenger != msg.replyTo) {
                        currentRequest.messenger = msg.replyTo;
                        String mmm = "Service::handleMessage: CCCDoer: saving the message replyTo";
                        L.debugWithException(mmm, null);
                    } else if (currentRequest.what != 10) {
                        StringHelpers.logError(new StringBuilder("Service::handleMessage: CCCDoer: got DISCONNECT current request is "), commandNames[currentRequest.what], null);
                    }
                }
                // arg2 1 asks for an engine reset (15) before the command.
                if (msg.arg2 == 1) {
                    sendCCC("Service::handleMessage", 15, null);
                }

                // Request data goes to the engine as a SET (3) before the command, through the
                // same handler, so the engine receives the values first.
                if (data != null && !data.isEmpty()) {
                    sendCCC("Service::handleMessage", 3, data);
                }

                Bundle outgoing = new Bundle();
                switch (msg.what) {

                    // Reconnect: the engine is first told 10, then given what the site's auth
                    // needs: "t" loads the key-chain certificate, and "c" with a stored salt gets
                    // the file password derived from the device id and salt. Only when that
                    // succeeds is the host sent with 16 and the request timeout started. A
                    // client-started reconnect also records connectReplyTo and raises CONNECT.
                    case 16: {
                        sendCCC("Service::handleMessage", 10, null);
                        String authString;
                        String certID;
                        String salt = null;
                        synchronized (siteLock) {
                            authString = (String) siteSettings.get("auth");
                            certID = (String) siteSettings.get("p12file");
                            if (certInfo != null) {
                                salt = (String) certInfo.get("cert_pass_salt");
                            }
                        }
                        boolean ok;
                        if (authString != null) {
                            if ("t".equals(authString)) {
                                ok = loadKeyChainCertificate(certID);
                            } else {
                                if ("c".equals(authString) && salt != null) {
                                    Bundle passData = new Bundle();
                                    passData.putCharArray("p12pass",
                                            PasswordDerivation.derivePassword(Utils.getDeviceId(Service.this), Utils.hexStringToBytes(salt), false));
                                    sendCCC("Service::handleMessage", 3, passData);
                                }
                                ok = true;
                            }
                        } else {
                            ok = true;
                        }
                        if (ok) {
                            Bundle hostData = new Bundle();
                            hostData.putString("host", getSiteSetting("host"));
                            sendCCC("Service::handleMessage", 16, hostData);
                            cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                        }
                        synchronized (Service.this) {
                            if (!service_message) {
                                connectReplyTo = requestor;
                                changeState(event.CONNECT);
                            }
                        }
                        return;
                    }

                    // 30 is passed to the engine with its data and a request timeout.
                    case 30:
                        sendCCC("Service::handleMessage", 30, data);
                        cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                        return;

                    // The data already went out as a SET above; the engine's reply for 3 finishes
                    // the record.
                    case 3:
                        return;

                    // 4 and 13 take the debug level from the "debug" int, enable output when it is
                    // above 0, and pass it to the engine. 4 ends here and is finished by the
                    // engine's reply; 13 falls through to report status as well.
                    case 4:
                    case 13: {
                        if (data != null) {
                            L.level = data.getInt("debug");
                            L.setEnabled(L.level > 0);
                            forwardToCcc(Service.this, 4, data);
                        }

                        if (msg.what == 4) {
                            return;
                        }
                    }
                    // FALL THROUGH

                    case 9: {
                        // Status while CONNECTED needs the engine, so the requester waits in
                        // statusReplyTo until the reply for 9. In any other state the answer is
                        // local: the state ordinal and, when another request is outstanding, its
                        // code under "type", leaving that request in place; a status request that
                        // is itself current is cleared.
                        vpnServiceState current = state;
                        if (current == vpnServiceState.CONNECTED) {
                            statusReplyTo = requestor;
                            forwardToCcc(Service.this, 9, null);
                        } else {
                            outgoing.putInt("status", current.ordinal());
                            if (currentRequest.what != 9 && currentRequest.what != 13) {
                                outgoing.putInt("type", currentRequest != null ? currentRequest.what : -1);
                            } else {
                                synchronized (Service.this) {
                                    currentRequest = null;
                                }
                            }
                            sendReply(true, 0, "", msg.what, 2, outgoing, requestor);
                            L.debugWithException("Service::handleMessage: finished handling STATUS request.", null);
                        }
                        return;
                    }

                    // Connect. The password's shape is measured for the later policy check: "Ab1!"
                    // gives hasLetter and hasDigit true, specialCount 1 and minLength 4. Only
                    // ASCII letters and digits count as such, so any other character, non-ASCII
                    // letters included, counts as special.
                    case 5: {
                        if (data == null) {
                            sendReply(false, -1, "illegal command", msg.what, 2, null, requestor);
                            return;
                        }
                        if (data.containsKey("p12pass")) {
                            char[] charArray = data.getCharArray("p12pass");
                            PasswordUtils.PasswordCharacteristics characteristics;
                            if (charArray == null) {
                                characteristics = null;
                            } else {
                                characteristics = new PasswordUtils.PasswordCharacteristics();
                                characteristics.hasLetter = false;
                                characteristics.hasDigit = false;
                                characteristics.specialCount = 0;
                                characteristics.minLength = charArray.length;
                                for (int i = 0; i < charArray.length; i++) {
                                    char c = charArray[i];
                                    if (c >= 'A' && c <= 'Z') {
                                        characteristics.hasLetter = true;
                                    } else if (c >= 'a' && c <= 'z') {
                                        characteristics.hasLetter = true;
                                    } else if (c >= '0' && c <= '9') {
                                        characteristics.hasDigit = true;
                                    } else {
                                        characteristics.specialCount++;
                                    }
                                }
                            }
                            passwordCharacteristics = characteristics;
                        }
                        // Auth "t" needs the key-chain certificate and key handed to the wrapper
                        // first. Auth "c" checks whether the stored certificate is due for renewal
                        // and, if so, marks the record's result TRUE, which onTunnelResult reads
                        // to renew once the tunnel is up.
                        String authString = data.getString("auth");
                        boolean certOk;
                        if (authString != null) {
                            if ("t".equals(authString)) {
                                certOk = loadKeyChainCertificate((String) siteSettings.get("p12file"));
                            } else {
                                certOk = true;
                            }
                            if ("c".equals(authString)) {
                                loadCertInfoIfMissing();
                                boolean renew;
                                synchronized (siteLock) {
                                    renew = ServiceHelper.shouldAutoRenew(certInfo);
                                }
                                if (renew) {
                                    L.debugWithException("Service::handleMessage: should auto renew certificate", null);
                                    currentRequest.result = Boolean.TRUE;
                                }
                            }
                        } else {
                            L.warning("Service::handleMessage: I do not have auth method!", null);
                            certOk = true;
                        }
                        // The local address is found only for reporting: the first IPv4 address,
                        // or an IPv6 address that NetworkUtils treats as global unicast, whichever
                        // comes first.
                        if (certOk) {
                            String myIp = "";
                            ConnectivityManager cm = (ConnectivityManager) Service.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                            if (lp != null) {
                                for (LinkAddress linkAddress : lp.getLinkAddresses()) {
                                    InetAddress inetAddress = linkAddress.getAddress();
                                    if (inetAddress instanceof Inet4Address) {
                                        myIp = inetAddress.toString();
                                        break;
                                    }
                                    if (inetAddress instanceof Inet6Address && NetworkUtils.isGlobalUnicast(linkAddress)) {
                                        myIp = inetAddress.toString();
                                        break;
                                    }
                                }
                            } else {
                                L.warning("getMyIpAddress(): failed to get network link properties", null);
                            }
                            if (!TextUtils.isEmpty(myIp)) {
                                L.debugWithException("My IP: " + myIp, null);
                            }
                            // CONNECT is raised before the request reaches the engine, so the
                            // state is CONNECTING when the engine's result arrives.
                            synchronized (Service.this) {
                                if (!service_message) {
                                    connectReplyTo = requestor;
                                    changeState(event.CONNECT);
                                }
                            }
                            forwardToCcc(Service.this, 5, data);
                            cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                            return;
                        }
                        // The key-chain certificate could not be loaded: the request ends here
                        // with an error and nothing is sent to the engine.
                        synchronized (Service.this) {
                            currentRequest = null;
                        }
                        sendReply(false, -1, "failed to retrieve certificate from device store", msg.what, 2, null, requestor);
                        return;
                    }

                    case 6:
                        forwardToCcc(Service.this, 6, data);
                        cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                        return;

                    case 7:
                        forwardToCcc(Service.this, 7, data);
                        cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                        return;

                    case 8:
                        sendCCC("Service::handleMessage", 8, data);
                        cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
                        return;

                    // Disconnect. A client disconnect removes was_connected so the site will not
                    // auto-connect later. Marking the record active makes the engine's 15 reply an
                    // expected one. The engine gets 29 and then 15, disconnect(false) raises
                    // DISCONNECT, and the engine's 10 or 15 reply finishes the record.
                    case 10: {
                        try {
                            boolean srvc = msg.getData().getBoolean("service_message");
                            if (srvc == false) {
                                setConnectedFlag(false);
                                L.debugWithException("Service::handleMessage: remove connected flag", null);
                            }
                        } catch (Throwable t) {}

                        if ( currentRequest != null && currentRequest.active == false ) {
                            currentRequest.active = true;
                        }
                        sendCCC("Service::handleMessage", 29, null);
                        sendCCC("Service::handleMessage", 15, null);
                        disconnect(false);
                        return;
                    }

                    // Cancel. Only codes in cancellableRequests can be cancelled: the record is
                    // retagged as 11 so the engine's 10 reply finishes it, a pending challenge is
                    // answered with null, and the engine gets 11, 15 and 10. When nothing can be
                    // cancelled, any outstanding record is dropped and the canceller gets the
                    // error.
                    case 11: {
                        try {
                            boolean srvc = msg.getData().getBoolean("service_message");
                            if (srvc == false) {
                                setConnectedFlag(false);
                                L.debugWithException("Service::handleMessage: remove connected flag", null);
                            }
                        } catch (Throwable t) {}

                        String errText;
                        int errCode = -1;

                        if (currentRequest != null) {
                            cccDoer.removeCallbacks(cccDoer.requestTimeout);
                            if (cancellableRequests.contains(currentRequest.what)) {
                                L.debugWithException("Service::handleMessage: Cancelling " + commandNames[currentRequest.what] + " request", null);
                                synchronized (this) {
                                    if (currentRequest != null) {
                                        currentRequest.what = 11;
                                        errCode = 0;
                                        errText = null;
                                    } else {
                                        errText = "Request finished";
                                    }
                                }
                                if (errCode == 0) {
                                    if (mChallenge) {
                                        mResponse = null;
                                        synchronized (responseLock) {
                                            responseLock.notify();
                                        }
                                        mChallenge = false;
                                    }
                                    mCancelTimestamp = System.currentTimeMillis();
                                    sendCCC("Service::handleMessage", 11, null);
                                    sendCCC("Service::handleMessage", 15, null);
                                    sendCCC("Service::handleMessage", 10, null);
                                    disconnect(false);
                                }
                            } else {
                                errText = "Outstanding request not cancellable";
                            }
                        } else {
                            errText = "There is no outstanding request";
                        }
                        if (errCode != 0) {
                            synchronized (Service.this) {
                                currentRequest = null;
                            }
                            sendReply(false, errCode, errText, msg.what, 2, null, requestor);
                        }
                        return;
                    }

                    case 12:
                        synchronized (Service.this) {
                            currentRequest = null;
                        }
                        L.error("Service::handleMessage: thread got CHL_RESPONSE but challenge response loop hasn't been started", null);
                        sendReply(false, -1, "no challenge", msg.what, 2, null, requestor);
                        return;

                    // An "opaque" string sets the record's result through Boolean.valueOf, so only
                    // "true", in any case, gives TRUE. This step waits a fixed 25000 ms instead of
                    // requestTimeoutMs.
                    case 14:
                        if (data != null && data.containsKey("opaque")) {
                            currentRequest.result = Boolean.valueOf(data.getString("opaque"));
                        }
                        sendCCC("Service::handleMessage", 14, null);
                        cccDoer.postDelayed(requestTimeout, 25000L);
                        return;

                    default: {
                        L.error("Service::handleMessage: thread got request with unknown request code = " + msg.what, null);
                        sendReply(false, -1, "unknown request", msg.what, 2, null, requestor);
                        return;
                    }
                }
            }
            else if (msg.arg1 == 2) {
                // An arg1 2 reply is not expected on this handler; it is reported and nothing else
                // happens.
                StringBuilder sb = new StringBuilder("Service::handleMessage: got REPLY with type=");
                sb.append(commandNames[msg.what]).append(" current request is ")
                        .append(currentRequest == null ? "null" : commandNames[currentRequest.what]);
                L.error(sb.toString(), null);
            }
            else if (msg.arg1 == 4) {
                // replies from the CCC thread
                MsgRecord req = currentRequest;
                // reply is set only on the paths below that finish a record successfully, so that
                // the success answer at the end goes to that record's client.
                MsgRecord reply = null;
                if (req != null) {
                    int what = msg.what;
                    // A SET reply finishes the record only when the record itself is a SET;
                    // otherwise the SET was a prelude to another command, which stays open.
                    if (what == 3) {
                        if (!req.sent) {
                            L.error("Service::handleMessage: got SET reply from CCC thread, but current request (" + commandNames[req.what] + ") doesn't have SET", null);
                        }
                        if (msg.what == req.what) {
                            synchronized (Service.this) {
                                currentRequest = null;
                            }
                            L.debugWithException("Service::handleMessage: finished handling SET request", null);
                        }
                    } else if (what == 4) {
                        // A set-debug reply finishes and answers a 4 request with the engine's
                        // data and success flag.
                        if (what == req.what) {
                            MsgRecord finished = currentRequest;
                            synchronized (Service.this) {
                                currentRequest = null;
                            }
                            sendReply((msg.arg2 == 1), 0, null, msg.what, 2, msg.getData(), finished.messenger);
                            L.debugWithException("Service::handleMessage: finished handling SET_DEBUG request", null);
                        }
                    } else if (what == 5 || what == 26) {
                        // A failed connect (5) or forwarded credential answer (26) raises an error
                        // disconnect.
                        if (msg.arg2 == 0) {
                            disconnect(true);
                        }
                    } else if (what == 9) {
                        // Status replies carry the current state ordinal. They go to statusReplyTo
                        // when a different request other than 13 is outstanding, otherwise to the
                        // status requester, whose record is cleared. With a target, the reply and
                        // any error from its bundle are sent and the method returns before the
                        // generic error handling below; statusReplyTo is cleared on both paths.
                        msg.getData().putInt("status", state.ordinal());
                        Messenger target;
                        if (msg.what != req.what && req.what != 13) {
                            target = statusReplyTo;
                        } else {
                            MsgRecord finished = currentRequest;
                            synchronized (Service.this) {
                                currentRequest = null;
                            }
                            target = finished.messenger;
                        }
                        if (target != null) {
                            int errCode = 0;
                            String errText = null;
                            if (msg.arg2 == 0) {
                                Bundle statusData = msg.getData();
                                if (statusData != null) {
                                    errCode = statusData.getInt("error_code");
                                    errText = statusData.getString("error_msg");
                                } else {
                                    L.warning("Service::handleMessage: STATUS reply without bundle!", null);
                                }
                            }
                            sendReply(msg.arg2 == 1, errCode, errText, msg.what, 2, msg.getData(), target);
                            statusReplyTo = null;
                            L.debugWithException("Service::handleMessage: finished handling STATUS request", null);
                            return;
                        }
                        statusReplyTo = null;
                        L.debugWithException("Service::handleMessage: finished handling STATUS request", null);
                    } else if (what == 10) {
                        // A 10 reply finishes a disconnect or a cancel; for a cancel the time
                        // since mCancelTimestamp is reported.
                        if (what == req.what || req.what == 11) {
                            if (req.what == 11) {
                                long num = System.currentTimeMillis() - mCancelTimestamp;
                                L.debugWithException("Service::handleMessage: cancel took " + (num / 1000L) + " seconds", null);
                            }
                            synchronized (Service.this) {
                                currentRequest = null;
                            }
                            L.debugWithException("Service::handleMessage: finished handling " + commandNames[msg.what] + " request", null);
                            reply = req;
                        }
                    } else if (what == 14) {
                        // A failed 14 raises an error disconnect.
                        if (msg.arg2 == 0) {
                            disconnect(true);
                        }
                    } else if (what == 15) {
                        // A 15 reply finishes a DISCONNECT record; otherwise it is expected only
                        // for a cancel or an active record, and anything else is reported.
                        if (req.what == 10) {
                            L.debugWithException("Service::handleMessage: finished handling DISCONNECT request", null);
                            synchronized (Service.this) {
                                currentRequest = null;
                            }
                            reply = req;
                        } else if (req.what != 11 && !req.active) {
                            L.error("Service::handleMessage: got RESET reply from CCC thread, but current request (" + commandNames[req.what] + ") doesn't have RESET", null);
                        }
                    }
                }

                // Any failed reply ends the outstanding request, even when its code differs from
                // the reply's, and answers the record's client under the record's code with the
                // engine's error_code and error_msg. Success is answered only for records selected
                // above, on the 10 and 15 paths.
                if (msg.arg2 == 0) {
                    if (req != null) {
                        if (msg.what != req.what) {
                            StringBuilder sb = new StringBuilder("Service::handleMessage: got error reply on ");
                            StringHelpers.logError(sb.append(commandNames[msg.what]).append(" request, but current request is "), commandNames[req.what], null);
                        }
                        synchronized (Service.this) {
                            currentRequest = null;
                        }
                        L.debug("Service::handleMessage: finished handling " + commandNames[msg.what] + " request due to error");
                        Bundle errData = msg.getData();
                        sendReply(false, errData.getInt("error_code"), errData.getString("error_msg"), req.what, 2, null, req.messenger);
                    }
                } else if (reply != null) {
                    Bundle replyData = null;
                    if (msg.what == 9) replyData = msg.getData();
                    sendReply(true, 0, null, reply.what, 2, replyData, reply.messenger);
                }
            }
            else if (msg.arg1 == 20 || msg.arg1 == 21 || msg.arg1 == 22) {
                // the gateway credentials need validation
                Bundle b = new Bundle();
                // The check is a verify (6) for the site's host with credsInvalid set, so
                // onVerifyResult sends the details to the waiting client as 20 instead of
                // finishing the request.
                b.putString("host", (String) siteSettings.get("host"));
                credsInvalid = true;
                forwardToCcc(Service.this, 6, b);
                cccDoer.postDelayed(cccDoer.requestTimeout, requestTimeoutMs);
            }
            else {
                L.error("Service::handleMessage: got an unknown reply type " + msg.arg1, null);
            }
        }

        /**
         * Wakes the challenge waiter with a null answer without touching mChallenge or the
         * challenge timeout.
         */
        public void sendEmptyResponse() {
            mResponse = null;
            synchronized (responseLock) {
                responseLock.notify();
            }
        }

        /**
         * These accessors synchronize on the CCCDoer itself, not on responseLock or the Service.
         */
        public synchronized void setPolicyContinue(boolean value) {
            this.mPolicyContinue = value;
        }

        public synchronized void setPolicyInteraction() {
            this.mPolicyInteraction = true;
        }

        /**
         * One-shot read: the stored decision is returned and reset to false, so the next policy
         * round starts from false.
         */
        public synchronized boolean getPolicyContinue() {

            boolean retval = this.mPolicyContinue;
            this.mPolicyContinue = false;
            return retval;
        }

        /**
         * Marks a challenge as pending so that a 12 answer is accepted.
         */
        public synchronized void setChallengeResponse() {

            mChallenge = true;
        }

        /**
         * Ends a pending challenge: its timeout is removed, the stored answer's characters are
         * wiped through PasswordUtils.wipe before the reference is dropped, and the waiter is
         * woken with no answer.
         */
        public synchronized void clearChallengeResponse() {

            if (mChallenge) {
                removeCallbacks(chl_resp_timeout);
                PasswordUtils.wipe(mResponse);
                mResponse = null;
                synchronized (responseLock) {
                    responseLock.notify();
                }
                mChallenge = false;
            }
        }

        /**
         * Hands the answer over once; the field is cleared so the same characters are not returned
         * twice.
         */
        public char[] getResponse() {
            char[] tmp = mResponse;
            mResponse = null;
            return tmp;
        }

        /**
         * Drops the outstanding work after ending any pending challenge. With no record, or one
         * that cannot be cancelled, the engine gets 11, an error disconnect is raised and the
         * record is dropped. A cancellable record gets a service-originated cancel (11) through
         * the queue, so case 11 runs it later and was_connected is kept. The request timeout is
         * removed either way.
         */
        public void clearRequest() {
            clearChallengeResponse();
            MsgRecord request = currentRequest;
            if (request == null || !Service.cancellableRequests.contains(request.what)) {
                sendCCC("::clearRequest", 11, null);
                disconnect(true);
                if (currentRequest != null) {
                    synchronized (Service.this) {
                        currentRequest = null;
                    }
                }
                if (request != null) StringHelpers.logError(new StringBuilder("In clearRequest(): dropping request "), commandNames[request.what],null);
            }
            else {
                sendRequestMessage("::clearRequest", 11, null, 0);
            }
            removeCallbacks(requestTimeout);
        }
    }

    /**
     * Tries to start an auto-connect for the active site and tells the caller whether to fall back
     * to the UI. It returns false once VPN permission is held and auto-connect is possible, even
     * if no connect is issued, and when a due renewal finds no certificate record; otherwise true,
     * including when VpnService.prepare returns an intent. retryIn is the connect delay in ms, and
     * after a renewal a retryIn of 0 becomes 2000 so the renewal goes first.
     */
    public final boolean checkAutoConnectAndDo(int retryIn) {
        Bundle data;
        boolean autoRenew;
        boolean autoConnectPossible;

        synchronized (siteLock) {
            autoConnectPossible = shouldAutoConnect(siteSettings);

            String testAuth;
            if (siteSettings != null && (testAuth = (String) siteSettings.get("authString")) != null &&
                    ((testAuth.equals("Certificate")) || (testAuth.equals("Certificate Token")))) {
                // shouldAutoConnect may have cleared certInfo, so the certificate is looked up
                // again just to decide about renewal.
                Map currCert = certInfo;
                if (currCert == null) {
                    String certID = (String) siteSettings.get("p12file");
                    int authType = Utils.authTypeIndex(testAuth);
                    currCert = ServiceHelper.findCertificate(prefs, certID, authType);
                }
                autoRenew = ServiceHelper.shouldAutoRenew(currCert);
            } else {
                autoRenew = false;
            }
            data = null;
            // For a due renewal the certificate record is fetched if missing, and a P12 request
            // for its file is built for doRenew.
            if (autoRenew == true && siteSettings != null) {
                if (certInfo == null) {
                    String certID = (String) siteSettings.get("p12file");
                    int authType = Utils.authTypeIndex((String) siteSettings.get("authString"));
                    certInfo = ServiceHelper.findCertificate(prefs, certID, authType);
                }
                if (certInfo == null) {
                    L.error("Service::checkAutoConnectAndDo: failed to get certificate information", null);
                    return false;
                }
                String certIdString = (String) certInfo.get("p12file");
                data = Requests.constructP12Request(siteSettings, certIdString);
            }
        }

        // A site with a selected realm returns true unless always-on is set. Under always-on the
        // auth mode follows the certificate name: "corp.p12" gives "c" and "Certificate", any
        // other name gives "t" and "Certificate Token".
        if (siteSettings != null && siteSettings.containsKey("selected_realm")) {
            if (!alwaysOn) {
                return true;
            }
            String certType = getSiteSetting("p12file");
            if (certType == null) {
                return true;
            }
            if (certType.endsWith(".p12")) {
                putSiteSetting("auth", "c");
                putSiteSetting("cert_type", "Certificate");
            } else {
                putSiteSetting("auth", "t");
                putSiteSetting("cert_type", "Certificate Token");
            }
            realmSelected = true;
        }

        if (autoConnectPossible) {
            if (autoRenew) {
                doRenew(data);
                if (retryIn == 0) retryIn = 2000;
            }
            // VpnService.prepare returns null when this app already holds VPN permission; a
            // non-null intent means the user must consent first, so the method falls through to
            // return true.
            Intent i = VpnService.prepare(Service.this);
            if (i == null) {
                long delay = retryIn;
                boolean go;
                synchronized (siteLock) {
                    go = siteSettings != null && certInfo != null;
                }
                // A connect is issued only from DISCONNECTED and only when certificate info is
                // present, because doConnect dereferences it.
                if (go && state == vpnServiceState.DISCONNECTED) {
                    doConnect(delay);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Connection state machine driven by network, CCC and timer events. Events a state does not
     * expect are logged and ignored. Every path ends by refreshing the widgets. Events from the
     * connectivity receiver's thread and the CCC thread are taken one at a time.
     */
    public final synchronized void changeState(final event code) {
        // oldState lets the end of the method close the tunnel only on entry into DISCONNECTED.
        final Constants.vpnServiceState oldState = state;
        // The OS always-on setting is read once per event and passed to each shouldConnectNow
        // call.
        boolean alwaysOnVpn = OSUtils.isAlwaysOnVpn(this);

        L.debugWithException("In Service::changeState(): got " + code.toString(), null);
        switch (state) {
            // NO_INTERNET waits for a usable network. AIRPLANE_MODE_OFF proceeds only when the
            // active network is online and then joins NEW_NETWORK: a wifi-only site keeps waiting
            // for Wi-Fi, otherwise a reconnect starts and the state becomes RECONNECTING.
            case NO_INTERNET:
                switch (code) {
                    case AIRPLANE_MODE_OFF:
                        if (!isNetworkOnline(this, 0)) {
                            break;
                        }
                        // fall through
                    case NEW_NETWORK:
                        if (!isAllowedOnNetwork(this, siteSettings)) {
                            L.debugWithException("changeState: WiFi only = True, will wait for WiFi", null);
                        } else {
                            doReconnect(0);
                            state = vpnServiceState.RECONNECTING;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        }
                        break;
                    // On session expiry while offline, a site that should connect now stays in
                    // NO_INTERNET; otherwise the engine is told to disconnect and the state
                    // becomes DISCONNECTED.
                    case AUTH_TIMEOUT:
                        if (!shouldConnectNow(alwaysOnVpn)) {
                            doDisconnect();
                            state = vpnServiceState.DISCONNECTED;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        }
                        break;
                    case DISCONNECT:
                        cancelSessionExpiration();
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                        if (isNetworkOnline(this, 0)) {
                            if (!isAllowedOnNetwork(this, siteSettings)) {
                                L.debugWithException("changeState: WiFi only = True, will wait for WiFi", null);
                            } else {
                                doReconnect(0);
                                state = vpnServiceState.RECONNECTING;
                                StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                            }
                        }
                        break;
                    default:
                        L.error("changeState(): at state " + state + " disregarding unexpected event " + code, null);
                        break;
                }
                break;

            case DISCONNECTED:
                switch (code) {
                    // CONNECT only records the move; the caller sends the connect request itself.
                    case CONNECT:
                        state = vpnServiceState.CONNECTING;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // A tunnel that comes up after the user has already disconnected is torn down
                    // by resetting the engine (15).
                    case CONNECTED:
                        L.debugWithException("In changeState(): at state DISCONNECTED got CONNECTED, assume user cancel, closing tunnel.", null);
                        sendCCC("::handleStateDisconnected", 15, null);
                        break;
                    // A new network restarts a site that should connect now after 20 ms.
                    case NEW_NETWORK:
                        if (shouldConnectNow(alwaysOnVpn)) {
                            doConnect(20L);
                            state = vpnServiceState.CONNECTING;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        }
                        break;
                    default:
                        L.debugWithException("In changeState(): at state DISCONNECT disregarding event " + code, null);
                        break;
                }
                break;

            case CONNECTING:
                switch (code) {
                    // Losing the network mid-connect drops the request and disconnects; a site
                    // that should connect now waits in NO_INTERNET, others go to DISCONNECTED.
                    // clearRequest may call disconnect, which re-enters changeState on this thread
                    // through the reentrant monitor; the assignment below then sets the final
                    // state.
                    case NO_NETWORK:
                    case AIRPLANE_MODE_ON:
                        cccDoer.clearRequest();
                        doDisconnect();
                        if (shouldConnectNow(alwaysOnVpn)) {
                            state = vpnServiceState.NO_INTERNET;
                        } else {
                            state = vpnServiceState.DISCONNECTED;
                        }
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case CONNECTED:
                        // an outstanding connect request succeeded
                        scheduleAuthExpiration();
                        state = vpnServiceState.CONNECTED;
                        // Notification 0, the one showNotification posts, is removed now that the
                        // site is connected.
                        NotificationManagerCompat.from(Service.this).cancel(0);
                        retryCount = 0;
                        consecutiveErrors = 0;
                        setConnectedFlag(true);
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // When the site should connect now, network errors back off: the count rises
                    // before scheduling, so the first error waits 2 s and the second 4 s.
                    case NETWORK_ERROR:
                        if (shouldConnectNow(alwaysOnVpn)) {
                            scheduleConnect(++consecutiveErrors);
                        }
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case TUNNEL_DISCONNECTED:
                    case ERROR:
                    case DISCONNECT:
                    case MOVE_TO_WIFI:
                    // A dropped tunnel or a network change mid-connect abandons the attempt and
                    // disconnects, while ERROR and DISCONNECT only decide whether to retry. A
                    // network change also checks whether the site could auto-connect, which counts
                    // as a reason to retry.
                    case CHANGE_NETWORK: {
                        boolean cred = false;
                        if (code == event.MOVE_TO_WIFI || code == event.CHANGE_NETWORK) {
                            synchronized (siteLock) {
                                cred = shouldAutoConnect(siteSettings);
                            }
                        }
                        if (code == event.TUNNEL_DISCONNECTED || code == event.MOVE_TO_WIFI || code == event.CHANGE_NETWORK) {
                            if (code == event.TUNNEL_DISCONNECTED) {
                                L.error("changeState(): at state " + state + " got an unexpected event " + code + ", disconnecting!", null);
                            }
                            cccDoer.clearRequest();
                            doDisconnect();
                        }
                        // ERROR raises the backoff count only when a retry will follow.
                        if (code == event.ERROR && shouldConnectNow(alwaysOnVpn)) {
                            consecutiveErrors++;
                        }
                        boolean doit = shouldConnectNow(alwaysOnVpn);
                        if (!doit && !cred) {
                            L.debugWithException("Service::handleStateConnecting(): no reconnect, cond " + doit + ", retry = " + cred + ", alwaysOn = " + alwaysOnVpn, null);
                            state = vpnServiceState.DISCONNECTED;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        } else {
                            // scheduleConnect rejects counts below 1, so at least 1 is passed.
                            // The state is DISCONNECTED in both branches, which also closes the
                            // tunnel below.
                            scheduleConnect(Integer.max(consecutiveErrors, 1));
                            state = vpnServiceState.DISCONNECTED;
                            String mmm = "Service::handleStateConnecting(): scheduled reconnect, cond " + doit + ", retry = " + cred + ", alwaysOn = " + alwaysOnVpn;
                            L.debugWithException(mmm, null);
                        }
                        break;
                    }
                    default:
                        L.error("changeState(): at state " + state + " disregarding unexpected event " + code, null);
                        break;
                }
                break;

            // A failed attempt moves to RECONNECT_WAIT with a delay from retryCount: 0 or 1 waits
            // 1 s, 2 or 3 waits 5 s, 4 and above 10 s. It is abandoned only when the site should
            // not connect now, auto-reconnect is off and more than 50 retries were made.
            case RECONNECTING: {
                boolean retry = false;
                switch (code) {
                    // While still online, the reconnect already under way is left to finish.
                    case NO_NETWORK:
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                        if (!isNetworkOnline(this, 0)) {
                            state = vpnServiceState.NO_INTERNET;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        }
                        break;
                    case CONNECTED:
                        scheduleAuthExpiration();
                        state = vpnServiceState.CONNECTED;
                        NotificationManagerCompat.from(Service.this).cancel(0);
                        retryCount = 0;
                        setConnectedFlag(true);
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case TUNNEL_DISCONNECTED:
                        L.debugWithException("Service::handleStateReconnecting(): " +
                                "at state RECONNECTING got unexpected event " +
                                "TUNNEL_DISCONNECTED, assuming ERROR", null);
                        retry = true;
                        break;
                    case ERROR:
                    case NETWORK_ERROR:
                        retry = true;
                        break;
                    // On the path where doConnect queues its request, the connect waits 4000 ms
                    // while doDisconnect queues 10 at once, so the engine disconnects before the
                    // new connect arrives.
                    case AUTH_TIMEOUT:
                        if (shouldConnectNow(alwaysOnVpn)) {
                            doConnect(4000L);
                        }
                        doDisconnect();
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // A user disconnect ends reconnecting, cancels the session alarm and resets
                    // retryCount.
                    case DISCONNECT:
                        cancelSessionExpiration();
                        doDisconnect();
                        retryCount = 0;
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case AIRPLANE_MODE_ON:
                        state = vpnServiceState.NO_INTERNET;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    default:
                        L.error("changeState(): at state " + state + " disregarding unexpected event " + code, null);
                        break;
                }
                if (retry) {
                    if (!shouldConnectNow(alwaysOnVpn) && !autoReconnect && retryCount > 50) {
                        cancelSessionExpiration();
                        retryCount = 0;
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                    } else {
                        state = vpnServiceState.RECONNECT_WAIT;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        int delay = 5;
                        if (retryCount < 2) {
                            delay = 1;
                        } else if (retryCount >= 4) {
                            delay = 10;
                        }
                        cccDoer.postDelayed(reconnectTask, delay * 1000);
                        L.debugWithException("In service: scheduled reconnect try in " + delay + " seconds", null);
                    }
                }
                break;
            }

            // RECONNECT_WAIT waits for the delayed reconnectTask; each RECONNECT_TIMEOUT raises
            // retryCount and tries again.
            case RECONNECT_WAIT:
                switch (code) {
                    // A new connect replaces the waiting reconnect: its timer and the session
                    // alarm are cancelled.
                    case CONNECT:
                        state = vpnServiceState.CONNECTING;
                        cancelReconnect();
                        cancelSessionExpiration();
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case NO_NETWORK:
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK:
                        // Going offline cancels the pending retry and records networkState NONE.
                        if (!isNetworkOnline(this, 0)) {
                            cancelReconnect();
                            state = vpnServiceState.NO_INTERNET;
                            networkState = network.NONE;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        }
                        break;
                    case CONNECTED:
                        L.warning("changeState(): at state " + state + " got an unexpected event " + code + ", handled", null);
                        cancelReconnect();
                        scheduleAuthExpiration();
                        state = vpnServiceState.CONNECTED;
                        NotificationManagerCompat.from(Service.this).cancel(0);
                        retryCount = 0;
                        setConnectedFlag(true);
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // A new network cancels the wait and retries at once, counting as one retry.
                    case NEW_NETWORK:
                        cancelReconnect();
                        // fall through
                    case RECONNECT_TIMEOUT:
                        retryCount++;
                        doReconnect(0);
                        state = vpnServiceState.RECONNECTING;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // TUNNEL_DISCONNECTED and ERROR keep waiting for the retry when the site
                    // should connect now; otherwise they fall through to DISCONNECT, which cancels
                    // the retry and the session alarm.
                    case TUNNEL_DISCONNECTED:
                        L.error("changeState(): at state " + state + " got an unexpected event " + code + ", handled", null);
                        // fall through
                    case ERROR:
                        if (shouldConnectNow(alwaysOnVpn)) {
                            break;
                        }
                        // fall through
                    case DISCONNECT:
                        state = vpnServiceState.DISCONNECTED;
                        cancelReconnect();
                        cancelSessionExpiration();
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // Session expiry cancels the retry; a site that should connect now connects
                    // afresh after 500 ms.
                    case AUTH_TIMEOUT:
                        cancelReconnect();
                        if (shouldConnectNow(alwaysOnVpn)) {
                            doConnect(500L);
                            state = vpnServiceState.CONNECTING;
                        } else {
                            state = vpnServiceState.DISCONNECTED;
                        }
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case AIRPLANE_MODE_ON:
                        cancelReconnect();
                        state = vpnServiceState.NO_INTERNET;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    default:
                        L.error("changeState(): at state " + state + " disregarding unexpected event " + code, null);
                        break;
                }
                break;

            // Losing or changing the network while connected: when online and allowed, a reconnect
            // starts at once, with a request timeout of requestTimeoutMs for NO_NETWORK and
            // TUNNEL_DISCONNECTED and 5000 ms for network changes. Otherwise the engine is told
            // 10, the expiry timer starts when auto-reconnect is off, and the state drops to
            // NO_INTERNET only when offline; a wifi-only site on cellular stays CONNECTED.
            case CONNECTED:
                switch (code) {
                    case NO_NETWORK:
                    case TUNNEL_DISCONNECTED:
                    case MOVE_TO_WIFI:
                    case CHANGE_NETWORK: {
                        boolean online = isNetworkOnline(this, 0);
                        if (online && isAllowedOnNetwork(this, siteSettings)) {
                            state = vpnServiceState.RECONNECTING;
                            StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                            doReconnect(code != event.MOVE_TO_WIFI && code != event.CHANGE_NETWORK ? 0 : 5 * 1000);
                        } else {
                            setReconnectExpirationIfNeeded();
                            sendCCC("::handleStateConnected", 10, null);
                            if (online) {
                                L.debugWithException("changeState: WiFi only = True, will wait for WiFi", null);
                            } else {
                                state = vpnServiceState.NO_INTERNET;
                                networkState = network.NONE;
                                StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                            }
                        }
                        break;
                    }
                    case AUTH_TIMEOUT:
                        if (shouldConnectNow(alwaysOnVpn)) {
                            doConnect(4000L);
                        }
                        doDisconnect();
                        retryCount = 0;
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // On an error, a site that should connect now connects again after 500 ms;
                    // otherwise the session alarm is cancelled.
                    case ERROR:
                    case NETWORK_ERROR:
                        if (shouldConnectNow(alwaysOnVpn)) {
                            doConnect(500L);
                        } else {
                            cancelSessionExpiration();
                        }
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    case DISCONNECT:
                        cancelSessionExpiration();
                        state = vpnServiceState.DISCONNECTED;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    // Airplane mode leaves the session alarm set: the engine disconnects, the
                    // expiry timer starts when auto-reconnect is off, and the state waits in
                    // NO_INTERNET.
                    case AIRPLANE_MODE_ON:
                        setReconnectExpirationIfNeeded();
                        sendCCC("::handleStateConnected", 10, null);
                        state = vpnServiceState.NO_INTERNET;
                        StringHelpers.appendAndLog(state, new StringBuilder("changeState: state = "), null);
                        break;
                    default:
                        L.error("changeState(): at state " + state + " disregarding unexpected event " + code, null);
                        break;
                }
                break;
        }

        // Only a transition into DISCONNECTED closes the tunnel; events that find the state
        // already DISCONNECTED do not.
        if (state != oldState && state == vpnServiceState.DISCONNECTED) {
            if (tunnelFd != null) {
                L.debugWithException("In Service: moved to disconnected. stopping the tunnel", null);
                stopVpnTunnel();
            }
        }
        updateWidgets();
    }

    /**
     * True only when the site can auto-connect and always-on is set by the OS, by the service, or
     * by the site's "always_on". shouldAutoConnect also refreshes certInfo as a side effect.
     */
    public final boolean shouldConnectNow(boolean always) {
        synchronized (siteLock) {
            boolean ac = shouldAutoConnect(siteSettings);
            boolean autoConnect = siteSettings != null ? Boolean.parseBoolean((String) siteSettings.get("always_on")) : false;
            return (ac && (always || alwaysOn || autoConnect));
        }
    }

    /**
     * alarmIntent is kept after cancelling, so repeated calls simply cancel again; an AlarmManager
     * cancel with no matching alarm does nothing.
     */
    public final void cancelSessionExpiration() {
        if (alarmIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr != null) alarmMgr.cancel(alarmIntent);
        }
        expirationPending = false;
        cccDoer.removeCallbacks(reconnectExpiryTask);
        L.debugWithException("In service: cancelled session expiration timeout", null);
    }

    /**
     * Only removes the pending reconnectTask; a reconnect already sent to the engine is
     * unaffected.
     */
    public final void cancelReconnect() {
        cccDoer.removeCallbacks(reconnectTask);
        L.debugWithException("In service: cancelled reconnect event", null);
    }

    /**
     * The challenge is ended first so a waiter on responseLock is released; the disconnect (10) is
     * queued as a service message, so case 10 keeps was_connected.
     */
    public final void doDisconnect() {
        cccDoer.clearChallengeResponse();
        sendRequestMessage("::doDisconnect", 10, null, 0L);
    }

    /**
     * The timeout is in milliseconds; 0 means requestTimeoutMs.
     */
    public final void doReconnect(int timeout) {
        setReconnectExpirationIfNeeded();
        // 16 is queued as a service message, so case 16 neither changes connectReplyTo nor raises
        // CONNECT.
        sendRequestMessage("Service::doReconnect", 16, null, 0L);
        CCCDoer doer = cccDoer;
        doer.postDelayed(doer.requestTimeout, timeout == 0 ? requestTimeoutMs : timeout);
    }

    /**
     * Renews the active certificate without a client. With no data, a P12 request is built from
     * the site and the certificate's file. The file password is derived from the device id and
     * stored salt, set on the engine with 3, and the renewal started with 8; without a salt
     * nothing is sent.
     */
    public final void doRenew(Bundle data) {
        if (data == null) {
            loadCertInfoIfMissing();
            if (certInfo == null) {
                L.error("n doRenew(): certificate info is null, bailing out!", null);
                return;
            }
            synchronized (siteLock) {
                String certIds = (String) certInfo.get("p12file");
                data = Requests.constructP12Request(siteSettings, certIds);
            }
        }
        String salt;
        synchronized (siteLock) {
            salt = (String) certInfo.get("cert_pass_salt");
        }
        if (salt != null) {
            data.putCharArray("p12pass", PasswordDerivation.derivePassword(Utils.getDeviceId(this), Utils.hexStringToBytes(salt), false));

            sendCCC("::doRenew", 3, data);
            sendCCC("::doRenew", 8, data);
        }
    }

    /**
     * Builds a connect request from the site and sends it after delay ms. For certificate sites
     * auth "c" adds the password derived from the device id and the certificate's salt, while auth
     * "t" hands the whole job to ConnectRunnable on ExecUtils and returns, queuing nothing here.
     * Other cases queue 5 as a service message and post a ServiceEventRunnable to cccDoer with the
     * same delay.
     */
    public final void doConnect(long delay) {
        Bundle data;
        String salt;
        String auth;
        String authCode;
        String certID;
        synchronized ( siteLock ) {
            data = Requests.constructConnectRequest(siteSettings, this, null);
            salt = (String) certInfo.get("cert_pass_salt");
            // A site with authentication realms is treated as certificate-based.
            auth = siteSettings.containsKey("authentication_realms") ? "Certificate" : (String) siteSettings.get("authString");
            authCode = (String) siteSettings.get("auth");
            certID = (String) siteSettings.get("p12file");
        }
        if ("Certificate".equals(auth)) {
            if ("c".equals(authCode)) {
                data.putCharArray("p12pass", PasswordDerivation.derivePassword(Utils.getDeviceId(this), Utils.hexStringToBytes(salt), false));
            }
            else if ("t".equals(authCode)) {
                if (null == certID) {
                    L.error("In Service::doConnect(): failed to setup certificate", null);
                    return;
                }
                ExecUtils.execute(new ConnectRunnable(this, certID, data, delay));
                return;
            }
        }
        sendRequestMessage("Service::doConnect", 5, data, delay);
        cccDoer.postDelayed(new ServiceEventRunnable(this, 0), delay);
    }

    /**
     * Pushes the state to the infrastructure client (code 101 with the state ordinal and a copy of
     * sessionBundle) and to both widget sizes. RECONNECT_WAIT is shown as "RECONNECTING". The
     * clock line appears only when connected with a session bundle, showing the expiry as weekday
     * and time in the device's default time zone. A tap sends action ActionReceiverWidget to this
     * service, which onStartCommand treats as a toggle.
     */
    public final void updateWidgets() {
        Messenger infra = infrastructureReplyTo;
        if (infra != null ) {
            sendToMessenger(infra, 101, state.ordinal(),
                    (sessionBundle == null) ? null : new Bundle(sessionBundle));
        }

        ComponentName thisWidget = new ComponentName(this, VpnWidgetProvider.class);
        ComponentName thisWidgetSmall = new ComponentName(this, VpnWidgetProviderSmall.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        RemoteViews viewsSmall = new RemoteViews(getPackageName(), R.layout.widget_small);

        String txt = (state == vpnServiceState.RECONNECT_WAIT)? "RECONNECTING" : state.toString();
        views.setTextViewText(R.id.widget_textview, txt);

        String siteName = (siteSettings != null) ? (String) siteSettings.get("name") :
                getResources().getString(R.string.nosites);
        views.setTextViewText(R.id.widget_site_name, siteName);
        if (state == vpnServiceState.CONNECTED ) {
            views.setImageViewResource(R.id.imageButton2, R.drawable.widget_connected);
            viewsSmall.setImageViewResource(R.id.imageButton2, R.drawable.widget_connected);
            if (sessionBundle != null) {
                views.setViewVisibility(R.id.imageClock, View.VISIBLE);
                String msg = getResources().getString(R.string.session_expires);
                long expiration = sessionBundle.getLong("expiration");
                long sessionExpireMsecs = expiration * 1000L;
                SimpleDateFormat sdf = new SimpleDateFormat("E HH:mm:ss", Locale.US);
                String num = sdf.format(new Date(sessionExpireMsecs));
                msg += " " + num;
                views.setTextViewText(R.id.widget_time_left, msg);
            }
        } else {
            views.setViewVisibility(R.id.imageClock, View.GONE);
            views.setTextViewText(R.id.widget_time_left, "");

            if ( state == vpnServiceState.DISCONNECTED ) {
                views.setImageViewResource(R.id.imageButton2, R.drawable.widget_disconnected);
                viewsSmall.setImageViewResource(R.id.imageButton2, R.drawable.widget_disconnected);
            } else {
                views.setImageViewResource(R.id.imageButton2, R.drawable.widget_connecting);
                viewsSmall.setImageViewResource(R.id.imageButton2, R.drawable.widget_connecting);
            }
        }

        Intent intentClick = new Intent(this, getClass());
        intentClick.setAction("ActionReceiverWidget");
        int extra = PendingIntent.FLAG_UPDATE_CURRENT;
        extra |=
                PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intentClick, extra);
        views.setOnClickPendingIntent(R.id.widget_button_view, pendingIntent);
        viewsSmall.setOnClickPendingIntent(R.id.widget_button_view, pendingIntent);

        manager.updateAppWidget(thisWidget, views);
        manager.updateAppWidget(thisWidgetSmall, viewsSmall);
    }

    /**
     * The system's VPN binding gets BinderCallback so it can revoke; any other bind gets the
     * messenger binder, or null before onCreate has built it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        StringHelpers.logError(new StringBuilder().append(this.getClass()).append(" onBind "),
                (intent != null) ? "with intent" : "null intent", null);
        if (intent != null && "android.net.VpnService".equals(intent.getAction())) {
            return new BinderCallback();
        }
        Messenger tmp = serviceMessenger;
        if (tmp == null) {
            return null;
        }
        return tmp.getBinder();
    }

    /**
     * Order matters: instance is set first for AlarmReceiver, and the connectivity receiver gets
     * its own thread. cccWrapper must exist before CCCDoer, whose constructor calls init, and
     * serviceMessenger needs cccDoer. The library path is extended before the logger thread starts
     * reading the wrapper's error stream, and the "Nemo" preferences listener and first online
     * check come last.
     */
    @Override
    public void onCreate() {
        String msg = this.getClass() + "onCreate";
        L.debugWithException(msg, null);
        instance = this;

        CustomExceptionHandler exceptionHandler = new CustomExceptionHandler();
        exceptionHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        HandlerThread cmThread = new HandlerThread("cmThread");
        cmThread.start();

        final Handler cmHandler = new ConnectMngr(cmThread.getLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The registerReceiver overload with the RECEIVER_EXPORTED flag exists from API 33
        // (TIRAMISU); older releases use the four-argument form with the same cmHandler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver(connectivityReceiver, intentFilter, null, cmHandler, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, intentFilter, null, cmHandler);
        }

        cccWrapper = new CCCWrapper(getApplicationContext());
        cccWrapper.registerCallbacks(this);

        HandlerThread thread = new HandlerThread("cccDoer");
        thread.start();
        cccDoer = new CCCDoer(thread.getLooper());
        serviceMessenger = new Messenger(new CCCHandler(cccDoer));


        String libDir;

        ApplicationInfo ai = getApplicationInfo();
        try {
            // nativeLibraryDir is read by reflection, with dataDir/lib as the fallback. The
            // directory is appended: an existing "/system/lib" becomes "/system/lib:" followed by
            // it, and an empty or unset value yields the directory alone.
            Field field = ai.getClass().getField("nativeLibraryDir");
            libDir = (String) field.get(ai);
        } catch (Throwable t) {
            libDir = new File(ai.dataDir, "lib").getAbsolutePath();
        }

        String libPath = System.getenv("LD_LIBRARY_PATH");
        libPath = Utils.isEmpty(libPath) ? "" : StringHelpers.concat(libPath, ":");
        libPath += libDir;
        String export = "LD_LIBRARY_PATH=" + libPath;
        putenv(export);

        InputStream is = cccWrapper.getErrorStream();
        // logging loop
        Runnable loggerLoop = new LifecycleRunnable(16, is);
        // A separate named thread reads the wrapper's error stream through LifecycleRunnable.
        new Thread(loggerLoop, "CCClogger").start();

        prefs = getSharedPreferences("Nemo", 0);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // isOnline is forced to false and then compared with a fresh check, so it changes only
        // when that check reports online.
        synchronized (onlineLock) {
            isOnline = false;
        }

        final boolean nowOnline = isNetworkOnline(Service.this, ConnectivityManager.TYPE_MOBILE);

        synchronized (onlineLock) {
            if (isOnline == nowOnline) { // nothing to do
                String msg2 = "In onOnlineChanged(): already " + (nowOnline ? "online" : "offline");
                L.debugWithException(msg2, null);
            } else {
                isOnline = nowOnline;
            }
        }

        NetworkUtils.setSdkVersion(Build.VERSION.SDK_INT);
    }

    /**
     * The session alarm and expiry timer are cancelled while cccDoer still exists, then the
     * receiver is unregistered and the wrapper stopped and released.
     */
    @Override
    public void onDestroy() {
        String msg = this.getClass() + " onDestroy";
        L.debugWithException(msg, null);
        cancelSessionExpiration();
        unregisterReceiver(connectivityReceiver);
        if (cccWrapper != null) {
            cccWrapper.Stop();
            cccWrapper = null;
        }
        L.setEnabled(false);
        L.debugWithException(this.getClass() + " onDestroy: done", null);
    }

    /**
     * Handles three kinds of start. The widget action or a "VPNAction" extra of "toggle" toggles:
     * from DISCONNECTED it tries an auto-connect and opens MainHandler if that cannot start,
     * otherwise it cancels the outstanding request or disconnects and saves state. The
     * android.net.VpnService action, an intent without an action, or a restart without intent
     * under always-on checks the site and auto-connects when always-on. Every call ends with a
     * widget refresh and entry into the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        L.debugWithException("In Service::onStartCommand", null);
        boolean alwaysOnVpn = OSUtils.isAlwaysOnVpn(this);

        boolean checkSite = true;
        if (intent != null) {
            L.debugWithException("In Service::onStartCommand vpn always on = " + alwaysOnVpn, null);
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ActionReceiverWidget") || (extras != null && extras.getString("VPNAction", "").equals("toggle"))) {
                    checkSite = false;
                    if (action.equals("ActionReceiverWidget")) {
                        L.debugWithException("In Service::handleCommand got onClick widget", null);
                    }
                    if (siteSettings == null) {
                        L.debugWithException("In Service::handleCommand no site, mCurrSite is NULL", null);
                    } else {
                        if (state == vpnServiceState.DISCONNECTED) {
                            boolean val = checkAutoConnectAndDo(0);
                            if (val) {
                                Intent i = new Intent(this, MainHandler.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        } else {
                            if (currentRequest != null) {
                                cccDoer.clearRequest();
                            } else {
                                doDisconnect();
                                disconnect(false);
                                ApplicationManager.instance.saveState();
                            }
                        }
                    }
                } else if (!action.equals("android.net.VpnService")) {
                    checkSite = false;
                } else {
                    if (extras == null || !extras.containsKey("type")) {
                        L.debugWithException("In service: got start from system, always on = " + alwaysOnVpn, null);
                    }
                }
            }
        } else {
            // A null intent is the system restarting the sticky service; the site is checked only
            // when the OS always-on setting is active.
            L.debugWithException("In Service::onStartCommand Service started without intent, startId =" + startId + ", vpn always on = " + alwaysOnVpn, null);
            if (!alwaysOnVpn) {
                checkSite = false;
            }
        }

        // OS always-on sets alwaysOn after getActiveSiteSettings has reset it from the site. A
        // true result from checkAutoConnectAndDo means the connect could not start, so the user is
        // asked by notification to connect by hand.
        if (checkSite) {
            getActiveSiteSettings();
            if (state == vpnServiceState.DISCONNECTED) {
                if (alwaysOnVpn) {
                    alwaysOn = true;
                }
                if (alwaysOn) {
                    boolean val = checkAutoConnectAndDo(5000);
                    if (val) {
                        String tickerText = getString(R.string.notice_connect_ticker);
                        String title = getString(R.string.notice_connect_title);
                        String msg = String.format(getString(R.string.notice_connect_text), getSiteSetting("name"));
                        showNotification(tickerText, title, msg);
                    } else {
                        L.debugWithException("In Service::onStartCommand: will auto connect", null);
                    }
                }
            } else {
                L.debugWithException("In Service::onStartCommand: current state = " + state + ", not doing anything", null);
            }
        }
        updateWidgets();


        String NOTIFICATION_CHANNEL_ID = "my_service";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder notific
                = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        int sdk = Build.VERSION.SDK_INT;
        // Above API 31 (S) or below API 28 (P), the title and text come from the platform's own
        // "app_running_notification" strings, looked up by name in the android package, and a tap
        // opens this app's settings page. Any failure, such as a missing resource, leaves the
        // plain app-name title.
        if (sdk > Build.VERSION_CODES.S || sdk < Build.VERSION_CODES.P) {
            try {
                Resources res = Resources.getSystem();
                String title = "android";
                int identifier = res.getIdentifier("app_running_notification_title", "string", title);
                notific.setContentTitle(getString(identifier, getString(R.string.app_name)));
                title = "android";
                identifier = res.getIdentifier("app_running_notification_text", "string", title);
                notific.setContentText(getString(identifier));
                notific.setSmallIcon(R.drawable.chkp);
                Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent2.setData(uri);
                PendingIntent intent3 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notific.setContentIntent(intent3);
            } catch (Throwable t) {
            }
        }
        // API 34 (UPSIDE_DOWN_CAKE) and later go through
        // ViewPropertyMappers.startForegroundWithNotification; earlier releases call
        // startForeground with id 999. A failure to enter the foreground is swallowed.
        try {
            Notification n = notific.build();
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
                ViewPropertyMappers.startForegroundWithNotification(this, n);
            } else {
                startForeground(999, n);
            }
        } catch (Throwable t) {
        }

        // START_STICKY asks the system to restart the service after it is killed, delivering a
        // null intent, which the no-intent branch above handles.
        return START_STICKY;
    }

    /**
     * Fetches the certificate record only when none is loaded. For a site with a selected realm
     * and a certificate, the auth name comes from cert_type: "pkcs#12" gives "Certificate",
     * anything else "Certificate Token". The lookup runs outside siteLock, and getCertInfo takes
     * the lock again to store the result.
     */
    public final void loadCertInfoIfMissing() {
        String cert = null;
        String name = null;
        boolean doit = false;

        synchronized (siteLock) {
            doit = (certInfo == null);
            if (doit) {
                cert = (String) siteSettings.get("p12file");
                name = (String) siteSettings.get("authString");
                if (siteSettings.containsKey("selected_realm")) {
                    if (cert != null) {
                        if ("pkcs#12".equals((String) siteSettings.get("cert_type")))
                            name = "Certificate";
                        else
                            name = "Certificate Token";
                    }
                }
            }
        }
        if (doit) {
            int type = Utils.authTypeIndex(name);
            getCertInfo(cert, type);
        }
    }

    /**
     * Whether a site and a certificate record exist is snapshotted under siteLock first. A change
     * to selectedSite reloads the active site and refreshes widgets, siteInfo reloads only when a
     * site was loaded, and certInfo refreshes the record only when both were loaded.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences ignore, String key) {
        boolean siteSettingsExist = false;
        boolean certInfoExist = false;

        synchronized (siteLock) {
            siteSettingsExist = (siteSettings != null);
            certInfoExist = (certInfo != null);
        }

        if ("selectedSite".equals(key)) {
            getActiveSiteSettings();
            updateWidgets();
        }
        if ("siteInfo".equals(key) && siteSettingsExist) {
            getActiveSiteSettings();
        }
        if ("certInfo".equals(key) && siteSettingsExist && certInfoExist) {
            String cert = null;
            String name = null;
            synchronized (siteLock) {
                cert = (String) siteSettings.get("p12file");
                name = (String) siteSettings.get("authString");
            }
            int type = Utils.authTypeIndex(name);
            getCertInfo(cert, type);
        }
    }

    /**
     * Called when VPN permission is taken away, by the platform or through BinderCallback. The
     * tunnel is closed first; connectReplyTo is copied because disconnect clears it, and that
     * client is then told 100.
     */
    @Override
    public void onRevoke() {
        L.debugWithException("VPN permissions revoked by OS/user", null);
        stopVpnTunnel();
        Messenger replyTo = connectReplyTo;
        disconnect(false);
        if (replyTo != null) {
            sendToMessenger(replyTo, 100, 0, null);
        }
    }

    /**
     * Returns the outstanding record and clears it through setCurrentRequest, so the caller
     * becomes responsible for any reply.
     */
    public final MsgRecord takeCurrentRequest() {
        MsgRecord retval = currentRequest;
        setCurrentRequest(null);
        return retval;
    }

    /**
     * Finishes the outstanding request: its timeout is cancelled and its sender gets the reply.
     */
    private void finishRequest(boolean success, int code, String error, Bundle data) {
        MsgRecord request = takeCurrentRequest();
        cccDoer.removeCallbacks(cccDoer.requestTimeout);
        if (request != null) {
            sendReply(success, code, error, request.what, 2, data, request.messenger);
        }
    }

    /** The client waiting on the outstanding request, which stays open while it answers. */
    private Messenger waitingClient() {
        MsgRecord request = currentRequest;
        return request != null ? request.messenger : connectReplyTo;
    }

    /** The engine reports that the gateway's credentials changed: they are verified first (arg1 20 to 22). */
    private void verifyGatewayFirst(int interaction) {
        Message validate = Message.obtain();
        validate.arg1 = interaction;
        cccDoer.sendMessage(validate);
    }

    /**
     * The engine keeps what it learned of the gateway in the NemoCCC preferences (see
     * CCCWrapper.save): its CN, fingerprint, CA chain and its trust verdict. The CN must match the
     * host name that the client asked for. A verify asked for by a
     * client is answered with them; one asked for because the gateway's credentials changed during
     * a connect, enroll or renew goes to the waiting client as 20, whose answer comes back as
     * 23, 24 or 25.
     */
    public void onVerifyResult(int result, String host, String ipaddrs, String resolvedIp, String searchDomain) {
        cccDoer.post(() -> {
            SharedPreferences gateway = getSharedPreferences("NemoCCC", Context.MODE_PRIVATE);
            Bundle data = new Bundle();
            for (String key : new String[]{"cn", "fingerprint", "cacert", "trusted", "reasons"}) {
                data.putString(key, gateway.getString(key, ""));
            }
            data.putString("host", host);
            // cn is "" when the engine stored none, which cannot match a non-empty host; the
            // comparison ignores case.
            boolean matched = data.getString("cn").equalsIgnoreCase(host);
            data.putString("matched", Boolean.toString(matched));
            // A failed verify is a refusal, not a gateway to judge.
            if (result == 0 && !matched) {
                Utils.addTrustFailedReason(data, TRUST_FAILED_REASONS.GW_CN_DIFFERENT_FROM_HOST);
            }
            // During a credential check the request stays open: its timeout is removed and the
            // details go to the client as 20 without ending it.
            if (credsInvalid && result == 0) {
                cccDoer.removeCallbacks(cccDoer.requestTimeout);
                sendReply(true, 0, null, 20, 2, data, waitingClient());
                return;
            }
            // Any other verify ends the request with the gathered details, or with the wrapper's
            // error text on failure.
            credsInvalid = false;
            finishRequest(result == 0, result, result == 0 ? null : cccWrapper.getError(), data);
        });
    }

    /**
     * Enroll and renew end here. The engine keeps the new certificate's subject beside the
     * gateway's details. A gateway whose credentials changed (2) is verified first, as on connect:
     * 21 for enroll, 22 for renew.
     */
    public void onNewCertificate(int result, String fingerprint, long expires) {
        cccDoer.post(() -> {
            if (result == 2) {
                verifyGatewayFirst(currentRequest != null && (currentRequest.what == 7 || currentRequest.what == 25) ? 21 : 22);
                return;
            }
            Bundle data = new Bundle();
            if (result == 0) {
                data.putString("subject", getSharedPreferences("NemoCCC", Context.MODE_PRIVATE).getString("subject", ""));
                data.putString("fingerprint", fingerprint);
                data.putLong("expiration", expires);
                if (currentRequest == null) {
                    storeRenewedCertificate();
                }
            }
            finishRequest(result == 0, result, result == 0 ? null : cccWrapper.getError(), data);
        });
    }

    /**
     * No client waits on the Service's own renew (doRenew): the site's stored certificate record
     * takes the renewed file's details, as a client's renew stores them.
     */
    private void storeRenewedCertificate() {
        loadCertInfoIfMissing();
        String p12file, salt;
        synchronized (siteLock) {
            if (certInfo == null) return;
            p12file = (String) certInfo.get("p12file");
            salt = (String) certInfo.get("cert_pass_salt");
        }
        if (salt == null) return;
        char[] password = PasswordDerivation.derivePassword(Utils.getDeviceId(this), Utils.hexStringToBytes(salt), false);
        HashMap details = CertUtils.certInfoFromFile(p12file, password);
        if (details != null) {
            ApplicationManager.instance.updateCertificate(p12file, details);
            ApplicationManager.instance.saveState();
            // Reloads certInfo from the stored record with auth type 1, so later checks see the
            // renewed certificate.
            getCertInfo(p12file, 1);
        }
    }

    /**
     * Each realm comes from the engine as its JSON text.
     */
    public int onRealms(boolean connected, ArrayList<String> realms, String selected) {
        cccDoer.post(() -> {
            Bundle data = new Bundle();
            String error = null;
            // A failed realm query ends with the wrapper's error, while a connected result with a
            // null list succeeds with an empty bundle. One realm that fails to parse fails the
            // whole list. The method returns 0 at once, and the work runs later on cccDoer.
            if (connected && realms != null) {
                ArrayList<AuthRealm> parsed = new ArrayList<>();
                try {
                    for (String realm : realms) {
                        parsed.add(AuthRealm.fromJSONObject(new JSONObject(realm)));
                    }
                    data.putParcelableArrayList("authentication_realms", parsed);
                    data.putString("auth_realms_conf_id", selected);
                } catch (JSONException e) {
                    L.error("Service::onRealms(): bad realm", e);
                    error = "bad realms from gateway";
                }
            } else if (!connected) {
                error = cccWrapper.getError();
            }
            finishRequest(error == null, error == null ? 0 : -1, error, data);
        });
        return 0;
    }

    /**
     * A connected result builds the tunnel from the engine's status and hands its fd to the
     * engine, which answers through onTunnelResult. A result of 2 says the gateway's credentials
     * are not the ones set: they are verified and put to the client first. A failed one ends the
     * connect request.
     */
    public void onConnectResult(int connected, long timeout, long ip, String alg, int numDns, long sessionStart,
                                long bytesIn, long bytesOut, String tuntype, long[] dns, int pktsIn, int pktsOut,
                                boolean debugOutput, boolean hasExpire, boolean hasAccounting, int accountInterval,
                                int authChallenge) {
        cccDoer.post(() -> {
            if (connected == 2) {
                verifyGatewayFirst(20);
                return;
            }
            if (connected != 1) {
                // The engine's code becomes the error code, except 0, which is sent as -1.
                finishRequest(false, connected == 0 ? -1 : connected, cccWrapper.getError(), null);
                disconnect(true);
                return;
            }
            Bundle status = cccWrapper.getStatus();
            // A missing status bundle counts as a failed tunnel.
            int fd = status == null ? -1 : establishTunnel(status, true);
            if (fd < 0) {
                finishRequest(false, -1, "failed to establish the tunnel", null);
                // After a tunnel failure the engine is told 10 and an error disconnect is raised.
                sendCCC("Service::onConnectResult", 10, null);
                disconnect(true);
                return;
            }
            sessionBundle = status;
            Bundle tunnel = new Bundle();
            // The descriptor goes to the engine as the decimal string "tunfd" in a SET, followed
            // by 14.
            tunnel.putString("tunfd", Integer.toString(fd));
            sendCCC("Service::onConnectResult", 3, tunnel);
            sendCCC("Service::onConnectResult", 14, null);
        });
    }

    /**
     * The tunnel is up: the connect request gets the session, and the state machine moves on.
     */
    public void onTunnelResult(int result) {
        cccDoer.post(() -> {
            if (result != 0) {
                finishRequest(false, result, cccWrapper.getError(), null);
                stopVpnTunnel();
                disconnect(true);
                return;
            }
            // A connect marked for renewal (its certificate near its end) renews it once up.
            boolean renew = currentRequest != null && Boolean.TRUE.equals(currentRequest.result);
            // renew was read before this because finishRequest clears currentRequest; CONNECTED is
            // raised only after the client's reply.
            finishRequest(true, 0, null, sessionBundle == null ? null : new Bundle(sessionBundle));
            changeState(event.CONNECTED);
            if (renew) doRenew(null);
        });
    }

    /**
     * A challenge from the gateway goes to the client as 12, whose answer (12) wakes the engine.
     * Type 1 is a final message that needs no answer.
     */
    public void onChallengeRequest(String msg, int ctype) {
        // The engine's thread holds responseLock here, so CCCDoer's own lock is taken on its thread.
        cccDoer.post(cccDoer::setChallengeResponse);
        Bundle data = new Bundle();
        data.putString("challenge", msg);
        data.putInt("status", ctype);
        data.putBoolean("done", ctype == 1);
        // The client is captured now, before any later change to currentRequest.
        Messenger client = waitingClient();
        // A final message (type 1) posts a ServiceEventRunnable after 100 ms instead of waiting.
        // Any other type replaces the request timeout with the challenge timeout, whose expiry
        // cancels the connect through cancelChallengeResponse.
        if (ctype == 1) {
            cccDoer.postDelayed(new ServiceEventRunnable(this, 1), 100);
        } else {
            cccDoer.removeCallbacks(cccDoer.requestTimeout);
            cccDoer.postDelayed(cccDoer.chl_resp_timeout, requestTimeoutMs);
        }
        // The reply is posted, so it runs after setChallengeResponse on cccDoer and the client's
        // answer finds the challenge marked.
        cccDoer.post(() -> sendReply(true, 0, null, 12, 2, data, client));
    }

    /**
     * The gateway's password policy for certificate files. A password that meets it goes on at
     * once; otherwise the client is asked (19) for a stronger one and answers with 19.
     */
    public void onPolicyRequest(boolean passwordRequired, boolean alphaNumeric, int minLength, int minComplex) {
        // The policy is put in a string map for PasswordUtils.meetsPolicy, which compares it with
        // the shape measured on the last connect.
        Map<String, String> policy = new java.util.HashMap<>();
        policy.put("cert_pass_req", Boolean.toString(passwordRequired));
        policy.put("cert_pass_alphanum", Boolean.toString(alphaNumeric));
        policy.put("cert_pass_min_len", Integer.toString(minLength));
        policy.put("cert_pass_min_complex", Integer.toString(minComplex));
        if (PasswordUtils.meetsPolicy(passwordCharacteristics, policy)) {
            cccDoer.post(() -> cccDoer.setPolicyContinue(true));
            cccDoer.post(cccDoer.notifyThread);
            return;
        }
        // The interaction flag is posted before the reply, so a 19 answer is accepted. Without an
        // answer, policyTimeout fires after requestTimeoutMs and cancelPolicy wakes the waiter.
        cccDoer.post(cccDoer::setPolicyInteraction);
        cccDoer.postDelayed(cccDoer.policyTimeout, requestTimeoutMs);
        Bundle data = new Bundle();
        data.putBoolean("cert_pass_req", passwordRequired);
        data.putBoolean("cert_pass_alphanum", alphaNumeric);
        data.putInt("cert_pass_min_len", minLength);
        data.putInt("cert_pass_min_complex", minComplex);
        data.putInt("password_policy", policyCompliance.STRONGER_PASSWORD.ordinal());
        Messenger client = waitingClient();
        cccDoer.post(() -> sendReply(true, 0, null, 19, 2, data, client));
    }

    public void onUpgradeResult(int result) {
        L.debugWithException("Service::onUpgradeResult(): " + result, null);
    }

    /**
     * Switches to the named site. A name not found returns false and leaves the current site and
     * flags unchanged. Otherwise siteSettings is replaced, the certificate record reloaded when
     * the site has a p12file, and alwaysOn and autoReconnect set: a missing always_on means false
     * and a missing automatic_reconnect means true.
     */
    public static boolean loadCurrentSiteSettings(Service svc, String siteName) {
        Map site = ((ApplicationManager) svc.getApplication()).findSiteByName(siteName);
        boolean alwaysOnLocal = false;
        if (site == null) {
            L.error("Service::loadCurrentSiteSettings(): error - can't get site:" + siteName, null);
            return false;
        }
        String config = (String) site.get("always_on");
        String autoReconnectStr = (String) site.get("automatic_reconnect");
        String certID = (String) site.get("p12file");
        String authMethod = (String) site.get("authString");
        synchronized (svc.siteLock) {
            svc.siteSettings = site;
        }
        if (config != null) {
            alwaysOnLocal = "true".equals(config);
            StringHelpers.logError(new StringBuilder("Service::loadCurrentSiteSettings(): Always-On mode for site ").append(siteName),
                    alwaysOnLocal ? " is enabled" : " is disabled", null);
        }
        if (certID != null) {
            svc.getCertInfo(certID, Utils.authTypeIndex(authMethod));
        }
        boolean autoReconnection;
        if (autoReconnectStr != null) {
            autoReconnection = "true".equals(autoReconnectStr);
            StringHelpers.logError(new StringBuilder("Service::loadCurrentSiteSettings(): automatic_reconnect mode for site ").append(siteName),
                    autoReconnection ? " is enabled" : " is disabled", null);
        } else {
            autoReconnection = true;
        }
        StringHelpers.logError(StringHelpers.newBuilder("Service::loadCurrentSiteSettings(): ", siteName, " seen connected "),
                (String) site.getOrDefault("was_connected", "false"), null);
        svc.alwaysOn = alwaysOnLocal;
        svc.autoReconnect = autoReconnection;
        return true;
    }

    /**
     * Looks in the preferences first and falls back to ApplicationManager's own record; a null id
     * yields null. The lookup runs without siteLock, and only the assignment is guarded.
     */
    public final void getCertInfo(String p12file, int authType) {
        Map m;
        if (p12file != null) {
            m = ServiceHelper.findCertificate(prefs, p12file, authType);
            if (m == null) {
                m = ApplicationManager.instance.findCertificate(p12file);
            }
        } else {
            m = null;
        }
        if (m == null) {
            String msg = "In Service::getCertInfo(): failed to get info for id=" + p12file;
            L.verbose(msg);
        }

        synchronized (siteLock) {
            certInfo = m;
        }
    }

    /**
     * Loads the site chosen in ApplicationManager, or the first site when the index is negative.
     * With no sites siteSettings is left as it was, but alwaysOn and autoReconnect are still reset
     * to false and true. The site flags follow the same rules as loadCurrentSiteSettings.
     */
    public final void getActiveSiteSettings() {
        Map activeSite = null;
        String certID = null;
        String authMethod = null;
        int id = ((ApplicationManager) getApplication()).selectedSite;
        if (id > -1) {
            activeSite = ((ApplicationManager) getApplication()).getSite(id);
        } else if (((ApplicationManager) getApplication()).getSiteCount() > 0) {
            activeSite = ((ApplicationManager) getApplication()).getSite(0);
        } else {
            L.warning("Service::getActiveSiteSettings(): site list is empty", null);
        }

        boolean alwaysOnLocal = false;
        boolean autoReconnection = true;
        String config = null;
        String activeSiteName = null;
        if (activeSite != null) {
            config = (String) activeSite.get("always_on");
            activeSiteName = (String) activeSite.get("name");
            certID = (String) activeSite.get("p12file");
            authMethod = (String) activeSite.get("authString");
            String autoReconnect = (String) activeSite.get("automatic_reconnect");
            synchronized (siteLock) {
                siteSettings = activeSite;
            }
            String alwaysStr = OSUtils.isAlwaysOnVpn(this) ? " on" : " off";
            L.debugWithException("Service::getActiveSiteSettings(): Always-On VPN is" + alwaysStr, null);
            if (config != null) {
                alwaysOnLocal = "true".equals(config);
                config = alwaysOnLocal ? " is enabled" : " is disabled";
                StringHelpers.logError(new StringBuilder("Service::getActiveSiteSettings(): Always-On mode for site ").append(activeSiteName), config, null);
            }
            if (certID != null) {
                int type = Utils.authTypeIndex(authMethod);
                getCertInfo(certID, type);
            }
            if (autoReconnect != null ) {
                autoReconnection = "true".equals(autoReconnect);
                String myStr = autoReconnection ? " is enabled" : " is disabled";
                StringHelpers.logError(new StringBuilder("Service::getActiveSiteSettings(): automatic_reconnect mode for site ").append(activeSiteName), myStr, null);
            }
            String val = (String) activeSite.getOrDefault("was_connected", "false");
            StringHelpers.logError(StringHelpers.newBuilder("Service::getActiveSiteSettings(): ", activeSiteName, " seen connected "), val, null);
        }
        alwaysOn = alwaysOnLocal;
        autoReconnect = autoReconnection;
    }

    /**
     * Reads one value under siteLock; null when no site is loaded or the key is absent.
     */
    public final String getSiteSetting(String key) {
        String val = null;
        synchronized (siteLock) {
            val = siteSettings != null ? (String) siteSettings.get(key) : null;
        }
        return val;
    }


    /**
     * Common exit for disconnects: auth material is wiped, connectReplyTo dropped, and the event
     * chosen: an error with networkError gives NETWORK_ERROR, another error ERROR, and no error
     * DISCONNECT.
     */
    public final synchronized void disconnectWithError(boolean err, boolean networkError) {

        cccWrapper.cleanseAuth();
        connectReplyTo = null;
        if (err) {
            if (networkError) changeState(event.NETWORK_ERROR);
            else changeState(event.ERROR);
        } else changeState(event.DISCONNECT);
    }

    /**
     * Never raises NETWORK_ERROR; only disconnectWithError with networkError true does.
     */
    public final synchronized void disconnect(boolean err) {
        disconnectWithError(err, false);
    }

    /**
     * Loads the chain and private key stored under the alias certID and hands the leaf certificate
     * and key to the wrapper. The KeyChain calls may block and must not run on the main thread;
     * the caller in this file runs on cccDoer. Returns false when either part is missing or the
     * lookup throws.
     */
    public final boolean loadKeyChainCertificate(String certID) {
        X509Certificate[] certChain = null;
        PrivateKey privKey = null;
        boolean retval = false;
        try {
            String alias = certID;

            certChain = KeyChain.getCertificateChain(Service.this, alias);
            privKey = KeyChain.getPrivateKey(this, alias);
            if (certChain == null || privKey == null) {
                L.error("In Service Main: couldn't retrieve the certificate for alias=" + alias, null);
            } else {
                cccWrapper.setCertAndKey(certChain[0], privKey);
                retval = true;
            }
        } catch (KeyChainException|InterruptedException e) {
            L.error("In Service Main:", e);
        }

        return retval;
    }

    /**
     * Parses each base64 body in order; if any one fails, the whole result is null. An empty input
     * gives an empty array.
     */
    public static X509Certificate[] convertChain(String[] x509encodings) {
        X509Certificate[] x509 = null;
        X509Certificate cert = null;
        int count = x509encodings.length;
        int i = 0;
        try {
            x509 = new X509Certificate[count];
            for (i = 0; i < x509.length; i++) {
                cert = parseCertificate(x509encodings[i]);
                x509[i] = cert;
            }
        } catch (Throwable t) {
            x509 = null;
            String msg = "Service: convertChain";
            L.error(msg, t);
        }
        return x509;
    }

    /**
     * Wraps a bare base64 body in PEM armour, so the input must not carry its own BEGIN and END
     * lines. Parse errors reach the caller as CertificateException.
     */
    public static X509Certificate parseCertificate(String encoding) throws CertificateException {

        byte[] inBytes = null;
        String crt = encoding;
        inBytes = new StringBuilder()
                .append("-----BEGIN CERTIFICATE-----").append('\n')
                .append(crt).append("\n")
                .append("-----END CERTIFICATE-----").append('\n')
                .toString().getBytes();

        ByteArrayInputStream baos = new ByteArrayInputStream(inBytes);
        CertificateFactory x509CertFact = CertificateFactory.getInstance("X.509");
        X509Certificate cf = (X509Certificate) x509CertFact.generateCertificate(baos);


        return cf;
    }

    /**
     * Returns the DER bytes as standard base64 on one line, or null if encoding fails;
     * buildCertificateChain stops its walk on null.
     */
    public static String encodeCertificate(X509Certificate cert) {
        String retval = null;
        try {
            byte[] data = cert.getEncoded();
            Base64.Encoder base64 = Base64.getEncoder();
            byte[] encoded = base64.encode(data);
            retval = new String(encoded);
        } catch (Throwable t) {
        }
        return retval;
    }

    /**
     * Events fed to changeState. The connectivity receiver raises the network and airplane events,
     * handleMessage raises CONNECT, onTunnelResult raises CONNECTED, and disconnectWithError
     * raises ERROR, NETWORK_ERROR and DISCONNECT.
     */
    public enum event {
        CONNECT,
        NO_NETWORK,
        CONNECTED,
        NEW_NETWORK,
        TUNNEL_DISCONNECTED,
        AUTH_TIMEOUT,
        RECONNECT_TIMEOUT,
        ERROR,
        DISCONNECT,
        MOVE_TO_WIFI,
        CHANGE_NETWORK,
        AIRPLANE_MODE_ON,
        AIRPLANE_MODE_OFF,
        NETWORK_ERROR
    }
}
