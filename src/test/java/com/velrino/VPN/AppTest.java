package com.velrino.VPN;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

/** A test of the app on its host: a new VPN Service for each test, the test's screens closed after it. */
public abstract class AppTest {
    protected ServiceController<Service> service;

    @Before
    public void startService() {
        service = AppHost.startService();
    }

    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }
}
