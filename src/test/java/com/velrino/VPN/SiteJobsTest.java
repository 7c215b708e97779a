package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J2 to J7: sites, created and kept against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    @Before
    public void startService() {
        AppHost.startService();
    }

    /** The next screen that an activity started, as the system would start it. */
    static Intent started(Activity from, Class<?> expected) {
        Intent[] next = new Intent[1];
        AppHost.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Shows the screen, lets the user act on it and hands its result back to the caller. */
    static <T extends Activity> void answer(Activity caller, Intent intent, Class<T> screen, java.util.function.Consumer<T> user) {
        T shown = Robolectric.buildActivity(screen, intent).setup().get();
        user.accept(shown);
        AppHost.await(shown::isFinishing);
        shadowOf(caller).receiveResult(intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    static SiteCreateActivity createByHand(String host, String name) {
        Intent intent = new Intent(AppHost.app(), SiteCreateActivity.class)
                .putExtra("siteID", AppHost.app().getSiteCount()).putExtra("sitecreationtype", "manual");
        AppHost.app().getSyncController();
        AppHost.await(SyncController::isServiceBound);
        SiteCreateActivity screen = Robolectric.buildActivity(SiteCreateActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.site_create_host)).setText(host);
        ((EditText) screen.findViewById(R.id.site_create_name)).setText(name);
        screen.findViewById(R.id.site_create_create_button).performClick();
        return screen;
    }

    @Test
    public void siteCreatedByHandThroughTrustAndRealmIsStoredAndSelected() {
        SiteCreateActivity screen = createByHand("localhost:443", "Office");
        answer(screen, started(screen, SiteTrustScreenActivity.class), SiteTrustScreenActivity.class,
                trust -> trust.findViewById(R.id.site_trust_screen_OK_btn).performClick());
        answer(screen, started(screen, SelectAuthMethodActivity.class), SelectAuthMethodActivity.class, select -> {
            ListView realms = select.findViewById(R.id.select_auth_list);
            realms.performItemClick(realms, 0, 0);
        });
        started(screen, MainHandler.class);

        Map<String, String> site = AppHost.app().getSite(AppHost.app().selectedSite);
        assertEquals("Office", site.get("name"));
        assertEquals("localhost", site.get("cn"));
        assertEquals("vpn_password", site.get("selected_realm"));
        assertTrue(screen.isFinishing());
    }
}
