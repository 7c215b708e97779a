/*
 * Tests the About screen and the log path: the version text, the debug level chosen from the
 * options menu, and logging. A verify request must leave both an app line and an engine line in
 * logfile1.txt, and send-logs must share that file zipped through the app's file provider. An
 * error dialog must offer to send the logs. Each test runs on a new Service from AppTest, and its
 * screens are closed afterwards.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Logging.LogFileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** J21 to J23: About, its debug level, and the logs that are sent. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndLogsTest extends AppTest {
    @Before
    public void giveConsent() {
        AppHost.app().getSharedPreferences("Nemo", 0).edit().putBoolean("has_consent", true).commit();
    }

    /**
     * A file not yet written reads as "", so polling callers keep waiting instead of throwing.
     */
    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void aboutShowsTheVersionAndSetsTheDebugLevel() {
        StartTest.launch();
        AboutActivity about = AppHost.screen(Robolectric.buildActivity(AboutActivity.class).setup()).get();
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().contains("1.0"));
        // A PopupMenu supplies a Menu to inflate the options into, so a real item can be passed to
        // onOptionsItemSelected without an action bar.
        Menu menu = new PopupMenu(about, about.findViewById(R.id.about_version)).getMenu();
        about.getMenuInflater().inflate(R.menu.logs_options, menu);
        about.onOptionsItemSelected(menu.findItem(R.id.debugVerbose));
        // Verbose is 2 both in L.level and in the stored "debug" preference; the default of -1
        // makes a missing write fail the assertion.
        assertEquals(2, L.level);
        assertEquals(2, AppHost.app().getSharedPreferences("Nemo", 0).getInt("debug", -1));
    }

    @Test
    public void appAndEngineLinesAreLoggedAndSentAsAZip() throws Exception {
        // External storage is reported as mounted before the app starts, so storage checks made at
        // launch find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartTest.launch();
        // Request 6 is VERIFY in Constants.commandNames; the reply is not checked, only the log
        // lines it leaves.
        AppHost.request(6, false, null, SiteJobsTest.gateway());
        File log = new File(LogFileWriter.logDir, "logfile1.txt");
        // Polled because the Service's line and the engine's "Dverify" line arrive from other
        // threads; a failed read counts as not yet.
        AppHost.await(() -> {
            try {
                String text = read(log);
                return text.contains("Service::handleMessage: got VERIFY request") && text.contains("Dverify");
            } catch (Exception e) {
                return false;
            }
        });

        AboutActivity about = AppHost.screen(Robolectric.buildActivity(AboutActivity.class).setup()).get();
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(about).clickMenuItem(R.id.options_send_logs));
        Intent send = SiteJobsTest.started(about, SendLogActivity.class);
        // The intent About started is used to build SendLogActivity, since Robolectric only
        // records the start.
        SendLogActivity sender = AppHost.screen(Robolectric.buildActivity(SendLogActivity.class, send).setup()).get();
        Intent[] chooser = new Intent[1];
        // Takes started activities until one is a chooser; the assignment inside the condition
        // keeps that intent for the lines below.
        AppHost.await(() -> (chooser[0] = shadowOf(sender).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, which carries the zip as EXTRA_STREAM, a content URI
        // whose authority must be the app's GenericFileProvider.
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AppHost.app().getPackageName() + ".utils.GenericFileProvider", zip.getAuthority());
        // The URI's last path segment is taken as the zip's name in the external files directory.
        File sent = new File(AppHost.app().getExternalFilesDir(null), zip.getLastPathSegment());
        try (ZipFile archive = new ZipFile(sent)) {
            // Any entry ending in logfile1.txt passes, whatever folder prefix the zip gives it.
            assertTrue(archive.stream().anyMatch(entry -> entry.getName().endsWith("logfile1.txt")));
        }
    }

    @Test
    public void errorDialogOffersToSendTheLogs() {
        SiteJobsTest.storedSite("Office");
        // The stored "Office" site makes a second site with the same name fail with
        // site_name_exists.
        SiteCreateActivity screen = SiteJobsTest.createByHand("localhost", "Office");
        assertEquals(screen.getString(R.string.site_name_exists), SiteJobsTest.latestDialogMessage());
        // android.R.id.button2 is the dialog's negative button; here it must start
        // SendLogActivity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        SiteJobsTest.started(screen, SendLogActivity.class);
    }
}
