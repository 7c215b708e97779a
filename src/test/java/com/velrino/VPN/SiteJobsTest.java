/*
 * Drives site creation and upkeep through the real activities: manual entry, the trust and realm
 * screens, certificate enrollment, scanned QR links, links from other apps, the site list and the
 * edit screen. started() waits for the next intent an activity launches. answer() shows that
 * screen, lets a lambda act as the user, then feeds the result back to the caller. So each step
 * can follow only the step that starts it. Helpers such as started, storedSite and
 * pinnedFingerprint are also used by other test classes.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.hardware.Camera;
import android.widget.TextView;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** J2 to J7: sites, created and kept against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest extends AppTest {
    /** The next screen that an activity started, as the system would start it. */
    static Intent started(Activity from, Class<?> expected) {
        // A one-slot array lets the polling lambda keep the intent it took. Each poll removes one
        // started intent from the queue, so starts aimed at other classes are dropped while
        // waiting for the expected one.
        Intent[] next = new Intent[1];
        AppHost.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && expected.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** Shows the screen, lets the user act on it and hands its result back to the caller. */
    static <T extends Activity> void answer(Activity caller, Intent intent, Class<T> screen, java.util.function.Consumer<T> user) {
        // setup runs create, start and resume, so the screen is fully shown before the user acts
        // on it.
        org.robolectric.android.controller.ActivityController<T> controller = AppHost.screen(Robolectric.buildActivity(screen, intent).setup());
        T shown = controller.get();
        user.accept(shown);
        // The screen may finish only after asynchronous work triggered by the user's action, so
        // the test waits instead of assuming it is done.
        AppHost.await(shown::isFinishing);
        controller.pause().stop().destroy();
        // The finished screen's result code and intent reach the caller's onActivityResult through
        // its shadow, after the screen is destroyed, in the order the system would use.
        shadowOf(caller).receiveResult(intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    static SiteCreateActivity createByHand(String host, String name) {
        // siteID is the current site count, so the new site takes the next free index. manual
        // marks a site typed in by the user.
        Intent intent = new Intent(AppHost.app(), SiteCreateActivity.class)
                .putExtra("siteID", AppHost.app().getSiteCount()).putExtra("sitecreationtype", "manual");
        // Asking for the sync controller binds the service, and the test waits for the binding
        // before building the screen, so the create click below can reach the service at once.
        AppHost.app().getSyncController();
        AppHost.await(SyncController::isServiceBound);
        SiteCreateActivity screen = AppHost.screen(Robolectric.buildActivity(SiteCreateActivity.class, intent).setup()).get();
        ((EditText) screen.findViewById(R.id.site_create_host)).setText(host);
        ((EditText) screen.findViewById(R.id.site_create_name)).setText(name);
        // Clicking create sends the entered host for verification. Callers then follow whichever
        // screen or dialog results.
        screen.findViewById(R.id.site_create_create_button).performClick();
        return screen;
    }

    /** The user accepts the gateway on the trust screen and picks the realm at the given row. */
    static void trustAndPickRealm(SiteCreateActivity screen, int row, java.util.function.Consumer<SelectAuthMethodActivity> then) {
        // OK on the trust screen accepts the gateway. The realm list is started only after that
        // result is handed back, so the two answers must come in this order.
        answer(screen, started(screen, SiteTrustScreenActivity.class), SiteTrustScreenActivity.class,
                trust -> trust.findViewById(R.id.site_trust_screen_OK_btn).performClick());
        answer(screen, started(screen, SelectAuthMethodActivity.class), SelectAuthMethodActivity.class, select -> {
            ListView realms = select.findViewById(R.id.select_auth_list);
            // The row serves as both position and id, which picks that realm. The caller's lambda
            // then runs while the select screen is still shown.
            realms.performItemClick(realms, row, row);
            then.accept(select);
        });
    }

    @Test
    public void siteCreatedByHandThroughTrustAndRealmIsStoredAndSelected() {
        // The host is given with :443. The stored cn is the certificate name localhost, and row 0
        // is the password realm.
        SiteCreateActivity screen = createByHand("localhost:443", "Office");
        trustAndPickRealm(screen, 0, select -> { });
        started(screen, MainHandler.class);

        Map<String, String> site = AppHost.app().getSite(AppHost.app().selectedSite);
        assertEquals("Office", site.get("name"));
        assertEquals("localhost", site.get("cn"));
        assertEquals("vpn_password", site.get("selected_realm"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void certificateRealmEnrollsTheSitesCertificateBeforeStoringIt() {
        SiteCreateActivity screen = createByHand("localhost", "Office");
        // Row 1 is the certificate realm, so creation goes on to the certificate list, where
        // CertificateJobsTest.enroll adds one.
        trustAndPickRealm(screen, 1, select -> { });
        answer(screen, started(screen, CertificateListActivity.class), CertificateListActivity.class, CertificateJobsTest::enroll);
        started(screen, MainHandler.class);

        Map<String, String> site = AppHost.app().getSite(AppHost.app().selectedSite);
        assertEquals("carol", site.get("certuser"));
        // The site must point at the first stored certificate's file, the one just enrolled.
        assertEquals(AppHost.app().getCertificate(0).get("p12file"), site.get("p12file"));
    }

    static android.os.Bundle gateway() {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("host", "localhost");
        b.putString("port", "443");
        return b;
    }

    /** The message of the latest dialog shown that has one. */
    static String latestDialogMessage() {
        // Dialogs can appear after asynchronous work, so this waits until the latest showing
        // dialog has non-empty message text.
        AppHost.await(() -> message(ShadowDialog.getLatestDialog()).length() > 0);
        return message(ShadowDialog.getLatestDialog());
    }

    static String message(Dialog dialog) {
        // A null dialog, a hidden dialog or one without a message view all count as an empty
        // message.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void emptyHostHostThatIsNoGatewayAndTakenNameAreRefused() {
        SiteCreateActivity empty = createByHand("", "Office");
        // An empty host is refused on the host field itself, with the emptyHost text as its error.
        assertEquals(empty.getString(R.string.emptyHost), ((EditText) empty.findViewById(R.id.site_create_host)).getError().toString());

        SiteCreateActivity elsewhere = createByHand("localhost:4443", "Office");
        // Nothing answers as a gateway on port 4443, so verification fails. The dialog message
        // starts with the verifyfailed text followed by the connection error.
        assertTrue(latestDialogMessage().startsWith(elsewhere.getString(R.string.verifyfailed) + "\nfailed to connect to gateway"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        ((EditText) elsewhere.findViewById(R.id.site_create_host)).setText("localhost:443");
        // After the neutral button dismisses the dialog, the same screen retries with port 443 and
        // goes through trust and realm as usual.
        elsewhere.findViewById(R.id.site_create_create_button).performClick();
        trustAndPickRealm(elsewhere, 0, select -> { });
        started(elsewhere, MainHandler.class);
        assertEquals("Office", AppHost.app().getSite(0).get("name"));

        // A second site named Office is refused with the site_name_exists dialog, and the count
        // stays at one.
        SiteCreateActivity taken = createByHand("localhost", "Office");
        assertEquals(taken.getString(R.string.site_name_exists), latestDialogMessage());
        assertEquals(1, AppHost.app().getSiteCount());
    }

    /** The gateway's fingerprint as a QR code or a link carries it: hex digits. */
    static String pinnedFingerprint() {
        // The gateway gives its fingerprint in spaced groups. Removing the spaces gives the bare
        // hex form that links carry.
        AppHost.Reply verified = AppHost.request(6, false, null, gateway());
        return verified.data.getString("fingerprint").replace(" ", "");
    }

    @Test
    public void scannedLinkCreatesSiteWithoutTrustScreen() {
        // The scan menu needs a camera, so the camera feature, the permission and one camera are
        // all provided on the shadows before the screen is built.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        String link = "cpvpn:/?host=localhost&name=Scanned&fingerprint=" + pinnedFingerprint();
        SiteCreateActivity screen = createByHand("", "");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_scanQR_scanQR));
        Intent scan = started(screen, com.journeyapps.barcodescanner.CaptureActivity.class);
        // The scan screen is started with the SCAN action.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // The scanned link comes back as SCAN_RESULT. Because it carries the matching fingerprint,
        // creation goes straight to MainHandler with no trust screen.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
        started(screen, MainHandler.class);
        assertEquals("Scanned", AppHost.app().getSite(AppHost.app().selectedSite).get("name"));
    }

    /** The link as MainHandler hands it to site creation, after the user chose to proceed. */
    static SiteCreateActivity followLink(String link) {
        // Consent is set first, so MainHandler acts on the VIEW intent and passes the link on.
        AppHost.app().getSharedPreferences("Nemo", 0).edit().putBoolean("has_consent", true).commit();
        MainHandler main = AppHost.screen(Robolectric.buildActivity(MainHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()).get();
        Intent create = started(main, SiteCreateActivity.class);
        // external marks a link from another app. The create screen then shows a warning ending in
        // warning_external_uri before it goes further.
        assertEquals("external", create.getStringExtra("sitecreationtype"));
        SiteCreateActivity screen = AppHost.screen(Robolectric.buildActivity(SiteCreateActivity.class, create).setup()).get();
        String named = latestDialogMessage();
        assertTrue(named, named.endsWith(screen.getString(R.string.warning_external_uri)));
        Dialog warning = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button, which lets creation continue.
        warning.findViewById(android.R.id.button1).performClick();
        return screen;
    }

    @Test
    public void linkFromAnotherAppCreatesItsSiteAfterTheWarningAndEnrollsWithItsKey() {
        SiteCreateActivity screen = followLink("cpvpn:/?host=localhost&name=Linked&realm=vpn_certificate"
                + "&regkey=0123456789abcdef0123456789abcdef&fingerprint=" + pinnedFingerprint());
        // With the key in the link, enroll starts by itself.
        answer(screen, started(screen, EnrollActivity.class), EnrollActivity.class, enroll -> { });
        // After enrolling with the link's regkey, the site is stored and selected with carol as
        // its certificate user.
        started(screen, MainHandler.class);
        Map<String, String> site = AppHost.app().getSite(AppHost.app().selectedSite);
        assertEquals("Linked", site.get("name"));
        assertEquals("carol", site.get("certuser"));
    }

    @Test
    public void linkToAnUntrustedGatewayIsRefused() {
        // This fingerprint differs from the gateway's, so creation ends with the site_untrusted
        // dialog and stores no site.
        SiteCreateActivity screen = followLink("cpvpn:/?host=localhost&name=Linked&fingerprint=00112233445566778899aabbccddeeff");
        AppHost.await(() -> message(ShadowDialog.getLatestDialog()).equals(screen.getString(R.string.site_untrusted)));
        assertEquals(0, AppHost.app().getSiteCount());
    }

    /**
     * Adds a password-auth site directly to the app's store, with no screens involved.
     * setSelectedSite(0) always selects the first stored site, so after two calls the first site
     * stays selected.
     */
    static Map<String, String> storedSite(String name) {
        Map<String, String> site = new HashMap<>();
        site.put("name", name);
        site.put("host", "localhost");
        site.put("port", "443");
        site.put("auth", "p");
        site.put("authString", "Username and Password");
        site.put("tuntype", "kmp");
        AppHost.app().addSite(site);
        AppHost.app().setSelectedSite(0);
        return site;
    }

    @Test
    public void siteListPicksAndDeletesSites() {
        storedSite("Office");
        storedSite("Lab");
        SiteListActivity list = AppHost.screen(Robolectric.buildActivity(SiteListActivity.class).setup()).get();
        ListView rows = list.findViewById(R.id.siteListView);
        // Clicking row 1 selects Lab and closes the list.
        rows.performItemClick(rows, 1, 1);
        assertEquals(1, AppHost.app().selectedSite);
        assertTrue(list.isFinishing());

        list = AppHost.screen(Robolectric.buildActivity(SiteListActivity.class).setup()).get();
        // The context item carries menu info for position 0, so delete targets Office. Confirming
        // the dialog leaves Lab as the only site and the selected one.
        list.onContextItemSelected(new RoboMenuItem(R.id.site_list_context_menu_delete_site) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion completes after the confirm click, so the test waits for the count to drop.
        AppHost.await(() -> AppHost.app().getSiteCount() == 1);
        assertEquals("Lab", AppHost.app().getSite(AppHost.app().selectedSite).get("name"));

        shadowOf(list).clickMenuItem(R.id.newSite);
        // The newSite menu item opens a manual creation.
        assertEquals("manual", started(list, SiteCreateActivity.class).getStringExtra("sitecreationtype"));
    }

    @Test
    public void editedSiteSettingsAreStored() {
        storedSite("Office");
        Intent edit = new Intent(AppHost.app(), EditSiteActivity.class).putExtra("siteID", 0);
        EditSiteActivity screen = AppHost.screen(Robolectric.buildActivity(EditSiteActivity.class, edit).setup()).get();
        Preference tunnel = screen.findPreference("tunnelTypeKey");
        // onPreferenceChange is called directly, as the preference UI would call it. Choosing SSL
        // is stored as tuntype snx, and always-on as the string "true", both inside the siteInfo
        // JSON in preferences.
        screen.onPreferenceChange(tunnel, screen.getString(R.string.SSL));
        screen.onPreferenceChange(screen.findPreference("alwaysOnKey"), Boolean.TRUE);
        String stored = AppHost.app().getSharedPreferences("Nemo", 0).getString("siteInfo", "");
        assertTrue(stored, stored.contains("\"tuntype\":\"snx\""));
        assertTrue(stored, stored.contains("\"always_on\":\"true\""));
    }

    @Test
    public void editScreenKeepsItsStepsWhenRecreated() {
        // Opened for no site, it saves its state all the same.
        Intent missing = new Intent(AppHost.app(), EditSiteActivity.class).putExtra("siteID", 3);
        // siteID 3 names no site, and saving instance state must still succeed.
        AppHost.screen(Robolectric.buildActivity(EditSiteActivity.class, missing).setup()).saveInstanceState(new android.os.Bundle());

        // A realm site with no realm chosen asks for one once, though recreated while it asks.
        ConnectJobsTest.realmSite("vpn_password").remove("selected_realm");
        // With selected_realm removed from a realm site, opening the edit screen starts the realm
        // picker by itself.
        Intent edit = new Intent(AppHost.app(), EditSiteActivity.class).putExtra("siteID", 0);
        org.robolectric.android.controller.ActivityController<EditSiteActivity> screen = AppHost.screen(Robolectric.buildActivity(EditSiteActivity.class, edit).setup());
        started(screen.get(), SelectAuthMethodActivity.class);
        // After recreation no second picker is started, so the saved state records that the screen
        // already asked.
        screen.recreate();
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void authMethodChangedWhileEditingTakesTheRealmAndItsCertificate() throws Exception {
        ConnectJobsTest.realmSite("vpn_password");
        // A certificate is enrolled for the site first, so the certificate list has one at row 0
        // to choose.
        Map<String, String> certificate = CertificateJobsTest.enrolledWithDerivedPassword(AppHost.app().getSite(0));
        Intent edit = new Intent(AppHost.app(), EditSiteActivity.class).putExtra("siteID", 0);
        EditSiteActivity screen = AppHost.screen(Robolectric.buildActivity(EditSiteActivity.class, edit).setup()).get();
        Preference method = screen.findPreference("authMethodKey");
        // Clicking the auth method preference opens realm selection. Row 1 is the certificate
        // realm, which leads on to the certificate list.
        method.getOnPreferenceClickListener().onPreferenceClick(method);
        answer(screen, started(screen, SelectAuthMethodActivity.class), SelectAuthMethodActivity.class, select -> {
            ListView realms = select.findViewById(R.id.select_auth_list);
            realms.performItemClick(realms, 1, 1);
        });
        answer(screen, started(screen, CertificateListActivity.class), CertificateListActivity.class, list -> CertificateJobsTest.choose(list, 0));
        assertEquals("vpn_certificate", AppHost.app().getSite(0).get("selected_realm"));
        assertEquals(certificate.get("p12file"), AppHost.app().getSite(0).get("p12file"));
    }

    @Test
    public void certificatePasswordSetWhileEditingReEncryptsTheFile() throws Exception {
        Map<String, String> site = ConnectJobsTest.officeSite();
        // The password policy is set before enrolling with a derived password, so choosing that
        // certificate while editing brings up a password prompt.
        CertificateJobsTest.passwordPolicy(site, 1);
        String p12 = CertificateJobsTest.enrolledWithDerivedPassword(site).get("p12file");

        Intent edit = new Intent(AppHost.app(), EditSiteActivity.class).putExtra("siteID", 0);
        EditSiteActivity screen = AppHost.screen(Robolectric.buildActivity(EditSiteActivity.class, edit).setup()).get();
        // The result is delivered directly with certPos 0, as the certificate list returns a
        // chosen row.
        screen.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("certPos", 0));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.set_password_password_input_edit)).setText("Strong-pw1");
        ((EditText) prompt.findViewById(R.id.set_password_password2_input_edit)).setText("Strong-pw1");
        // Both password fields match, so OK sets cert_pass_req to "true" and rewrites the file to
        // open with the new password.
        prompt.findViewById(R.id.set_password_ok).performClick();

        assertEquals("true", AppHost.app().getCertificate(0).get("cert_pass_req"));
        assertEquals("carol", new Certificate(p12, "Strong-pw1".toCharArray()).user);
    }
}
