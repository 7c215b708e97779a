/*
 * Lifecycle observer that forwards every state change, with its owner and event, to a static
 * handler that also receives two stored objects. Kind 0 expects a LifecycleController and a Job.
 * Any other kind expects a MenuHostHelper and a MenuProvider, and a wrong pairing throws
 * ClassCastException on the first event.
 */
package unnamed;

import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleController;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlinx.coroutines.Job;

public final class LifecycleStateObserver implements LifecycleEventObserver {
    public final int kind;
    public final Object target;
    public final Object argument;

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        switch (this.kind) {
            case 0: {
                LifecycleController.a((LifecycleController)this.target, (Job)this.argument, lifecycleOwner, event);
                return;
            }
        }
        MenuHostHelper.b((MenuHostHelper)this.target, (MenuProvider)this.argument, lifecycleOwner, event);
    }

    public LifecycleStateObserver(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
