/*
 * Listener run when the activity gains a Context, forwarding that context together with the stored
 * activity to a static hook. Kind 0 uses the ComponentActivity hook. Any other kind casts the
 * activity to FragmentActivity, so the activity must be one.
 */
package unnamed;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.fragment.app.FragmentActivity;

public final class ContextAvailableListener implements OnContextAvailableListener {
    public final int kind;
    public final ComponentActivity activity;

    @Override
    public final void onContextAvailable(Context context) {
        switch (this.kind) {
            case 0: {
                ComponentActivity.g(this.activity, context);
                return;
            }
        }
        FragmentActivity.j((FragmentActivity)this.activity, context);
    }

    public ContextAvailableListener(ComponentActivity componentActivity, int kind) {
        this.kind = kind;
        this.activity = componentActivity;
    }
}
