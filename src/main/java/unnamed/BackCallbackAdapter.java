/*
 * Adapts a platform back-invoked callback to one of three targets chosen by mode. Mode 0 forwards
 * to a MaterialBackHandler, mode 1 passes a Function0 to OnBackPressedDispatcher.Api33Impl.a, and
 * any other value runs the target as a Runnable.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import androidx.activity.OnBackPressedDispatcher;

import com.google.android.material.motion.MaterialBackHandler;

import kotlin.jvm.functions.Function0;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final int mode;
    /**
     * Its type must match the mode, because onBackInvoked casts it without checking and a mismatch
     * throws ClassCastException.
     */
    public final Object target;

    public BackCallbackAdapter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public final void onBackInvoked() {
        int currentMode = this.mode;
        Object currentTarget = this.target;
        switch (currentMode) {
            case 0: {
                ((MaterialBackHandler) currentTarget).handleBackInvoked();
                break;
            }
            case 1: {
                OnBackPressedDispatcher.Api33Impl.a((Function0) currentTarget);
                break;
            }
            default: {
                ((Runnable) currentTarget).run();
                break;
            }
        }
    }
}
