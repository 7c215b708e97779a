/*
 * Predicate that compares the tested object against a string captured at construction, using a
 * check chosen by kind.
 */
package unnamed;

import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerPredicate implements Predicate {
    public final int kind;
    public final String value;

    @Override
    public final boolean test(Object t) {
        switch (this.kind) {
            case 0: {
                return IntentSanitizer.Builder.g((Uri)t, this.value);
            }
            case 1: {
                // Kind 1 is plain string equality. A null tested value gives false, but a null
                // captured value throws NullPointerException.
                return this.value.equals((String)t);
            }
            case 2: {
                return IntentSanitizer.Builder.c(this.value, (ComponentName)t);
            }
            case 3: {
                return IntentSanitizer.Builder.n((Uri)t, this.value);
            }
            case 4: {
                return IntentSanitizer.Builder.d((Uri)t, this.value);
            }
        }
        // Any kind other than 0 to 4 lands here and expects a Uri.
        return IntentSanitizer.Builder.h((Uri)t, this.value);
    }

    public IntentSanitizerPredicate(String string, int kind) {
        this.kind = kind;
        this.value = string;
    }
}
