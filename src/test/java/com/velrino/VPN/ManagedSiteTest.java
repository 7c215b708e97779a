/*
 * Drives sites that come from managed configuration through the real screens. Restrictions set on
 * the shadow UserManager make MainHandler start SiteCreateActivity for an unknown site or
 * UpdateSiteActivity for a stored one. A restriction-entries broadcast creates a site and enrolls
 * its certificate. Each test first grants consent in the shared "Nemo" preferences, and
 * restrictions() supplies a name, localhost and the gateway's own fingerprint, so creation passes
 * without any trust screen.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;

import com.velrino.VPN.activities.UpdateSiteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** J7: sites from managed configuration. */
@RunWith(RobolectricTestRunner.class)
public class ManagedSiteTest extends AppTest {
    @Before
    public void giveConsent() {
        // Consent is written and committed before any activity is built, so MainHandler finds it
        // on its first setup.
        AppHost.app().getSharedPreferences("Nemo", 0).edit().putBoolean("has_consent", true).commit();
    }

    static Bundle restrictions(String name) {
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("host", "localhost");
        // The fingerprint is asked of the gateway itself, so it always matches the one the gateway
        // presents.
        b.putString("fingerprint", SiteJobsTest.pinnedFingerprint());
        return b;
    }

    @Test
    public void restrictionsCreateAnUnknownSiteAndUpdateAKnownOne() {
        UserManager users = (UserManager) AppHost.app().getSystemService(Context.USER_SERVICE);
        // The restrictions must be in place before MainHandler is built, because it acts on them
        // during setup.
        shadowOf(users).setApplicationRestrictions(AppHost.app().getPackageName(), restrictions("HQ"));
        ActivityController<MainHandler> first = AppHost.screen(Robolectric.buildActivity(MainHandler.class).setup());
        MainHandler main = first.get();
        Intent create = SiteJobsTest.started(main, SiteCreateActivity.class);
        // internal marks a creation driven by the app's own restrictions, as against manual entry
        // or an external link.
        assertEquals("internal", create.getStringExtra("sitecreationtype"));
        SiteCreateActivity screen = AppHost.screen(Robolectric.buildActivity(SiteCreateActivity.class, create).setup()).get();
        SiteJobsTest.started(screen, MainHandler.class);
        Map<String, String> site = AppHost.app().findSiteByName("HQ");
        // A site created from restrictions is tagged mdm in deployment_type.
        assertEquals("mdm", site.get("deployment_type"));

        // The first MainHandler is torn down, and a fresh one sees the same restrictions with HQ
        // now stored, so it starts an update instead of a creation.
        first.pause().stop().destroy();
        ActivityController<MainHandler> second = AppHost.screen(Robolectric.buildActivity(MainHandler.class).setup());
        SiteJobsTest.started(second.get(), UpdateSiteActivity.class);
        second.pause().stop().destroy();
    }

    @Test
    public void updateLeftWhileItsRealmsAreFetchedEndsWhenTheUserReturns() {
        SiteJobsTest.storedSite("HQ");
        Bundle update = restrictions("HQ");
        // Naming a realm makes the update screen ask the gateway for its realms.
        update.putString("realm", "vpn_password");
        UserManager users = (UserManager) AppHost.app().getSystemService(Context.USER_SERVICE);
        shadowOf(users).setApplicationRestrictions(AppHost.app().getPackageName(), update);
        MainHandler main = AppHost.screen(Robolectric.buildActivity(MainHandler.class).setup()).get();
        Intent intent = SiteJobsTest.started(main, UpdateSiteActivity.class);
        // The user leaves the app as soon as the realms are asked for, and returns once they have come.
        ActivityController<UpdateSiteActivity> screen = AppHost.screen(Robolectric.buildActivity(UpdateSiteActivity.class, intent)
                .create().start().resume().pause().stop());
        // The realms reply reaches the listener held in the app's cachedObject while the screen is
        // stopped. The test waits until replyReceived is set before bringing the screen back.
        AppHost.await(() -> AppHost.app().cachedObject instanceof BaseActivity.CCCListener
                && ((BaseActivity.CCCListener) AppHost.app().cachedObject).replyReceived);
        screen.restart().start().resume();
        // Idling the main looper runs the work queued on resume, so the screen handles the held
        // reply and finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void restrictionsBroadcastCreatesTheSiteAndEnrollsItsCertificate() {
        Bundle entries = restrictions("Branch");
        entries.putString("auth", "Certificate");
        entries.putString("regkey", "0123456789abcdef0123456789abcdef");
        // The broadcast carries the entries as a restrictions bundle and goes only to this
        // package. Certificate auth with a regkey makes creation also enroll a certificate.
        Intent broadcast = new Intent(Intent.ACTION_GET_RESTRICTION_ENTRIES).putExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE, entries);
        AppHost.app().sendOrderedBroadcast(broadcast.setPackage(AppHost.app().getPackageName()), null);

        // Creation from the broadcast runs asynchronously, so the test polls until the site
        // exists.
        AppHost.await(() -> AppHost.app().findSiteByName("Branch") != null);
        Map<String, String> site = AppHost.app().findSiteByName("Branch");
        // carol is the certificate user recorded for this regkey. The p12file path must name both
        // a stored certificate entry and a file on disk.
        assertEquals("carol", site.get("certuser"));
        Map<String, String> certificate = AppHost.app().findCertificate(site.get("p12file"));
        assertNotNull(certificate);
        assertTrue(new java.io.File(site.get("p12file")).exists());
    }
}
