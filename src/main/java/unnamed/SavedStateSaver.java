/*
 * Saved-state provider whose saveState builds a Bundle by forwarding the stored target to a static
 * method chosen by kind. Kinds 0, 1 and 2 expect a ComponentActivity, FragmentActivity and
 * FragmentManager, and any other kind a SavedStateHandle. The registry calls saveState when its
 * owner saves instance state.
 */
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateSaver implements SavedStateRegistry.SavedStateProvider {
    public final int kind;
    public final Object target;

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0: {
                return ComponentActivity.h((ComponentActivity)this.target);
            }
            case 1: {
                return FragmentActivity.l((FragmentActivity)this.target);
            }
            case 2: {
                return FragmentManager.b((FragmentManager)this.target);
            }
        }
        return SavedStateHandle.a((SavedStateHandle)this.target);
    }

    public SavedStateSaver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
