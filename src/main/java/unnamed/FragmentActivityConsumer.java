/*
 * Forwards values from an androidx Consumer to one of two static FragmentActivity hooks, always
 * together with the stored activity: kind 0 passes a Configuration and any other kind passes an
 * Intent.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

public final class FragmentActivityConsumer implements Consumer {
    public final FragmentActivity activity;
    public final int kind;

    public FragmentActivityConsumer(FragmentActivity fragmentActivity, int i) {
        this.kind = i;
        this.activity = fragmentActivity;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        // A value of the wrong type for the kind throws ClassCastException at the cast, before the
        // hook runs.
        switch (this.kind) {
            case 0:
                FragmentActivity.k(this.activity, (Configuration) obj);
                return;
            default:
                FragmentActivity.m(this.activity, (Intent) obj);
                return;
        }
    }
}
