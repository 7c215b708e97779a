/*
 * Runnable that passes a stored target and int value to a static method when run. Kind 0 treats
 * the target as a FontCallback, and any other kind as a SideSheetBehavior.
 */
package unnamed;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class DeferredCallRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ResourcesCompat.FontCallback.b((ResourcesCompat.FontCallback)this.target, this.value);
                return;
            }
        }
        SideSheetBehavior.b((SideSheetBehavior)this.target, this.value);
    }

    public DeferredCallRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
}
