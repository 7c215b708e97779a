/*
 * Runs one of two deferred actions on an AuthFragment, chosen by the mode given at construction.
 * Mode 0 dismisses the fragment's progress dialog, clears it, and passes the stored site id, user
 * name and secret to the connect listener, which it casts to MainHandler. Every other mode calls
 * AuthFragment.refresh on the fragment.
 */
package unnamed;

import android.app.Dialog;

import com.velrino.VPN.AuthFragment;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.MainHandler;

public final class AuthFragmentRunnable implements Runnable {
    public final AuthFragment fragment;
    public final int mode;

    public AuthFragmentRunnable(AuthFragment fragment, int mode) {
        super();
        this.mode = mode;
        this.fragment = fragment;
    }
    @Override
    public final void run() {
        // Mode 1 and any unlisted value take the same refresh path, so only mode 0 behaves
        // differently.
        switch (this.mode) {
            case 0: {
                AuthFragment authFragment = this.fragment;
                try {
                    Dialog dialog = authFragment.progressDialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Throwable e) {
                    // Reached when dismissing fails: the error is logged and the connect still
                    // goes ahead. If logging fails too, the dialog field is cleared before that
                    // error propagates.
                    try {
                        String message = new StringBuilder("AuthFragment::sendConnectCommand() ").append(e).toString();
                        L.error(message, null);
                    } catch (Throwable inner) {
                        authFragment.progressDialog = null;
                        throw inner;
                    }
                }
                // With the field cleared, a second run of mode 0 finds null and skips the dismiss.
                authFragment.progressDialog = null;
                // The listener must be a MainHandler, or the cast below throws ClassCastException.
                AuthFragment.OnConnectListener listener = authFragment.connectListener;
                int siteIndex = authFragment.siteId;
                String userName = authFragment.username;
                char[] password = authFragment.secret;
                ((MainHandler) listener).connectSite(siteIndex, userName, password);
                break;
            }
            default: {
                AuthFragment.refresh(this.fragment);
                break;
            }
            case 1: {
                AuthFragment.refresh(this.fragment);
                break;
            }
        }
    }
}
