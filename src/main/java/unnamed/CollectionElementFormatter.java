/*
 * Renders one element of the wrapped collection as text, and uses a fixed label when the element
 * is that collection itself.
 */
package unnamed;

import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;

public final class CollectionElementFormatter implements Function1 {
    public final AbstractCollection collection;

    public CollectionElementFormatter(AbstractCollection abstractCollection) {
        this.collection = abstractCollection;
    }

    @Override
    public final Object invoke(Object obj) {
        AbstractCollection abstractCollection = this.collection;
        // Identity check: if the collection's own toString uses this formatter, String.valueOf on
        // the collection would call it again and recurse without end.
        if (obj == abstractCollection) {
            return "(this Collection)";
        }
        return String.valueOf(obj);
    }
}
