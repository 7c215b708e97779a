/*
 * Implements a predicate by delegating to one of three static helpers, chosen by mode. Modes 0 and
 * 1 combine two predicates through Predicate.a or Predicate.d. Mode 2, set only by the Class
 * constructor, calls IntentSanitizer.Builder.e with the class, the predicate and the tested value.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class PredicateWrapper implements Predicate {
    public final int mode;
    public final Predicate predicate;
    public final Object argument;

    /**
     * The second predicate is kept as argument. Passing 2 here would make test cast it to Class.
     */
    public PredicateWrapper(Predicate predicate, Predicate predicate2, int n) {
        this.mode = n;
        this.predicate = predicate;
        this.argument = predicate2;
    }

    public PredicateWrapper(Class clazz, Predicate predicate) {
        this.mode = 2;
        this.argument = clazz;
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.mode) {
            default: {
                return IntentSanitizer.Builder.e((Class)this.argument, this.predicate, object);
            }
            case 1: {
                return Predicate.d(this.predicate, (Predicate)this.argument, object);
            }
            case 0: 
        }
        return Predicate.a(this.predicate, (Predicate)this.argument, object);
    }
}
