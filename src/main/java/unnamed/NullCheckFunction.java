/*
 * Kotlin one-argument function that returns true exactly when its argument is null.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class NullCheckFunction implements Function1 {
    @Override
    public final Boolean invoke(Object object) {
        boolean isNull = object == null;
        return isNull;
    }
}
