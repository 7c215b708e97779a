/*
 * Acts either as an IOConsumer or as an IOSupplier, passing two stored functional objects to a
 * static combinator chosen by kind. accept serves kinds 0, 1 and the rest, and get serves kind 3
 * and the rest. The field names do not always match the types cast from them.
 */
package unnamed;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

public final class IoCompositeAction implements IOConsumer<Object>, IOSupplier<Object> {
    public final int kind;
    public final Object consumer;
    public final Object function;

    public IoCompositeAction(int kind, Object consumer, Object function) {
        this.kind = kind;
        this.consumer = consumer;
        this.function = function;
    }

    @Override
    public void accept(Object object) throws IOException {
        switch (this.kind) {
            case 0: {
                IOConsumer.a((IOConsumer)this.consumer, (IOConsumer)this.function, object);
                return;
            }
            case 1: {
                IOFunction.c((IOFunction)this.function, (IOConsumer)this.consumer, object);
                return;
            }
        }
        // For kinds other than 0 and 1, the consumer field holds an IOFunction and the function
        // field a java.util.function.Consumer.
        IOFunction.d((IOFunction)this.consumer, (Consumer)this.function, object);
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 3: {
                return IOFunction.f((IOFunction)this.consumer, (IOSupplier)this.function);
            }
        }
        return IOFunction.i((IOFunction)this.consumer, (Supplier)this.function);
    }

    /**
     * Shortcut for kind 1, taking the function before the consumer.
     */
    public IoCompositeAction(IOFunction function, IOConsumer consumer) {
        this.kind = 1;
        this.function = function;
        this.consumer = consumer;
    }
}
