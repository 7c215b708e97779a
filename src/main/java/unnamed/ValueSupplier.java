/*
 * Kotlin zero-argument function. For kind 0 it computes a value from a ComponentActivity through a
 * static method; for any other kind it returns the stored target unchanged.
 */
package unnamed;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return ComponentActivity.i((ComponentActivity)this.target);
            }
        }
        return this.target;
    }

    public ValueSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
