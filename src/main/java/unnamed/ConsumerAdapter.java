/*
 * Adapts three different callbacks to java.util.function.Consumer, choosing one by the kind fixed
 * at construction and casting both the stored target and the accepted value to the types that path
 * expects.
 */
package unnamed;

import android.location.Location;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

public final class ConsumerAdapter implements Consumer {
    public final int kind;
    public final Object target;

    public ConsumerAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                FileUtils.a((Exception) this.target, (IOException) obj);
                return;
            case 1:
                LineIterator.a((IOException) this.target, (IOException) obj);
                return;
            // Every kind other than 0 or 1 treats the target as an androidx Consumer and forwards
            // the value as a Location; a value of the wrong type throws ClassCastException.
            default:
                ((androidx.core.util.Consumer) this.target).accept((Location) obj);
                return;
        }
    }
}
