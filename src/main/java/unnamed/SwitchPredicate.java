/*
 * Predicate adapter whose mode decides how test checks its argument against the stored target.
 * Mode 0 passes the argument, cast to ClipData.Item, to a java.util.function.Predicate. Mode 1
 * tests equality with a ComponentName, modes 2 and 3 call Predicate.c and Predicate.e, and any
 * other value calls UriMatcherCompat.a with a UriMatcher and a Uri.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.UriMatcher;
import android.net.Uri;

import androidx.core.content.UriMatcherCompat;
import androidx.core.util.Predicate;

public final class SwitchPredicate implements Predicate {
    /**
     * Cast to a mode-specific type inside test, so it must match the mode given at construction.
     */
    public final Object target;
    public final int mode;

    public SwitchPredicate(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }
    @Override
    public final boolean test(Object _obj) {
        switch (this.mode) {
            case 0: {
                java.util.function.Predicate predicate = (java.util.function.Predicate) this.target;
                return predicate.test((ClipData.Item) _obj);
            }
            case 1: {
                ComponentName componentName = (ComponentName) this.target;
                return componentName.equals((ComponentName) _obj);
            }
            case 2: {
                return Predicate.c(this.target, _obj);
            }
            case 3: {
                return Predicate.e((Predicate) this.target, _obj);
            }
            default: {
                return UriMatcherCompat.a((UriMatcher) this.target, (Uri) _obj);
            }
        }
    }
}
