/*
 * Consumer that passes each string to one of two static IntentSanitizer methods: kind 0 selects
 * the first, and any other kind the second.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Consumer;

public final class IntentSanitizerConsumer implements Consumer<String> {
    public final int kind;

    @Override
    public final void accept(String string) {
        switch (this.kind) {
            case 0: {
                IntentSanitizer.a(string);
                return;
            }
        }
        IntentSanitizer.b(string);
    }

    public IntentSanitizerConsumer(int kind) {
        this.kind = kind;
    }
}
