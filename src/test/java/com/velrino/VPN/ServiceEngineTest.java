/*
 * Sends requests to the VPN service through AppHost.request, using bundles built by Requests, and
 * checks the typed replies. Cases cover gateway verification with and without a pinned
 * fingerprint, password and challenge logins, tunnel status after connect and disconnect, the
 * realm list, certificate enroll and renew, the password policy for certificate files, and a
 * key-store login. Sites come from ConnectJobsTest.officeSite(). Where the state changes after the
 * reply, the test waits on SyncController status.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.velrino.VPN.data.AuthRealm;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests to the VPN Service as SyncController sends them, answered by the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEngineTest extends AppTest {
    /**
     * A minimal gateway address for requests that take only host and port. The port is put in as a
     * string, not an int.
     */
    private static Bundle gateway(String host) {
        Bundle b = new Bundle();
        b.putString("host", host);
        b.putString("port", "443");
        return b;
    }

    @Test
    public void verifyTellsAnUntrustedGatewayFromAPinnedOne() {
        // Request 6 for a gateway with no fingerprint still succeeds, but the reply reports
        // trusted as "false" and lists CA_NOT_IN_OS_CERTS_DB among the reasons.
        AppHost.Reply untrusted = AppHost.request(6, false, null, gateway("localhost"));
        assertTrue(untrusted.success);
        assertEquals("localhost", untrusted.data.getString("cn"));
        assertEquals("false", untrusted.data.getString("trusted"));
        assertTrue(untrusted.data.getString("reasons").contains("CA_NOT_IN_OS_CERTS_DB"));

        Bundle pinned = gateway("localhost");
        // Sending back the fingerprint from the first reply pins it, so the same gateway is then
        // both trusted and matched.
        pinned.putString("fingerprint", untrusted.data.getString("fingerprint"));
        AppHost.Reply trusted = AppHost.request(6, false, null, pinned);
        assertEquals("true", trusted.data.getString("trusted"));
        assertEquals("true", trusted.data.getString("matched"));

        // A host under .invalid never resolves, so the request itself fails.
        assertFalse(AppHost.request(6, false, null, gateway("gateway.invalid")).success);
    }

    /**
     * Starts from the connect bundle Requests builds for the site, then adds the credentials. The
     * password goes in as a char array, not a String.
     */
    static Bundle login(Map<String, String> site, String user, String password) {
        Bundle b = Requests.constructConnectRequest(site, AppHost.app(), null);
        b.putString("user", user);
        b.putCharArray("password", password.toCharArray());
        return b;
    }

    @Test
    public void connectWithAccountBringsTunnelUpAndDisconnectTakesItDown() {
        Map<String, String> site = ConnectJobsTest.officeSite();
        // A wrong password fails, with an error text naming the wrong user name or password.
        AppHost.Reply wrong = AppHost.request(5, true, null, login(site, "alice", "guess"));
        assertFalse(wrong.success);
        assertTrue(wrong.error.contains("wrong user name or password"));

        AppHost.Reply up = AppHost.request(5, true, null, login(site, "alice", "alice-secret"));
        assertTrue(up.success);
        // A successful reply carries session times, and expiration must come after session_start.
        assertTrue(up.data.getLong("expiration") > up.data.getLong("session_start"));
        // The status changes after the reply arrives, so the test waits for CONNECTED instead of
        // checking at once.
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);

        // Request 9 must succeed while connected. Request 10 then takes the tunnel down, and the
        // status reaches DISCONNECTED.
        assertTrue(AppHost.request(9, false, null, null).success);
        AppHost.Reply down = AppHost.request(10, false, null, null);
        assertTrue(down.success);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
    }

    @Test
    public void realmsListTheGatewaysLoginOptions() {
        AppHost.Reply realms = AppHost.request(30, false, null, gateway("localhost"));
        // Realms come back as a parcelable AuthRealm list in the gateway's order, password first
        // and certificate second, with the configuration id beside them.
        ArrayList<AuthRealm> list = realms.data.getParcelableArrayList("authentication_realms");
        assertEquals("vpn_password", list.get(0).id);
        assertEquals("vpn_certificate", list.get(1).id);
        assertEquals("velrino-realms-1", realms.data.getString("auth_realms_conf_id"));
    }

    @Test
    public void challengeIsAnsweredBeforeTheTunnelComesUp() {
        Map<String, String> site = ConnectJobsTest.officeSite();
        AppHost.Reply challenge = AppHost.request(5, true, null, login(site, "bob", "bob-secret"));
        // bob's login does not connect. It gets a reply of type 12 that carries the challenge
        // text.
        assertEquals(12, challenge.type);
        assertEquals("Enter the code sent to your phone", challenge.data.getString("challenge"));

        Bundle response = new Bundle();
        response.putCharArray("response", "424242".toCharArray());
        // Answering with request 12 and the response characters makes the next reply type 5, a
        // successful connect.
        AppHost.Reply up = AppHost.request(12, false, null, response);
        assertEquals(5, up.type);
        assertTrue(up.success);
    }

    @Test
    public void enrollThenRenewWriteCertificatesThatOpen() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        String p12 = File.createTempFile("key", ".p12").getPath();
        // Enrolling with request 7 needs a regkey and a p12pass. The certificate is written to the
        // temp path and opens with that password.
        Bundle enroll = Requests.constructP12Request(site, p12);
        enroll.putCharArray("regkey", "0123456789abcdef0123456789abcdef".toCharArray());
        enroll.putCharArray("p12pass", "Pass-word1".toCharArray());
        AppHost.Reply enrolled = AppHost.request(7, false, null, enroll);
        assertTrue(enrolled.success);
        // parseCertUser takes the user from the subject with / as separator. The subject and the
        // opened file both give carol.
        assertEquals("carol", Utils.parseCertUser(enrolled.data.getString("subject"), "/"));
        Certificate first = new Certificate(p12, "Pass-word1".toCharArray());
        assertEquals("carol", first.user);

        Bundle renew = Requests.constructP12Request(site, p12);
        renew.putCharArray("p12pass", "Pass-word1".toCharArray());
        // Renewing with request 8 rewrites the same file. The user and password stay the same, but
        // the serial number changes.
        assertTrue(AppHost.request(8, false, null, renew).success);
        Certificate renewed = new Certificate(p12, "Pass-word1".toCharArray());
        assertEquals("carol", renewed.user);
        assertNotEquals(first.serial_number, renewed.serial_number);

        // A regkey the gateway does not know is refused with that exact error text.
        enroll.putCharArray("regkey", "ffffffffffffffffffffffffffffffff".toCharArray());
        AppHost.Reply refused = AppHost.request(7, false, null, enroll);
        assertEquals("invalid registration key", refused.error);
    }

    @Test
    public void certificateFileLoginAsksForAStrongerPasswordWhenThePolicySaysSo() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        // One file is enrolled per password. The first password logs in; the second draws the
        // policy reply.
        for (String password : new String[]{"Pass-word1", "weakpass"}) {
            String p12 = File.createTempFile("key", ".p12").getPath();
            Bundle enroll = Requests.constructP12Request(site, p12);
            enroll.putCharArray("regkey", "0123456789abcdef0123456789abcdef".toCharArray());
            enroll.putCharArray("p12pass", password.toCharArray());
            assertTrue(AppHost.request(7, false, null, enroll).success);

            // auth "c" with p12file set makes the connect request use that certificate file,
            // unlocked by p12pass.
            site.put("auth", "c");
            site.put("p12file", p12);
            Bundle login = Requests.constructConnectRequest(site, AppHost.app(), null);
            login.putCharArray("p12pass", password.toCharArray());
            AppHost.Reply reply = AppHost.request(5, true, null, login);
            if (password.equals("weakpass")) {
                // A reply of type 19 asks for a stronger password. Its password_policy holds the
                // STRONGER_PASSWORD ordinal, and the minimum length of 8 comes alongside.
                assertEquals(19, reply.type);
                assertEquals(Constants.policyCompliance.STRONGER_PASSWORD.ordinal(), reply.data.getInt("password_policy"));
                assertEquals(8, reply.data.getInt("cert_pass_min_len"));
            } else {
                assertEquals(5, reply.type);
                assertTrue(reply.success);
                // The successful login is taken down at once, so the next iteration starts
                // disconnected.
                assertTrue(AppHost.request(10, false, null, null).success);
            }
        }
    }

    @Test
    public void keyStoreCertificateLogsInWithItsKey() {
        Map<String, String> site = ConnectJobsTest.officeSite();
        // auth "t" with a key-store alias in p12file logs in with the key held there. If it fails,
        // the reply's error becomes the assertion message.
        site.put("auth", "t");
        site.put("p12file", "velrino-device");
        AppHost.Reply up = AppHost.request(5, true, null, Requests.constructConnectRequest(site, AppHost.app(), null));
        assertTrue(up.error, up.success);
        assertEquals(5, up.type);
    }
}
