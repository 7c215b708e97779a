/*
 * Predicate whose test is chosen by kind among the IntentSanitizer.Builder checks, each taking the
 * tested object after a cast to the type that check expects. Kinds above 10 or below 0 fall back
 * to Predicate.b.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerFilter implements Predicate {
    public final int kind;

    @Override
    public final boolean test(Object t) {
        // Expected argument types: kinds 0 and 7 take a ComponentName; 2, 4, 5 and 6 a String; 3
        // and 8 a Uri; 9 a ClipData; and 1 and 10 any object. A mismatch throws
        // ClassCastException.
        switch (this.kind) {
            case 0: {
                return IntentSanitizer.Builder.j((ComponentName)t);
            }
            case 1: {
                return IntentSanitizer.Builder.i(t);
            }
            case 2: {
                return IntentSanitizer.Builder.p((String)t);
            }
            case 3: {
                return IntentSanitizer.Builder.l((Uri)t);
            }
            case 4: {
                return IntentSanitizer.Builder.b((String)t);
            }
            case 5: {
                return IntentSanitizer.Builder.k((String)t);
            }
            case 6: {
                return IntentSanitizer.Builder.f((String)t);
            }
            case 7: {
                return IntentSanitizer.Builder.a((ComponentName)t);
            }
            case 8: {
                return IntentSanitizer.Builder.m((Uri)t);
            }
            case 9: {
                return IntentSanitizer.Builder.q((ClipData)t);
            }
            case 10: {
                return IntentSanitizer.Builder.o(t);
            }
        }
        return Predicate.b(t);
    }

    public IntentSanitizerFilter(int kind) {
        this.kind = kind;
    }
}
