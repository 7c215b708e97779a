/*
 * IOFunction pairing an IOFunction with a java.util.function.Function. Kind 0 passes function,
 * mapper and input to IOFunction.g, and any other kind to IOFunction.a.
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.io.function.IOFunction;

public final class IoFunctionAdapter implements IOFunction<Object, Object> {
    public final int kind;
    public final IOFunction function;
    public final Function mapper;

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            case 0: {
                return IOFunction.g(this.function, this.mapper, object);
            }
        }
        return IOFunction.a(this.function, this.mapper, object);
    }

    public IoFunctionAdapter(IOFunction iOFunction, Function function, int kind) {
        this.kind = kind;
        this.function = iOFunction;
        this.mapper = function;
    }
}
