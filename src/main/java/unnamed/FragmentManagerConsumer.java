/*
 * Forwards a value from a Consumer callback to one of four static FragmentManager calls, chosen by
 * mode. Mode 0 casts the value to Configuration and calls e, 1 to Integer and calls a, 2 to
 * MultiWindowModeChangedInfo and calls d, and any other mode to PictureInPictureModeChangedInfo
 * and calls c. A value of the wrong type throws ClassCastException.
 */
package unnamed;

import android.content.res.Configuration;

import androidx.core.app.MultiWindowModeChangedInfo;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

public final class FragmentManagerConsumer implements Consumer {
    public final int mode;
    public final FragmentManager manager;

    public FragmentManagerConsumer(FragmentManager fragmentManager, int n) {
        this.mode = n;
        this.manager = fragmentManager;
    }

    @Override
    public final void accept(Object object) {
        switch (this.mode) {
            default: {
                FragmentManager.c(this.manager, (PictureInPictureModeChangedInfo)object);
                return;
            }
            case 2: {
                FragmentManager.d(this.manager, (MultiWindowModeChangedInfo)object);
                return;
            }
            case 1: {
                FragmentManager.a(this.manager, (Integer)object);
                return;
            }
            case 0: 
        }
        FragmentManager.e(this.manager, (Configuration)object);
    }
}
