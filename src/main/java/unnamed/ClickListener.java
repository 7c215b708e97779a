/*
 * Handles view clicks for three different owners, with mode choosing how the stored listener is
 * cast and used. Mode 0 dismisses it as a Dialog. Mode 1 asks its fragment's listener to confirm a
 * disconnect. Any other mode asks the initial fragment's listener to open the site list. The
 * listener must match the type its mode expects, or the cast throws ClassCastException.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.velrino.VPN.ConnectedPageFragment;
import com.velrino.VPN.InitialFragment;
import com.velrino.VPN.MainHandler;
import com.velrino.VPN.R;

public final class ClickListener
implements View.OnClickListener {
    public final int mode;
    /**
     * Declared as a context-menu listener but cast in onClick to InitialFragment,
     * ConnectedPageFragment or Dialog, depending on mode.
     */
    public final View.OnCreateContextMenuListener listener;

    public ClickListener(View.OnCreateContextMenuListener listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default: {
                // A fragment with no listener attached ignores the click. A non-null listener is
                // assumed to be a MainHandler.
                InitialFragment.OnNewSiteListener onNewSiteListener = ((InitialFragment)this.listener).listener;
                if (onNewSiteListener != null) {
                    MainHandler mainHandler = (MainHandler)onNewSiteListener;
                    mainHandler.openSiteList();
                }
                return;
            }
            case 1: {
                ConnectedPageFragment.OnConnectedPageListener onConnectedPageListener = ((ConnectedPageFragment)this.listener).listener;
                if (onConnectedPageListener != null) {
                    MainHandler mainHandler = (MainHandler)onConnectedPageListener;
                    // Yes passes control to MainHandlerClickListener in mode 2. No uses
                    // DialogDismissClickListener kind 3. The dialog is built on the MainHandler as
                    // its context.
                    new AlertDialog.Builder(mainHandler).setMessage(R.string.confirm_disconnect).setPositiveButton(R.string.yes_button, new MainHandlerClickListener(mainHandler, 2)).setNegativeButton(R.string.no_button, new DialogDismissClickListener(3)).create().show();
                }
                return;
            }
            case 0: 
        }
        ((Dialog)this.listener).dismiss();
    }
}
