/*
 * Runnable that passes a stored Context to one of four static startup methods chosen by kind.
 * Kinds 0 and 1 go to AppCompatDelegate, and kind 2 and every other kind go to
 * ProfileInstallerInitializer.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.profileinstaller.ProfileInstallerInitializer;

public final class StartupRunnable implements Runnable {
    public final int kind;
    public final Context context;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AppCompatDelegate.a(this.context);
                return;
            }
            case 1: {
                AppCompatDelegate.b(this.context);
                return;
            }
            case 2: {
                ProfileInstallerInitializer.c(this.context);
                return;
            }
        }
        ProfileInstallerInitializer.b(this.context);
    }

    public StartupRunnable(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
