/*
 * Robolectric tests of what the launcher intent opens. launch sets up MainHandler, hands its
 * controller to AppHost.screen and waits through AppHost.await for the app's initialized flag.
 * shownFragment waits for a fragment in the container and returns it. The first test follows the
 * consent screen and its result back to the main screen. The second stores consent and a site
 * before launching.
 */
package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velrino.VPN.activities.ConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** J1: the launcher starts the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    static ActivityController<MainHandler> launch() {
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        ActivityController<MainHandler> main = AppHost.screen(Robolectric.buildActivity(MainHandler.class, launcher).setup());
        AppHost.await(() -> AppHost.app().initialized);
        return main;
    }

    static Object shownFragment(MainHandler main) {
        AppHost.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void firstRunAsksForConsentThenShowsTheNoSiteScreen() {
        ActivityController<MainHandler> controller = launch();
        MainHandler main = controller.get();
        // Read once, right after launch, so the main screen must already have started the consent
        // activity during setup.
        Intent consent = shadowOf(main).getNextStartedActivity();
        AppHost.await(() -> consent != null);
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());

        // The main screen is paused and stopped while consent is in front, then restarted, as when
        // a covering activity finishes.
        controller.pause().stop();
        ConsentActivity screen = AppHost.screen(Robolectric.buildActivity(ConsentActivity.class, consent).setup()).get();
        screen.findViewById(R.id.consent_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric matches this intent against the main screen's startActivityForResult calls,
        // so consent must have been started for a result.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        controller.restart().start().resume();
        assertTrue(AppHost.app().getSharedPreferences("Nemo", 0).getBoolean("has_consent", false));
        assertTrue(shownFragment(main) instanceof InitialFragment);
    }

    @Test
    public void aStoredSiteOpensItsLoginForm() {
        // commit writes synchronously, so the flag is stored before launch reads it.
        AppHost.app().getSharedPreferences("Nemo", 0).edit().putBoolean("has_consent", true).commit();
        SiteJobsTest.storedSite("Office");

        MainHandler main = launch().get();
        assertTrue(shownFragment(main) instanceof AuthFragment);
    }
}
