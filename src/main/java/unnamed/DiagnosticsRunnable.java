/*
 * Runs one of two static ProfileInstaller calls with a stored callback, index and argument: a for
 * mode 0 and b for any other mode. Mode comes last in the constructor, after the three values
 * passed on.
 */
package unnamed;

import androidx.profileinstaller.ProfileInstaller;

public final class DiagnosticsRunnable
implements Runnable {
    public final int mode;
    public final ProfileInstaller.DiagnosticsCallback callback;
    public final int index;
    public final Object argument;

    public DiagnosticsRunnable(ProfileInstaller.DiagnosticsCallback diagnosticsCallback, int n, Object object, int n2) {
        this.mode = n2;
        this.callback = diagnosticsCallback;
        this.index = n;
        this.argument = object;
    }

    @Override
    public final void run() {
        int n = this.mode;
        switch (n) {
            default: {
                ProfileInstaller.b(this.callback, this.index, this.argument);
                return;
            }
            case 0: 
        }
        ProfileInstaller.a(this.callback, this.index, this.argument);
    }
}
