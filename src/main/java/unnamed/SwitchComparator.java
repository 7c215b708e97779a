/*
 * Comparator whose mode selects what it compares. Mode 0 orders ByteOrderMark values with
 * BOMInputStream.b, and any other value compares the arguments as Double values.
 */
package unnamed;

import java.util.Comparator;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public final class SwitchComparator implements Comparator {
    public final int mode;

    public SwitchComparator(int mode) {
        super();
        this.mode = mode;
    }
    @Override
    public final int compare(Object propertyName, Object property) {
        switch (this.mode) {
            default: {
                // Arguments that are not Double throw ClassCastException, and a null first
                // argument throws NullPointerException.
                Double first = (Double) propertyName;
                Double second = (Double) property;
                return first.compareTo(second);
            }
            case 0: {
                return BOMInputStream.b((ByteOrderMark) propertyName, (ByteOrderMark) property);
            }
        }
    }
}
