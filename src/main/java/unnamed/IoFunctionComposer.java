/*
 * IOFunction built from two IOFunctions. Each apply passes first, second and the input to
 * IOFunction.e for kind 0, or to IOFunction.b for any other kind.
 */
package unnamed;

import org.apache.commons.io.function.IOFunction;

public final class IoFunctionComposer implements IOFunction<Object, Object> {
    public final int kind;
    public final IOFunction first;
    public final IOFunction second;

    public IoFunctionComposer(IOFunction first, IOFunction second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            case 0: {
                return IOFunction.e(this.first, this.second, object);
            }
        }
        return IOFunction.b(this.first, this.second, object);
    }
}
