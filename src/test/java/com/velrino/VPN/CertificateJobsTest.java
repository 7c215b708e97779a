/*
 * Tests the certificate jobs end to end against the test gateway: enroll from the list, choose,
 * renew, and a delete that is refused while a site uses the certificate. Also covered are
 * importing a .p12 file once with a second import refused, adding a KeyChain certificate with
 * replacement and purge on expiry, and choosing a certificate from the main screen. The rest cover
 * the password policy on enroll, renew with a typed password, and the trust screen when the
 * gateway's fingerprint has changed. The static helpers build stored certificates in the ways
 * enroll and import store them, so other tests can reuse them.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J17 to J20: the certificate list, enroll and renew. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest extends AppTest {
    /**
     * Each list is registered with AppHost.screen so it is closed after the test; with_enroll is
     * set to true on every open.
     */
    static CertificateListActivity openList() {
        Intent list = new Intent(AppHost.app(), CertificateListActivity.class).putExtra("with_enroll", true);
        return AppHost.screen(Robolectric.buildActivity(CertificateListActivity.class, list).setup()).get();
    }

    /** Enroll on the list, with the gateway's registration key. */
    static void enroll(CertificateListActivity list) {
        // The button is polled for, as the list may not have it in its view at once.
        AppHost.await(() -> list.findViewById(R.id.cert_list_enroll) != null);
        list.findViewById(R.id.cert_list_enroll).performClick();
        // The key is 32 hex digits; the enroll screen's result goes back to the list, which then
        // finishes with certPos.
        SiteJobsTest.answer(list, SiteJobsTest.started(list, EnrollActivity.class), EnrollActivity.class, enroll -> {
            ((EditText) enroll.findViewById(R.id.enroll_screen_regkey_input_edit)).setText("0123456789abcdef0123456789abcdef");
            enroll.findViewById(R.id.enroll_screen_enroll).performClick();
        });
    }

    /** A tap on the certificate shows its details, and Choose returns it. */
    static void choose(CertificateListActivity list, int position) {
        // The view argument is passed as null; only the position, the certificate's index in the
        // app's list, is used.
        list.onItemClick(null, position);
        // Choose is on the details dialog, the latest one shown, and sets the list's result.
        ShadowDialog.getLatestDialog().findViewById(R.id.cert_info_choose).performClick();
    }

    /** The gateway's certificate password policy, as a connect stores it with the site. */
    static void passwordPolicy(Map<String, String> site, int specials) {
        // All values are strings in the site map: password required, letters and digits, minimum
        // length 8, and the count of special characters as the minimum complexity.
        site.put("cert_pass_req", "true");
        site.put("cert_pass_alphanum", "true");
        site.put("cert_pass_min_len", "8");
        site.put("cert_pass_min_complex", Integer.toString(specials));
    }

    @Test
    public void enrolledCertificateIsListedChosenRenewedAndKeptWhileUsed() {
        // officeSite gives the map stored as site 0, so the puts below change the site the app
        // holds, as later getSite(0) checks show.
        Map<String, String> site = ConnectJobsTest.officeSite();
        CertificateListActivity list = openList();
        enroll(list);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // certPos is the new certificate's index; getCertificate reads the app's entry at that
        // index.
        int position = shadowOf(list).getResultIntent().getIntExtra("certPos", -1);
        Map<String, String> certificate = AppHost.app().getCertificate(position);
        assertEquals("carol", certificate.get("certuser"));
        // With auth "c" and this p12file, the site uses the certificate, which is why the delete
        // at the end must be refused.
        site.put("auth", "c");
        site.put("p12file", certificate.get("p12file"));

        CertificateListActivity again = openList();
        // The certificate's row shows under the header as the list opens.
        AppHost.await(() -> ((androidx.recyclerview.widget.RecyclerView) again.findViewById(R.id.certificate_recycler_view))
                .findViewHolderForAdapterPosition(position + 1) != null);
        // The row is at adapter position position + 1, but choose takes the certificate's own
        // index.
        choose(again, position);
        assertEquals(position, shadowOf(again).getResultIntent().getIntExtra("certPos", -1));

        String serial = certificate.get("serial");
        CertificateListActivity renew = openList();
        // On the long-press dialog, index 0 renews and index 1 deletes, as the two uses below
        // show.
        renew.onItemLongPress(null, position);
        renew.onClick((DialogInterface) ShadowDialog.getLatestDialog(), 0);
        // Renew replaces the entry at the same index; a new serial marks it done.
        AppHost.await(() -> !serial.equals(AppHost.app().getCertificate(position).get("serial")));

        renew.onItemLongPress(null, position);
        renew.onClick((DialogInterface) ShadowDialog.getLatestDialog(), 1);
        String question = SiteJobsTest.latestDialogMessage();
        // The delete question must have its format placeholders filled, so no "%" is left, and
        // must name carol only once.
        assertTrue(question, !question.contains("%") && question.indexOf("carol") == question.lastIndexOf("carol"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The site still uses the certificate, so deletion fails with a toast and the list keeps
        // its one entry.
        AppHost.await(() -> renew.getString(R.string.failed_to_delete_certificate).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, AppHost.app().certificates.size());
    }

    /** Picks the file in the document picker and types its password. */
    static void importFile(CertificateListActivity list, java.io.File p12, String password) {
        list.findViewById(R.id.cert_list_import_from_storage_btn).performClick();
        // The import button starts ACTION_OPEN_DOCUMENT for a result; the test answers with a file
        // URI as the picked document.
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(p12)));
        // A picked file prompts for its password, and OK starts the import.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.cert_password_dialog_password_input_edit)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void importedFileIsStoredOnceAndADuplicateRefused() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        // Request 7, ENROLL, has the gateway write a real certificate into this temporary file, to
        // be imported below.
        java.io.File p12 = java.io.File.createTempFile("mine", ".p12");
        android.os.Bundle enroll = Requests.constructP12Request(site, p12.getPath());
        enroll.putCharArray("regkey", "0123456789abcdef0123456789abcdef".toCharArray());
        enroll.putCharArray("p12pass", "Import-me1".toCharArray());
        assertTrue(AppHost.request(7, false, null, enroll).success);

        CertificateListActivity list = openList();
        AppHost.await(() -> list.findViewById(R.id.cert_list_import_from_storage_btn) != null);
        importFile(list, p12, "Import-me1");
        // The import is stored as a copy under the app's files/certs directory, not at the picked
        // path, and is marked as needing a typed password.
        AppHost.await(() -> AppHost.app().certificates.size() == 1);
        String stored = AppHost.app().getCertificate(0).get("p12file");
        assertTrue(stored, stored.startsWith(new java.io.File(AppHost.app().getFilesDir(), "certs").getPath()));
        assertEquals("true", AppHost.app().getCertificate(0).get("cert_pass_req"));

        importFile(list, p12, "Import-me1");
        // The wait skips the password prompt, whose message starts with "Enter", until the next
        // dialog shows; that dialog must be import_duplicate.
        AppHost.await(() -> !SiteJobsTest.latestDialogMessage().startsWith("Enter"));
        assertEquals(list.getString(R.string.import_duplicate), SiteJobsTest.latestDialogMessage());
        assertEquals(1, AppHost.app().certificates.size());
    }

    @Test
    public void keyStoreCertificateIsAddedOnceOfferedForReplacementAndPurgedOnceExpired() {
        Map<String, String> site = ConnectJobsTest.officeSite();
        CertificateListActivity list = openList();
        AppHost.await(() -> list.findViewById(R.id.cert_list_get_from_keystore) != null);
        // Taking a certificate from the KeyChain stores an entry of type "KeyChain" whose user is
        // dave.
        list.findViewById(R.id.cert_list_get_from_keystore).performClick();
        AppHost.await(() -> AppHost.app().certificates.size() == 1);
        assertEquals("KeyChain", AppHost.app().getCertificate(0).get("type"));
        assertEquals("dave", AppHost.app().getCertificate(0).get("certuser"));

        Map<String, String> added = AppHost.app().getCertificate(0);
        // Picking the same alias again asks whether to replace it; button1 is the positive button,
        // which replaces it.
        list.findViewById(R.id.cert_list_get_from_keystore).performClick();
        AppHost.await(() -> list.getString(R.string.duplicate_alias).equals(SiteJobsTest.latestDialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // != compares identity, so the entry passes as replaced even though its contents match the
        // first one.
        AppHost.await(() -> AppHost.app().certificates.size() == 1 && AppHost.app().getCertificate(0) != added);
        assertEquals("dave", AppHost.app().getCertificate(0).get("certuser"));

        // A KeyChain certificate is named in the site by its alias, not by a file path.
        site.put("p12file", AppHost.app().getCertificate(0).get("alias"));
        // not_after is epoch milliseconds as a string; 86400000 ms puts it one day before the
        // emulated clock's now, and saveState stores the change.
        AppHost.app().getCertificate(0).put("not_after", Long.toString(org.robolectric.shadows.ShadowSystem.currentTimeMillis() - 86400000L));
        AppHost.app().saveState();
        // Opening the list purges the expired entry, and the site that named it loses its p12file
        // key instead of keeping an empty value.
        openList();
        assertEquals(0, AppHost.app().certificates.size());
        assertEquals(null, AppHost.app().getSite(0).get("p12file"));
    }

    @Test
    public void certificateSiteWithoutItsCertificateHasOneChosenOnTheMainScreen() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        Map<String, String> certificate = enrolledWithDerivedPassword(site);
        // Certificate authentication is set with no p12file, so the site has no certificate to use
        // when the app starts.
        site.put("auth", "c");
        site.put("authString", "Certificate");
        AppHost.app().saveState();
        MainHandler screen = StartTest.launch().get();
        // The main screen starts the certificate list for such a site; the certificate at index 0
        // is chosen and returned.
        SiteJobsTest.answer(screen, SiteJobsTest.started(screen, CertificateListActivity.class), CertificateListActivity.class, list -> choose(list, 0));
        // After the choice, the main screen goes on to AuthFragment.
        AppHost.await(() -> StartTest.shownFragment(screen) instanceof AuthFragment);
        // The chosen certificate's file is stored with site 0.
        assertEquals(certificate.get("p12file"), AppHost.app().getSite(0).get("p12file"));
    }

    @Test
    public void enrollForASiteWithAPasswordPolicyRefusesAWeakPasswordAndKeepsTheStrongOne() throws Exception {
        // Opened for no site, the screen saves its state all the same.
        AppHost.screen(Robolectric.buildActivity(EnrollActivity.class, new Intent(AppHost.app(), EnrollActivity.class)).setup())
                .saveInstanceState(new android.os.Bundle());
        // Zero specials, so only the length and letters-and-digits rules apply.
        passwordPolicy(ConnectJobsTest.officeSite(), 0);
        CertificateListActivity list = openList();
        AppHost.await(() -> list.findViewById(R.id.cert_list_enroll) != null);
        list.findViewById(R.id.cert_list_enroll).performClick();
        SiteJobsTest.answer(list, SiteJobsTest.started(list, EnrollActivity.class), EnrollActivity.class, enroll -> {
            ((EditText) enroll.findViewById(R.id.enroll_screen_regkey_input_edit)).setText("0123456789abcdef0123456789abcdef");
            // weakpass meets the length of 8 but has no digit, so it fails; Stronger1 passes. Each
            // password is typed in both fields before Enroll.
            for (String password : new String[]{"weakpass", "Stronger1"}) {
                ((EditText) enroll.findViewById(R.id.enroll_screen_password_input_edit)).setText(password);
                ((EditText) enroll.findViewById(R.id.enroll_screen_password2_input_edit)).setText(password);
                enroll.findViewById(R.id.enroll_screen_enroll).performClick();
                if (password.startsWith("weak")) {
                    // The policy's rules, one a line: the length, then letters and digits.
                    String[] rules = ((TextView) enroll.findViewById(R.id.enroll_screen_error_text)).getText().toString().trim().split("\n");
                    // The prefix is formatted with the minimum length "8"; both sides are trimmed
                    // because the text is split by lines.
                    assertEquals(String.format(enroll.getString(R.string.password_policy_prefix), "8").trim(), rules[0]);
                    assertEquals(enroll.getString(R.string.password_policy_alpha), rules[1]);
                }
            }
        });
        Map<String, String> certificate = AppHost.app().getCertificate(shadowOf(list).getResultIntent().getIntExtra("certPos", -1));
        // The file opens with Stronger1 and gives the stored serial, so the strong password is the
        // one the certificate was saved under.
        assertEquals(certificate.get("serial"), new Certificate(certificate.get("p12file"), "Stronger1".toCharArray()).serial_number);
    }

    /** A certificate enrolled for the site under a password the user types. */
    static Map<String, String> enrolledWithTypedPassword(Map<String, String> site, String password) throws Exception {
        String p12 = java.io.File.createTempFile("key", ".p12").getPath();
        android.os.Bundle enroll = Requests.constructP12Request(site, p12);
        enroll.putCharArray("regkey", "0123456789abcdef0123456789abcdef".toCharArray());
        enroll.putCharArray("p12pass", password.toCharArray());
        // Request 7 enrolls straight into the file under the given password, without going through
        // the list.
        assertTrue(AppHost.request(7, false, null, enroll).success);
        Map<String, String> certificate = com.velrino.VPN.utils.CertUtils.certInfoFromFile(p12, password.toCharArray());
        // cert_pass_req "true" marks the password as one to ask for, not one to derive.
        certificate.put("cert_pass_req", "true");
        AppHost.app().addCertificate(certificate);
        return certificate;
    }

    @Test
    public void certificateWithATypedPasswordIsRenewedAfterAskingForIt() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        Map<String, String> certificate = enrolledWithTypedPassword(site, "Pass-word1");
        String serial = certificate.get("serial");
        site.put("auth", "c");
        site.put("p12file", certificate.get("p12file"));
        CertificateListActivity list = openList();
        // Renew on such a certificate prompts for its password; the correct one is typed.
        list.onItemLongPress(null, 0);
        list.onClick((DialogInterface) ShadowDialog.getLatestDialog(), 0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.cert_password_dialog_password_input_edit)).setText("Pass-word1");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> !serial.equals(AppHost.app().getCertificate(0).get("serial")));
        // The renewed file still opens with the same password and gives the new serial.
        assertEquals(AppHost.app().getCertificate(0).get("serial"),
                new Certificate(certificate.get("p12file"), "Pass-word1".toCharArray()).serial_number);
    }

    @Test
    public void renewAfterTheGatewaysCertificateChangedGoesThroughTheTrustScreen() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        String fingerprint = site.get("fingerprint");
        Map<String, String> certificate = enrolledWithDerivedPassword(site);
        String serial = certificate.get("serial");
        site.put("auth", "c");
        site.put("p12file", certificate.get("p12file"));
        // A stored fingerprint that differs from the gateway's makes the gateway's certificate
        // look changed.
        site.put("fingerprint", "AAAA BBBB CCCC DDDD");
        CertificateListActivity list = openList();
        list.onItemLongPress(null, 0);
        list.onClick((DialogInterface) ShadowDialog.getLatestDialog(), 0);
        // Renew stops at the trust screen; OK accepts the gateway's certificate and the renew goes
        // on.
        SiteJobsTest.answer(list, SiteJobsTest.started(list, SiteTrustScreenActivity.class), SiteTrustScreenActivity.class,
                trust -> trust.findViewById(R.id.site_trust_screen_OK_btn).performClick());
        AppHost.await(() -> !serial.equals(AppHost.app().getCertificate(0).get("serial")));
        // Accepting stores the gateway's real fingerprint, the one read at the start, back on the
        // site.
        assertEquals(fingerprint, AppHost.app().getSite(0).get("fingerprint"));
    }

    @Test
    public void enrollAfterTheGatewaysCertificateChangedGoesThroughTheTrustScreen() {
        Map<String, String> site = ConnectJobsTest.officeSite();
        String fingerprint = site.get("fingerprint");
        site.put("fingerprint", "AAAA BBBB CCCC DDDD");
        CertificateListActivity list = openList();
        AppHost.await(() -> list.findViewById(R.id.cert_list_enroll) != null);
        list.findViewById(R.id.cert_list_enroll).performClick();
        SiteJobsTest.answer(list, SiteJobsTest.started(list, EnrollActivity.class), EnrollActivity.class, enroll -> {
            ((EditText) enroll.findViewById(R.id.enroll_screen_regkey_input_edit)).setText("0123456789abcdef0123456789abcdef");
            enroll.findViewById(R.id.enroll_screen_enroll).performClick();
            // Here the trust screen is started by the enroll screen, not by the list, so the
            // answer is nested.
            SiteJobsTest.answer(enroll, SiteJobsTest.started(enroll, SiteTrustScreenActivity.class), SiteTrustScreenActivity.class,
                    trust -> trust.findViewById(R.id.site_trust_screen_OK_btn).performClick());
        });
        assertEquals("carol", AppHost.app().getCertificate(shadowOf(list).getResultIntent().getIntExtra("certPos", -1)).get("certuser"));
        // The enroll completes for carol, and the site's fingerprint is again the gateway's own.
        assertEquals(fingerprint, AppHost.app().getSite(0).get("fingerprint"));
    }

    /** A certificate enrolled for the site and stored as enroll stores it, with a derived password. */
    static Map<String, String> enrolledWithDerivedPassword(Map<String, String> site) throws Exception {
        String p12 = java.io.File.createTempFile("key", ".p12").getPath();
        // A 12-byte salt, filled with random bytes because fillSalt is true; the same device id
        // and salt give the same password again later.
        byte[] salt = new byte[12];
        // The password depends only on the device id and the salt, so the app can derive it again
        // without asking the user.
        char[] derived = PasswordDerivation.derivePassword(Utils.getDeviceId(AppHost.app()), salt, true);
        android.os.Bundle enroll = Requests.constructP12Request(site, p12);
        enroll.putCharArray("regkey", "0123456789abcdef0123456789abcdef".toCharArray());
        enroll.putCharArray("p12pass", derived);
        assertTrue(AppHost.request(7, false, null, enroll).success);
        java.util.HashMap<String, String> certificate = com.velrino.VPN.utils.CertUtils.certInfoFromFile(p12, derived);
        certificate.put("cert_pass_req", "false");
        // cert_pass_req "false" and the salt in hex are what the app needs to derive the password
        // again.
        certificate.put("cert_pass_salt", Utils.bytesToHex(salt));
        AppHost.app().addCertificate(certificate);
        return certificate;
    }

    @Test
    public void renewScreenRenewsTheSitesCertificate() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        // siteID 0 is the office site from officeSite.
        Intent renew = new Intent(AppHost.app(), RenewActivity.class).putExtra("siteID", 0);
        // A site whose certificate is not in the list: the screen opens and renews nothing.
        site.put("p12file", "/data/missing.p12");
        RenewActivity missing = AppHost.screen(Robolectric.buildActivity(RenewActivity.class, renew).setup()).get();
        missing.findViewById(R.id.renew_screen_renew).performClick();
        // With no listed certificate for the site, Renew does nothing and the screen stays open.
        assertFalse(missing.isFinishing());

        Map<String, String> certificate = enrolledWithDerivedPassword(site);
        String p12 = certificate.get("p12file");
        site.put("p12file", p12);
        String serial = certificate.get("serial");

        RenewActivity screen = AppHost.screen(Robolectric.buildActivity(RenewActivity.class, renew).setup()).get();
        screen.findViewById(R.id.renew_screen_renew).performClick();
        // A successful renew finishes the screen with RESULT_OK.
        AppHost.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // findCertificate looks the entry up by its file path; the serial must differ from the
        // enrolled one.
        assertNotEquals(serial, AppHost.app().findCertificate(p12).get("serial"));
    }
}
