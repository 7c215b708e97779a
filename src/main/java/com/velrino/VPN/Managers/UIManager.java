/*
 * Holds the blocking deque of created, not yet destroyed activities that
 * AppActivityLifecycleHandler maintains.
 */
package com.velrino.VPN.Managers;

import android.app.Activity;

import java.util.concurrent.LinkedBlockingDeque;

public class UIManager {

    public final LinkedBlockingDeque<Activity> activityStack = new LinkedBlockingDeque<>();
}
