/*
 * Fold step for coroutine contexts, selected by kind. Kind 0 joins element descriptions into one
 * comma-separated string. Any other kind adds one element to an accumulated context, replacing an
 * element with the same key.
 */
package unnamed;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

public final class CoroutineContextFolder implements Function2 {
    public final int kind;

    @Override
    public final Object invoke(Object object, Object other) {
        switch (this.kind) {
            case 0: {
                String string = (String)object;
                CoroutineContext.Element element = (CoroutineContext.Element)other;
                // An empty accumulator marks the first element, so no leading separator is
                // written: folding A then B from "" gives "A" and then "A, B".
                if (string.length() == 0) {
                    return element.toString();
                }
                return string + ", " + element;
            }
        }
        CoroutineContext acc = (CoroutineContext)object;
        CoroutineContext.Element element = (CoroutineContext.Element)other;
        // Removing the element's key first means a new element replaces an old one with the same
        // key. If nothing else is left, the element alone is the result.
        CoroutineContext remaining = acc.minusKey(element.getKey());
        EmptyCoroutineContext empty = EmptyCoroutineContext.b;
        if (remaining == empty) {
            return element;
        }
        // keep the continuation interceptor as the last element of the combined context
        ContinuationInterceptor.Key interceptorKey = ContinuationInterceptor.Key.b;
        ContinuationInterceptor interceptor = (ContinuationInterceptor)remaining.get(interceptorKey);
        if (interceptor == null) {
            return new CombinedContext(remaining, element);
        }
        CoroutineContext withoutInterceptor = remaining.minusKey(interceptorKey);
        if (withoutInterceptor == empty) {
            return new CombinedContext(element, interceptor);
        }
        return new CombinedContext(new CombinedContext(withoutInterceptor, element), interceptor);
    }

    public CoroutineContextFolder(int kind) {
        this.kind = kind;
    }
}
