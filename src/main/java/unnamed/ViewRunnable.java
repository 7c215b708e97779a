/*
 * Deferred call on a stored View: code 0 passes it to a BottomAppBar static helper, and any other
 * code passes it to a DateSelector static helper, with the view passed uncast.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.datepicker.DateSelector;

public final class ViewRunnable implements Runnable {

    public final int type;
    public final View view;

    public ViewRunnable(View view, int i) {
        this.type = i;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                BottomAppBar.a(this.view);
                return;
            default:
                DateSelector.b(this.view);
                return;
        }
    }
}
