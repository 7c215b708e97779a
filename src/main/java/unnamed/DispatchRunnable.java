/*
 * Defers one of seven static calls until run is invoked, each taking the stored target and
 * argument, with the type code choosing both the call and the casts.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import androidx.constraintlayout.motion.widget.ViewTransition;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;
import androidx.lifecycle.DispatchQueue;
import androidx.profileinstaller.ProfileInstallerInitializer;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int i, Object obj, Object obj2) {
        this.type = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        int i = this.type;
        Object obj = this.argument;
        // The target is always passed first and the argument second, matching the constructor
        // order of type, target, argument.
        Object obj2 = this.target;
        // Codes 0 to 5 each pick one call; any other code falls to ViewTransition and needs a View
        // array argument. A wrong pairing throws ClassCastException when run, not when built.
        switch (i) {
            case 0:
                DispatchQueue.a((DispatchQueue) obj2, (Runnable) obj);
                return;
            case 1:
                FragmentStrictMode.a((FragmentStrictMode.Policy) obj2, (Violation) obj);
                return;
            case 2:
                FragmentStrictMode.b((String) obj2, (Violation) obj);
                return;
            case 3:
                LocationManagerCompat.a((Consumer) obj2, (Location) obj);
                return;
            case 4:
                ProfileInstallerInitializer.a((ProfileInstallerInitializer) obj2, (Context) obj);
                return;
            case 5:
                ResourcesCompat.FontCallback.a((ResourcesCompat.FontCallback) obj2, (Typeface) obj);
                return;
            default:
                ViewTransition.a((ViewTransition) obj2, (View[]) obj);
                return;
        }
    }
}
