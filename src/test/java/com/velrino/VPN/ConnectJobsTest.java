/*
 * Drives the app's connect flows end to end under Robolectric, starting from the login form, deep
 * links, the home-screen widget, the system's always-on start, network changes and alarms. Most
 * tests store a site with officeSite or realmSite, open the form with loginForm, type and press
 * Connect, then hand the launched ConnectingTaskActivity to playConnect, which pauses the main
 * screen while a callback answers the dialogs and screens that open on the way. grantVpnConsent is
 * the default callback; it reads the static flags acceptGateway and trustScreens, so a test that
 * changes them must restore them. The network, startAlwaysOn and certificate helpers fake system
 * events and stored records for the later tests.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** J8 to J16: connecting, from where the user or the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest extends AppTest {
    /**
     * Controller of the screen that loginForm or a deep link opened; playConnect pauses and
     * resumes it, so it must be set before any playConnect call.
     */
    private ActivityController<MainHandler> main;

    /**
     * Records consent in the app's preferences before each test, so every launch starts with it
     * already given.
     */
    @Before
    public void giveConsent() {
        AppHost.app().getSharedPreferences("Nemo", 0).edit().putBoolean("has_consent", true).commit();
    }

    /** A password site as site creation stores it, with the gateway's identity. */
    static Map<String, String> officeSite() {
        // Starts from the plain stored site and copies the identity that the gateway's reply
        // reports, so the stored cn, fingerprint and CA match the running gateway, unlike the site
        // in connectToChangedGateway.
        Map<String, String> site = SiteJobsTest.storedSite("Office");
        AppHost.Reply verified = AppHost.request(6, false, null, SiteJobsTest.gateway());
        site.put("cn", verified.data.getString("cn"));
        site.put("fingerprint", verified.data.getString("fingerprint"));
        site.put("cacert", verified.data.getString("cacert"));
        return site;
    }

    /** The site logs in with the certificate file, as editing it stores. */
    static void logsInWith(Map<String, String> site, Map<String, String> certificate) {
        // Switches the site to certificate login and points it at the certificate's file;
        // saveState persists the change so later screens and the Service read it.
        site.put("auth", "c");
        site.put("authString", "Certificate");
        site.put("p12file", certificate.get("p12file"));
        AppHost.app().saveState();
    }

    /**
     * Launches the app and requires the login form to be the fragment shown, so the returned
     * screen has the auth fields the connect helpers use.
     */
    MainHandler loginForm() {
        main = StartTest.launch();
        assertTrue(StartTest.shownFragment(main.get()) instanceof AuthFragment);
        return main.get();
    }

    /** Types into the login form, presses Connect and plays ConnectingTaskActivity to its end. */
    void connect(MainHandler screen, String user, String password) {
        // Uses grantVpnConsent as the default answer for everything the connect opens.
        connect(screen, user, password, ConnectJobsTest::grantVpnConsent);
    }

    /**
     * The callback runs while ConnectingTaskActivity is live, so a test can answer dialogs there
     * before the main screen resumes.
     */
    void connect(MainHandler screen, String user, String password, Consumer<ConnectingTaskActivity> onTheWay) {
        ((EditText) screen.findViewById(R.id.auth_screen_user_input_edit)).setText(user);
        ((EditText) screen.findViewById(R.id.auth_screen_password_input_edit)).setText(password);
        // The click starts ConnectingTaskActivity from the form; playConnect then finds it among
        // the screen's started activities.
        screen.findViewById(R.id.auth_screen_connect).performClick();
        playConnect(screen, onTheWay);
    }

    /** The screens the connect opens on the way: the user accepts the gateway and grants VPN consent. */
    static void grantVpnConsent(Activity task) {
        // Loops until the task finishes, answering one started activity per pass.
        while (!task.isFinishing()) {
            Intent[] next = new Intent[1];
            // Waits until either the task ends or it has started another activity; the one-element
            // array carries that intent out of the lambda.
            AppHost.await(() -> task.isFinishing() || (next[0] = shadowOf(task).getNextStartedActivity()) != null);
            // A null here means the task finished without starting anything more, so there is
            // nothing left to answer.
            if (next[0] == null) return;
            // Intents with no component, such as implicit system requests, get an empty name and
            // fall through to the RESULT_OK reply below.
            String screen = next[0].getComponent() == null ? "" : next[0].getComponent().getClassName();
            // The trust screen is run as a real activity and counted, then either "connect anyway"
            // or cancel is pressed depending on acceptGateway; its label is checked first so the
            // tapped view is the expected one.
            if (screen.equals(SiteTrustScreenActivity.class.getName())) {
                trustScreens++;
                SiteJobsTest.answer(task, next[0], SiteTrustScreenActivity.class, trust -> {
                    TextView anyway = trust.findViewById(R.id.site_trust_connect_anyway_tv);
                    assertEquals(trust.getString(R.string.site_trust_connect_anyway), anyway.getText().toString());
                    (acceptGateway ? anyway : trust.findViewById(R.id.site_trust_screen_cancel_btn)).performClick();
                });
                // The trust screen returns its own result through answer, so no extra RESULT_OK is
                // sent for it.
                continue;
            } else if (screen.startsWith(BuildConfig.class.getPackage().getName())) {
                // Other screens from the app's own package are skipped without any reply; only
                // outside activities, such as the system VPN consent request, get RESULT_OK below.
                continue;
            }
            // Replies RESULT_OK as if the user approved, then loops for the next screen.
            shadowOf(task).receiveResult(next[0], Activity.RESULT_OK, null);
        }
    }

    /** No line of the app's log holds the text. */
    static boolean neverLogged(String text) {
        // Checks every captured line under the NEMO tag; returns true when none contains the text,
        // including when nothing was logged.
        return org.robolectric.shadows.ShadowLog.getLogsForTag("NEMO").stream().noneMatch(log -> log.msg.contains(text));
    }

    /**
     * Number of trust screens grantVpnConsent answered; connectToChangedGateway resets it before
     * connecting and then expects exactly one.
     */
    static int trustScreens;
    /**
     * Tells grantVpnConsent whether to accept the gateway on the trust screen; it is static, so
     * tests that clear it restore it in a finally block.
     */
    static boolean acceptGateway = true;

    @Test
    public void passwordLoginBringsUpTheConnectedPage() {
        officeSite();
        MainHandler screen = loginForm();
        // Before any connect the unmask row and the button box are hidden; the test checks this
        // before typing.
        assertEquals(View.GONE, screen.findViewById(R.id.auth_screen_unmask_row).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.auth_screen_button_box).getVisibility());
        connect(screen, "alice", "alice-secret");
        // Waits first for the connected pager, then for its status view, since the page's views
        // appear only after the fragment is attached.
        AppHost.await(() -> StartTest.shownFragment(screen) instanceof ConnectedTabPagerFragment);
        AppHost.await(() -> screen.findViewById(R.id.connected_page_status) != null);
        // The page shows the connected string in upper case, so the expected value is upper-cased
        // the same way.
        assertEquals(screen.getString(R.string.connected).toUpperCase(),
                ((TextView) screen.findViewById(R.id.connected_page_status)).getText().toString());
        assertEquals(VPNStatus.CONNECTED, AppHost.app().getSyncController().getStatus());
    }

    /** Connects a site that pinned another gateway certificate; the trust screen is answered as given. */
    void connectToChangedGateway(boolean accept) {
        // Pins a fingerprint that differs from the gateway's, so connecting must bring up the
        // trust screen.
        Map<String, String> site = SiteJobsTest.storedSite("Office");
        site.put("cn", "localhost");
        site.put("fingerprint", "AAAA BBBB CCCC DDDD");
        trustScreens = 0;
        // Sets the answer before connecting; the finally block restores acceptance even when the
        // connect throws, so later tests are not left rejecting.
        acceptGateway = accept;
        try {
            connect(loginForm(), "alice", "alice-secret");
        } finally {
            acceptGateway = true;
        }
        // Exactly one trust screen must appear: none would mean the pin was not checked, and two
        // would mean the answer was asked for again.
        assertEquals(1, trustScreens);
    }

    @Test
    public void changedGatewayCertificateIsAcceptedOnTheTrustScreen() {
        connectToChangedGateway(true);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        // After acceptance the stored fingerprint must be replaced by the one the gateway reports.
        assertEquals(AppHost.request(6, false, null, SiteJobsTest.gateway()).data.getString("fingerprint"),
                AppHost.app().getSite(0).get("fingerprint"));
    }

    @Test
    public void wrongPasswordEndsInTheErrorAndTheLoginForm() {
        officeSite();
        MainHandler screen = loginForm();
        // The callback waits for the login error dialog, then checks that the task stays open
        // while the session is already disconnected, and only then dismisses it with the neutral
        // button.
        connect(screen, "alice", "guess", task -> {
            Dialog error = dialogWhileConnecting(task, dialog -> SiteJobsTest.message(dialog).contains("wrong user name or password"));
            // Status reaches DISCONNECTED while the error is still on screen.
            AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
            // The error dialog, not the task's end, holds the task open here.
            assertTrue(error.isShowing() && !task.isFinishing());
            ((android.app.AlertDialog) error).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        });
        // Closing the error returns the user to the login form.
        assertTrue(StartTest.shownFragment(screen) instanceof AuthFragment);
    }

    /** Plays ConnectingTaskActivity for the connect that the login form just started. */
    void playConnect(MainHandler screen) {
        // Same default answering as connect, for connects started from other buttons such as
        // Continue.
        playConnect(screen, ConnectJobsTest::grantVpnConsent);
    }

    void playConnect(MainHandler screen, Consumer<ConnectingTaskActivity> onTheWay) {
        // Finds the ConnectingTaskActivity intent the screen started; the test fails there if none
        // was started.
        Intent connecting = SiteJobsTest.started(screen, ConnectingTaskActivity.class);
        // The main screen is paused while the task runs, as it would be when the task covers it,
        // and resumed after, so its resume logic sees the connect's outcome.
        main.pause();
        SiteJobsTest.answer(screen, connecting, ConnectingTaskActivity.class, onTheWay);
        main.resume();
    }

    /** Grants the VPN consent that the connect asks for until it shows the dialog wanted. */
    static Dialog dialogWhileConnecting(Activity task, Predicate<Dialog> wanted) {
        // A one-element array lets the polling lambda pass the dialog it found back out.
        Dialog[] shown = new Dialog[1];
        AppHost.await(() -> {
            // Each poll first replies RESULT_OK to any activity the task started, so a pending VPN
            // consent request cannot keep the wanted dialog from appearing.
            Intent consent = shadowOf(task).getNextStartedActivity();
            if (consent != null) shadowOf(task).receiveResult(consent, Activity.RESULT_OK, null);
            shown[0] = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, and it must be showing and match the predicate;
            // an older dialog that was replaced does not count.
            return shown[0] != null && shown[0].isShowing() && wanted.test(shown[0]);
        });
        return shown[0];
    }

    /** Connects bob from the login form, up to the challenge that the gateway asks him. */
    void connectToChallenge(MainHandler screen) {
        // The gateway answers bob's login with a challenge, so the form switches to the challenge
        // view instead of connecting.
        connect(screen, "bob", "bob-secret");
        // Waits for the challenge view and its exact prompt text, since the view may exist before
        // its text is set.
        AppHost.await(() -> screen.findViewById(R.id.auth_screen_long_challenge) != null && "Enter the code sent to your phone"
                .equals(((TextView) screen.findViewById(R.id.auth_screen_long_challenge)).getText().toString()));
    }

    /** Cancels the pending challenge after confirming, until the challenge leaves the form. */
    static void cancelChallenge(MainHandler screen) {
        // Cancelling asks for confirmation first; the dialog's message must be the disconnect
        // confirmation.
        screen.findViewById(R.id.auth_screen_cancel).performClick();
        assertEquals(screen.getString(R.string.confirm_disconnect), SiteJobsTest.latestDialogMessage());
        // button1 is the dialog's positive button, which confirms the cancel.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The challenge counts as gone whether its view is removed or just hidden.
        AppHost.await(() -> screen.findViewById(R.id.auth_screen_long_challenge) == null
                || screen.findViewById(R.id.auth_screen_long_challenge).getVisibility() != View.VISIBLE);
    }

    @Test
    public void challengeCancelledEndsTheConnectAndItsResponseCompletesTheNext() {
        officeSite();
        MainHandler screen = loginForm();
        connectToChallenge(screen);
        cancelChallenge(screen);
        // The cancel must end the whole connect, not just close the prompt.
        assertEquals(VPNStatus.DISCONNECTED, AppHost.app().getSyncController().getStatus());
        // A second connect reaches the same challenge; the response goes in the password field and
        // Continue resumes the connect, which opens ConnectingTaskActivity again.
        connectToChallenge(screen);
        ((EditText) screen.findViewById(R.id.auth_screen_password_input_edit)).setText("424242");
        screen.findViewById(R.id.auth_screen_continue).performClick();
        playConnect(screen);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }

    @Test
    public void realmTheGatewayNoLongerListsIsToldOnceAndNotAfterALaterFailure() {
        // Starts from a site that lists the gateway's realms and logs in through vpn_password.
        Map<String, String> site = realmSite("vpn_password");
        String realms = site.get("authentication_realms");
        // The site keeps a realm that the gateway has since removed.
        site.put("authentication_realms", realms.replace("vpn_password", "vpn_retired"));
        // Selects the retired realm, which now appears only in the stored list.
        site.put("selected_realm", "vpn_retired");
        MainHandler screen = loginForm();
        connect(screen, "alice", "alice-secret");
        // The connect reports that the login options changed, and confirming opens the site
        // editor.
        assertEquals(screen.getString(R.string.login_options_changed), SiteJobsTest.latestDialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Only checks that the editor was started; the edit itself is simulated by writing the map
        // directly below.
        SiteJobsTest.started(screen, EditSiteActivity.class);

        // Edited to a realm that the gateway lists, the site's next connect is cancelled at its challenge.
        site.put("authentication_realms", realms);
        // The stored list and selected realm are restored to values the gateway lists.
        site.put("selected_realm", "vpn_password");
        // A pause and resume makes the form reload the edited site, and idling the main looper
        // runs the work the resume posted before the next connect.
        main.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        connectToChallenge(screen);
        cancelChallenge(screen);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
        // After the later cancelled connect, the latest dialog has an empty message, so the
        // login-options notice is not shown again.
        assertEquals("", SiteJobsTest.message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void weakCertificatePasswordIsReplacedWhenTheGatewaysPolicyAsks() throws Exception {
        // The certificate is enrolled with a password the user typed, and the same text is typed
        // into the form below.
        Map<String, String> site = officeSite();
        Map<String, String> certificate = CertificateJobsTest.enrolledWithTypedPassword(site, "weakpass");
        String p12 = certificate.get("p12file");
        logsInWith(site, certificate);

        MainHandler screen = loginForm();
        ((EditText) screen.findViewById(R.id.auth_screen_password_input_edit)).setText("weakpass");
        screen.findViewById(R.id.auth_screen_connect).performClick();
        // The gateway's policy makes the connect ask for a new certificate password; the callback
        // waits for that dialog, fills the old password and the new one twice, and confirms.
        playConnect(screen, task -> {
            Dialog asked = dialogWhileConnecting(task, dialog -> dialog.findViewById(R.id.set_password_ok) != null);
            ((EditText) asked.findViewById(R.id.set_password_old_password_input_edit)).setText("weakpass");
            ((EditText) asked.findViewById(R.id.set_password_password_input_edit)).setText("Stronger1");
            ((EditText) asked.findViewById(R.id.set_password_password2_input_edit)).setText("Stronger1");
            asked.findViewById(R.id.set_password_ok).performClick();
        });
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        // The file opens with the new password and keeps the same serial, so it was re-protected
        // with the new password rather than issued again.
        assertEquals(certificate.get("serial"), new Certificate(p12, "Stronger1".toCharArray()).serial_number);
        // The screen that answered the policy sends no second answer as it closes.
        assertTrue(neverLogged("policy notification wasn't issued"));
    }

    @Test
    public void keyChainCertificateConnectsACertificateRealmFromTheLoginForm() {
        // The certificate realm needs a certificate, so one is taken from the device key store
        // through the certificate list.
        Map<String, String> site = realmSite("vpn_certificate");
        CertificateListActivity list = CertificateJobsTest.openList();
        AppHost.await(() -> list.findViewById(R.id.cert_list_get_from_keystore) != null);
        list.findViewById(R.id.cert_list_get_from_keystore).performClick();
        // Waits until the import has added exactly one certificate record.
        AppHost.await(() -> AppHost.app().certificates.size() == 1);
        // The site refers to the key-store entry by its alias instead of a p12 file path.
        site.put("p12file", AppHost.app().getCertificate(0).get("alias"));
        AppHost.app().saveState();
        MainHandler screen = loginForm();
        // No user name or password is typed; the certificate alone logs in.
        screen.findViewById(R.id.auth_screen_connect).performClick();
        playConnect(screen);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }

    @Test
    public void gatewaysClosingMessageIsShownBeforeTheConnectedPage() {
        officeSite();
        MainHandler screen = loginForm();
        // erin's login returns a closing message; the callback waits for the dialog whose text
        // starts with the greeting and confirms it, and only then may the connected page appear.
        connect(screen, "erin", "erin-secret", task -> ((android.app.AlertDialog) dialogWhileConnecting(task,
                dialog -> SiteJobsTest.message(dialog).startsWith("Welcome back, Erin."))).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick());
        AppHost.await(() -> StartTest.shownFragment(screen) instanceof ConnectedTabPagerFragment);
    }

    @Test
    public void confirmedDisconnectReturnsToTheLoginForm() {
        officeSite();
        MainHandler screen = loginForm();
        connect(screen, "alice", "alice-secret");
        // Waits for the disconnect button, which exists only once the connected page is drawn.
        AppHost.await(() -> screen.findViewById(R.id.connected_page_disconnect) != null);
        screen.findViewById(R.id.connected_page_disconnect).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
        // Waits for the status first, then for the form to replace the connected page.
        AppHost.await(() -> StartTest.shownFragment(screen) instanceof AuthFragment);
        // A second connect from the same form must work after the disconnect.
        connect(screen, "alice", "alice-secret");
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }

    @Test
    public void remoteLinksConnectAndDisconnectOnlySitesThatAllowThem() throws Exception {
        // Only Office allows remote actions; it logs in with a certificate, so no form input is
        // needed when a link connects it.
        Map<String, String> office = officeSite();
        office.put("remoteActions", "true");
        logsInWith(office, CertificateJobsTest.enrolledWithDerivedPassword(office));
        SiteJobsTest.storedSite("Lab");
        // Selects Lab, so the connect link must pick its site by name instead of using the current
        // selection.
        AppHost.app().setSelectedSite(1);

        Intent connect = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("cpvpn:/?connect&siteName=Office"));
        // The link opens the main screen itself; it is kept in main so playConnect can pause and
        // resume it.
        main = AppHost.screen(Robolectric.buildActivity(MainHandler.class, connect).setup());
        playConnect(main.get());
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        // Connecting through the link also selects Office, the first stored site.
        assertEquals(0, AppHost.app().selectedSite);

        Intent refused = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("cpvpn:/?disconnect&siteName=Lab"));
        MainHandler lab = AppHost.screen(Robolectric.buildActivity(MainHandler.class, refused).setup()).get();
        // Lab does not allow remote actions, so its disconnect link shows an error and the session
        // stays up.
        assertEquals(lab.getString(R.string.remote_actions_disabled_error_message), SiteJobsTest.latestDialogMessage());
        assertEquals(VPNStatus.CONNECTED, AppHost.app().getSyncController().getStatus());

        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("cpvpn:/?disconnect&siteName=Office"));
        AppHost.screen(Robolectric.buildActivity(MainHandler.class, link).setup());
        // The same link for Office does disconnect.
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
    }

    /** At the size that the widget declares, each text shows whole. */
    static void shownWholeAtDeclaredSize(View widget, int info, int... texts) throws Exception {
        // Reads the widget's provider XML and skips to its first start tag, which holds the
        // declared size attributes.
        android.content.res.XmlResourceParser xml = AppHost.app().getResources().getXml(info);
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
        }
        android.content.res.TypedArray size = AppHost.app().obtainStyledAttributes(android.util.Xml.asAttributeSet(xml),
                new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        // Both sizes come back in pixels, and a missing attribute gives 0.
        int width = size.getDimensionPixelSize(0, 0), height = size.getDimensionPixelSize(1, 0);
        // Measures and lays out the widget at exactly the declared size, as a launcher giving it
        // its minimum cell would.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        for (int id : texts) {
            TextView text = widget.findViewById(id);
            int left = 0, top = 0;
            // Adds each ancestor's offset up to the widget root to place the text in widget
            // coordinates; for example a text at left 10 inside a row at left 20 ends at left 30.
            for (View v = text; v != widget; v = (View) v.getParent()) {
                left += v.getLeft();
                top += v.getTop();
            }
            // A text passes only if its box fits inside the widget and the width of its whole
            // string fits inside the view's content width after padding.
            assertTrue(text.getText() + " is cut", left + text.getWidth() <= width && top + text.getHeight() <= height
                    && text.getPaint().measureText(text.getText().toString()) <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
        }
    }

    /**
     * Native graphics mode is needed so text is measured with real font widths in
     * shownWholeAtDeclaredSize.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void widgetsShowTheStateAndATapDisconnects() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(AppHost.app());
        // Creates one widget of each size; the large one is checked for its texts, the small one
        // is tapped.
        int id = shadowOf(widgets).createWidget(VpnWidgetProvider.class, R.layout.widget);
        int small = shadowOf(widgets).createWidget(VpnWidgetProviderSmall.class, R.layout.widget_small);
        Map<String, String> office = officeSite();
        // Logs in directly through the Service rather than through the form, so no screen is
        // involved.
        assertTrue(AppHost.request(5, true, null, ServiceEngineTest.login(office, "alice", "alice-secret")).success);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);

        // The state reaches the app while the Service is still drawing the widgets.
        AppHost.await(() -> ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_time_left)).getText().toString()
                .startsWith(AppHost.app().getString(R.string.session_expires)));
        // Fetches the view again after the wait, since the widget may have been redrawn into a new
        // view.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("CONNECTED", ((TextView) widget.findViewById(R.id.widget_textview)).getText().toString());
        assertEquals("Office", ((TextView) widget.findViewById(R.id.widget_site_name)).getText().toString());
        shownWholeAtDeclaredSize(widget, R.xml.widget_info, R.id.widget_textview, R.id.widget_site_name, R.id.widget_time_left);

        // Tapping the small widget's button starts the Service with an intent; earlier starts are
        // drained until the one with the widget action is found.
        shadowOf(widgets).getViewFor(small).findViewById(R.id.widget_button_view).performClick();
        Intent tap;
        do {
            tap = shadowOf(AppHost.app()).getNextStartedService();
        } while (!"ActionReceiverWidget".equals(tap.getAction()));
        // The inherited service controller runs the tap intent, which must end the session.
        service.withIntent(tap).startCommand(0, 1);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
    }

    @Test
    public void systemStartOfAnAlwaysOnSiteAsksTheUserToConnect() {
        SiteJobsTest.storedSite("Office");
        // Makes the app the device's always-on VPN and allows notifications before the system
        // start.
        Settings.Secure.putString(AppHost.app().getContentResolver(), "always_on_vpn_app", AppHost.app().getPackageName());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The intent's action is the one the system uses when it starts a VPN app itself; the
        // local controller here hides the inherited service field.
        ServiceController<Service> service = Robolectric.buildService(Service.class,
                new Intent("android.net.VpnService")).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no login the site cannot connect on its own, so the first notification asks the
        // user to connect to Office.
        Notification tapToConnect = shadowOf(notifications).getNotification(0);
        assertEquals(AppHost.app().getString(R.string.notice_connect_text, "Office"),
                shadowOf(tapToConnect).getContentText().toString());
        // The Service must also be in the foreground after a system start.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    }

    /** officeSite with the gateway's realms, logging in through the given one. */
    static Map<String, String> realmSite(String realm) {
        Map<String, String> site = officeSite();
        // Asks the gateway for its realm list and stores it as JSON with its configuration id, as
        // site creation would.
        AppHost.Reply realms = AppHost.request(30, false, null, SiteJobsTest.gateway());
        site.put("authentication_realms", com.velrino.VPN.data.Utils.realmsToJson(realms.data.getParcelableArrayList("authentication_realms")));
        site.put("auth_realms_conf_id", realms.data.getString("auth_realms_conf_id"));
        // The realm name picks which login steps the gateway asks for in each test.
        site.put("selected_realm", realm);
        return site;
    }

    @Test
    public void nextFactorAsksForTheTokenPinAndPasscode() {
        // The token realm asks for a second factor after the password.
        realmSite("vpn_token");
        MainHandler screen = loginForm();
        connect(screen, "alice", "alice-secret");
        // Waits until the secret row is visible; it takes the PIN while the password field takes
        // the passcode.
        AppHost.await(() -> screen.findViewById(R.id.auth_screen_secret_input_row) != null
                && screen.findViewById(R.id.auth_screen_secret_input_row).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.input_pin_hint),
                ((EditText) screen.findViewById(R.id.auth_screen_secret_input_edit)).getHint().toString());
        ((EditText) screen.findViewById(R.id.auth_screen_secret_input_edit)).setText("1234");
        ((EditText) screen.findViewById(R.id.auth_screen_password_input_edit)).setText("567890");
        // Continue sends both values and opens ConnectingTaskActivity again.
        screen.findViewById(R.id.auth_screen_continue).performClick();
        playConnect(screen);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }

    @Test
    public void pinPadChosenAtCreationTakesPinAndPasscodeInOneField() {
        SiteCreateActivity create = SiteJobsTest.createByHand("localhost", "Office");
        // Picks the realm at index 4 during creation and sets the PIN-pad spinner to its first
        // choice.
        SiteJobsTest.trustAndPickRealm(create, 4, select -> ((Spinner) select.findViewById(R.id.securidSpinner)).setSelection(0));
        // Creation ends by opening the main screen; loginForm then launches it for the test.
        SiteJobsTest.started(create, MainHandler.class);
        MainHandler screen = loginForm();
        // With this choice the password field hint asks for a passphrase, since PIN and passcode
        // share one field.
        assertEquals(screen.getString(R.string.input_passphrase_hint),
                ((EditText) screen.findViewById(R.id.auth_screen_password_input_edit)).getHint().toString());
        // "1234567890" is the PIN 1234 followed by the passcode 567890, the same values
        // nextFactorAsksForTheTokenPinAndPasscode types into two fields.
        connect(screen, "alice", "1234567890");
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }

    @Test
    public void identityProviderSignInCompletesTheConnect() throws Exception {
        realmSite("vpn_idp");
        MainHandler screen = loginForm();
        screen.findViewById(R.id.auth_screen_connect).performClick();
        playConnect(screen);
        // After the first connect round the form gives way to the identity provider's web page.
        AppHost.await(() -> StartTest.shownFragment(screen) instanceof com.velrino.VPN.UI.IdpAuthFragment);

        // A page whose certificate the gateway's CA issued is shown only for the host it was issued for.
        java.security.cert.X509Certificate gatewaysOwn;
        // Loads the first certificate in the gateway chain file, issued by the gateway's CA, to
        // attach to the simulated TLS errors.
        try (java.io.InputStream pem = new java.io.FileInputStream("stubs/gateway-chain.pem")) {
            gatewaysOwn = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(pem);
        }
        android.webkit.WebView page = screen.findViewById(R.id.idp_auth_webview);
        // Checks two errors with the same certificate: one with a host mismatch that must be
        // cancelled, one without that must proceed.
        for (boolean otherHost : new boolean[]{true, false}) {
            android.net.http.SslError error = new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, gatewaysOwn, "https://sso.velrino.test/login");
            if (otherHost) error.addError(android.net.http.SslError.SSL_IDMISMATCH);
            String[] answer = new String[1];
            // The handler records the page's choice, and the loop waits for it before asserting.
            shadowOf(page).getWebViewClient().onReceivedSslError(page, new android.webkit.SslErrorHandler() {
                @Override
                public void proceed() {
                    answer[0] = "proceed";
                }

                @Override
                public void cancel() {
                    answer[0] = "cancel";
                }
            }, error);
            AppHost.await(() -> answer[0] != null);
            assertEquals(otherHost ? "cancel" : "proceed", answer[0]);
        }

        // Once the sign-in page is done, a second ConnectingTaskActivity completes the connect.
        playConnect(screen);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }

    @Test
    public void sessionExpiryAlarmEndsTheSession() {
        Map<String, String> office = officeSite();
        assertTrue(AppHost.request(5, true, null, ServiceEngineTest.login(office, "alice", "alice-secret")).success);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // Takes the intent saved in the next scheduled alarm's pending operation and delivers it
        // straight to the receiver instead of advancing the clock.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new Service.AlarmReceiver().onReceive(AppHost.app(), alarm);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
    }

    /** The site was connected with the certificate, is the device's always-on VPN, and the system starts the Service. */
    void startAlwaysOn(Map<String, String> site, Map<String, String> certificate) {
        // Marks the site as connected before, which the system start checks when choosing whether
        // to reconnect it.
        site.put("was_connected", "true");
        logsInWith(site, certificate);
        Settings.Secure.putString(AppHost.app().getContentResolver(), "always_on_vpn_app", AppHost.app().getPackageName());
        // A null prepare result means VPN consent is already granted, so the Service can connect
        // without asking.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        // Creating the sync controller binds it to the Service; the wait ensures it is bound
        // before the system start, so the status reaches it.
        AppHost.app().getSyncController();
        AppHost.await(SyncController::isServiceBound);

        // Starts the inherited service controller with the system's VPN action, as an always-on
        // start would.
        service.withIntent(new Intent("android.net.VpnService")).startCommand(0, 1);
    }

    @Test
    public void systemStartReconnectsAnAlwaysOnCertificateSite() throws Exception {
        Map<String, String> site = officeSite();
        Map<String, String> certificate = CertificateJobsTest.enrolledWithDerivedPassword(site);
        startAlwaysOn(site, certificate);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        // The reconnect runs in the foreground, and the Service must have posted a foreground
        // notification.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    }

    /** The device's Wi-Fi comes or goes, and the system says so. */
    static void wifi(boolean up) {
        network(ConnectivityManager.TYPE_WIFI, up);
    }

    /** The device's network of the given type comes or goes, and the system says so. */
    static void network(int type, boolean up) {
        // Builds a connected or disconnected info for the type and sets it both as the active
        // network and as that type's entry.
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, state);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        shadowOf(connectivity).setNetworkInfo(type, info);
        // The broadcast is what tells the app; setting the shadow state alone does not notify it.
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void sessionMovedFromMobileToWifiReconnectsWithoutTimingOut() {
        // Basic logging, as About sets it, shows the Service's request timeouts.
        com.velrino.VPN.Logging.L.level = 1;
        Map<String, String> office = officeSite();
        // The mobile network is up before the login, and the wait confirms the Service has
        // recorded it.
        network(ConnectivityManager.TYPE_MOBILE, true);
        AppHost.await(() -> service.get().networkState == Service.network.MOBILE);
        assertTrue(AppHost.request(5, true, null, ServiceEngineTest.login(office, "alice", "alice-secret")).success);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        java.util.List<VPNStatus> shown = new java.util.ArrayList<>();
        // Records each status from here on, so the brief RECONNECTING between two CONNECTED states
        // is not missed.
        AppHost.app().getSyncController().setStatusChangeListener(shown::add);
        wifi(true);
        // Both conditions are needed: the move to Wi-Fi must reconnect, and the session must come
        // back.
        AppHost.await(() -> shown.contains(VPNStatus.RECONNECTING)
                && AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        assertTrue(neverLogged("request timeout occurred"));
    }

    /** A derived-password certificate enrolled for the site, whose stored record says it is within its renewal window. */
    static Map<String, String> enrolledNearItsEnd(Map<String, String> site) throws Exception {
        Map<String, String> certificate = CertificateJobsTest.enrolledWithDerivedPassword(site);
        long now = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        // With a day as 86400000 ms, the record starts 360 days ago and ends in 5 days, so a
        // 365-day certificate has 5 days left.
        certificate.put("not_before", Long.toString(now - 360 * 86400000L));
        certificate.put("not_after", Long.toString(now + 5 * 86400000L));
        return certificate;
    }

    /** The stored record takes the renewed file's serial and end date. */
    static void awaitRenewedRecord(Map<String, String> certificate, String serial) {
        // Waits for the record to change serial, then opens the new file with the password derived
        // from the device id and the record's salt.
        AppHost.await(() -> !serial.equals(certificate.get("serial")));
        char[] password = PasswordDerivation.derivePassword(Utils.getDeviceId(AppHost.app()), Utils.hexStringToBytes(certificate.get("cert_pass_salt")), false);
        assertEquals(certificate.get("serial"), new Certificate(certificate.get("p12file"), password).serial_number);
        // A fresh certificate must run at least 300 more days, far past the 5 days left before
        // renewal.
        assertTrue(Long.parseLong(certificate.get("not_after")) > System.currentTimeMillis() + 300 * 86400000L);
    }

    @Test
    public void certificateNearItsEndIsRenewedBeforeTheSystemsConnectAndNotAgainWhenTheNetworkReturns() throws Exception {
        Map<String, String> site = officeSite();
        Map<String, String> certificate = enrolledNearItsEnd(site);
        String serial = certificate.get("serial");
        // Renewal happens during the system's start, before the Service's connect.
        startAlwaysOn(site, certificate);
        awaitRenewedRecord(certificate, serial);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);

        // The renewed serial is kept to prove the later reconnects do not renew again.
        String renewed = certificate.get("serial");
        wifi(true);
        AppHost.await(() -> service.get().networkState == Service.network.WIFI);
        // Wi-Fi comes up and then drops, so the session either waits for internet or is already
        // reconnecting.
        wifi(false);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.NO_INTERNET
                || AppHost.app().getSyncController().getStatus() == VPNStatus.RECONNECTING);
        // The user opens the app while it reconnects: the connected page shows the new session once it is up.
        MainHandler screen = StartTest.launch().get();
        AppHost.await(() -> screen.findViewById(R.id.connected_page_time) != null);
        // Wi-Fi returns while the connected page is open, letting the session come back with the
        // page on screen.
        wifi(true);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        assertEquals(renewed, certificate.get("serial"));
        SyncController session = AppHost.app().getSyncController();
        // The expiry is stored in seconds, so it is multiplied by 1000 and formatted with the
        // device time format, as the page does.
        AppHost.await(() -> ((TextView) screen.findViewById(R.id.connected_page_info)).getText().toString()
                .equals(screen.getString(R.string.session_expires) + " " + android.text.format.DateFormat.getTimeFormat(screen)
                        .format(new java.util.Date(session.expiration * 1000L))));
    }

    @Test
    public void certificateNearItsEndIsRenewedOnceTheLoginFormsConnectIsUp() throws Exception {
        Map<String, String> site = officeSite();
        Map<String, String> certificate = enrolledNearItsEnd(site);
        String serial = certificate.get("serial");
        logsInWith(site, certificate);
        MainHandler screen = loginForm();
        screen.findViewById(R.id.auth_screen_connect).performClick();
        playConnect(screen);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
        // In a connect from the form the renewal comes after the session is up, not before.
        awaitRenewedRecord(certificate, serial);
    }

    @Test
    public void loginFormWarnsOfACertificateNearItsEnd() throws Exception {
        Map<String, String> site = officeSite();
        Map<String, String> certificate = CertificateJobsTest.enrolledWithDerivedPassword(site);
        // The form counts the days with the device's own clock.
        certificate.put("not_after", Long.toString(System.currentTimeMillis() + 10 * 86400000L + 3600000L));
        logsInWith(site, certificate);
        MainHandler screen = loginForm();
        AppHost.await(() -> screen.findViewById(R.id.auth_screen_error) != null);
        // The warning takes the day count as a long.
        assertEquals(screen.getString(R.string.cert_expiration, 10L),
                ((TextView) screen.findViewById(R.id.auth_screen_error)).getText().toString());
    }

    @Test
    public void expiredCertificateSendsTheUserToChooseAnother() throws Exception {
        Map<String, String> site = officeSite();
        Map<String, String> expired = CertificateJobsTest.enrolledWithDerivedPassword(site);
        // A second certificate is enrolled so the list has one to choose in place of the expired
        // one.
        Map<String, String> fresh = CertificateJobsTest.enrolledWithDerivedPassword(site);
        long now = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        // The certificate ended one day ago, so it is expired rather than near its end.
        expired.put("not_before", Long.toString(now - 2 * 86400000L));
        expired.put("not_after", Long.toString(now - 86400000L));
        logsInWith(site, expired);
        MainHandler screen = loginForm();
        // Connect with an expired certificate opens the site editor instead of
        // ConnectingTaskActivity.
        screen.findViewById(R.id.auth_screen_connect).performClick();
        Intent edit = SiteJobsTest.started(screen, EditSiteActivity.class);
        // The editor is built from the started intent, and in it the certificate list is answered
        // by choosing the entry at index 1, which the final check expects to be the fresh
        // certificate.
        EditSiteActivity editor = AppHost.screen(Robolectric.buildActivity(EditSiteActivity.class, edit).setup()).get();
        SiteJobsTest.answer(editor, SiteJobsTest.started(editor, CertificateListActivity.class), CertificateListActivity.class,
                list -> CertificateJobsTest.choose(list, 1));
        // Choosing ends the editor, which has saved the new file to the site.
        AppHost.await(editor::isFinishing);
        assertEquals(fresh.get("p12file"), AppHost.app().getSite(0).get("p12file"));
    }

    @Test
    public void gatewayRejectedOnTheTrustScreenIsNotConnected() {
        connectToChangedGateway(false);
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.DISCONNECTED);
        // Rejecting keeps the old pinned fingerprint.
        assertEquals("AAAA BBBB CCCC DDDD", AppHost.app().getSite(0).get("fingerprint"));
        // Waits until the earlier connect's listener is cleared before starting another one.
        AppHost.await(() -> AppHost.app().getSyncController().cccListener == null);
        // The form is still main's screen; with acceptGateway restored, this connect accepts the
        // gateway and must come up.
        connect(main.get(), "alice", "alice-secret");
        AppHost.await(() -> AppHost.app().getSyncController().getStatus() == VPNStatus.CONNECTED);
    }
}
