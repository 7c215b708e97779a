/*
 * Logs each activity lifecycle callback and tracks two kinds of app state. Created activities are
 * pushed onto the UIManager stack and removed when destroyed, with a warning logged when the
 * activity is absent or the stack is empty. Start and stop counters, together with the
 * inForeground flag that resume sets, decide when a stop means the app went to the background. The
 * counters only grow; nothing here resets them.
 */
package com.velrino.VPN.Managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velrino.VPN.Logging.L;

import java.util.concurrent.LinkedBlockingDeque;

public class AppActivityLifecycleHandler implements
        Application.ActivityLifecycleCallbacks {

    /**
     * Set by any resume, and cleared only when a stop finds no more started than stopped
     * activities.
     */
    public boolean inForeground;

    /**
     * Running totals, so startedCount minus stoppedCount is how many started activities have not
     * yet stopped.
     */
    public int startedCount = 0;
    public int stoppedCount = 0;
    /**
     * Owns the activity deque that this handler pushes onto and removes from.
     */
    public final UIManager uiManager = new UIManager();

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityCreated(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(", Activity HashCode: ").append(activity.hashCode());
        logString.append(", Task ID: ").append(activity.getTaskId()).append(",");
        // Reports "savedInstanceState" only for a non-empty bundle, so a restored but empty state
        // logs as null.
        logString.append(" ").append((savedInstanceState != null && !savedInstanceState.isEmpty()) ? "savedInstanceState" : "null");
        logString.append(" ) CREATED.");

        L.info(logString.toString());

        LinkedBlockingDeque<Activity> activityStack = uiManager.activityStack;
        // push adds at the head, so the most recently created activity is first in the deque.
        activityStack.push(activity);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityDestroyed(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(", Activity HashCode: ").append(activity.hashCode());
        logString.append(", Task ID: ").append(activity.getTaskId());
        logString.append(" ) DESTROYED.");

        L.info(logString.toString());

        LinkedBlockingDeque<Activity> activityStack = uiManager.activityStack;

        // remove(Object) deletes the first matching element wherever it sits, so an activity below
        // the head can also be taken out.
        if(!activityStack.isEmpty()) {
            if (activityStack.contains(activity)) {
                L.verbose("UIManager::popActivity(): removing " + activity.getClass().getSimpleName() + " from the stack");
                activityStack.remove(activity);
            } else {
                // Reached for an activity that onActivityCreated never recorded on this handler;
                // nothing is removed.
                L.warning("UIManager::popActivity(): I don't have " + activity.getClass().getSimpleName() + " on the stack", null);
            }

        } else {
            L.warning("UIManager::popActivity(): ALCHandler thinks that I have activities on stack, but stack is empty.", null);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityPaused(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(", Activity HashCode: ").append(activity.hashCode());
        logString.append(", Task ID: ").append(activity.getTaskId());
        logString.append(" ) PAUSED.");

        L.info(logString.toString());
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityResumed(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(", Activity HashCode: ").append(activity.hashCode());
        logString.append(", Task ID: ").append(activity.getTaskId());
        logString.append(" ) RESUMED.");

        L.info(logString.toString());
        // Any resume marks the app as foreground; only onActivityStopped clears the flag.
        inForeground = true;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivitySaveInstanceState(");
        logString.append(" ").append(activity.getClass().getSimpleName()).append(",");
        logString.append(" ").append((outState != null && !outState.isEmpty()) ? "outState" : "null");
        logString.append(" ).");

        L.info(logString.toString());
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityStarted(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(", Activity HashCode: ").append(activity.hashCode());
        logString.append(", Task ID: ").append(activity.getTaskId());
        logString.append(" ) STARTED!");

        L.info(logString.toString());
        // Paired with stoppedCount in onActivityStopped; nothing decrements either counter.
        ++startedCount;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        StringBuilder logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityStopped(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(", Activity HashCode: ").append(activity.hashCode());
        logString.append(", Task ID: ").append(activity.getTaskId());
        logString.append(" ) STOPPED!");

        L.info(logString.toString());
        // Counted before the check below, so the stop being handled is already included.
        ++stoppedCount;

        // The app stays in the foreground while some started activity has not stopped. Going from
        // A to B: A starts (1), B starts (2), then A stops (1 stopped), and 2 > 1 returns. When B
        // stops afterwards, 2 > 2 fails, so inForeground becomes false.
        if((startedCount > 0) && (startedCount > stoppedCount) && inForeground)
            return;

        inForeground = false;

        logString = new StringBuilder();

        logString.append("In AppActivityLifecycleHandler::onActivityStopped(");
        logString.append(" ").append(activity.getClass().getSimpleName());
        logString.append(" ) Going to the background.");

        L.info(logString.toString());
    }
}
