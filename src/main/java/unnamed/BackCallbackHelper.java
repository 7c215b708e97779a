/*
 * Static bridges to platform calls: one casts an object to a back callback and registers it at
 * overlay priority with a back dispatcher, and the others turn the ICU hour-cycle constants into
 * ints.
 */
package unnamed;

import android.icu.text.DateFormat;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
    /**
     * The cast is checked only at run time, so an object that is not a back callback throws
     * ClassCastException here.
     */
    public static OnBackInvokedCallback toBackCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, androidx.appcompat.app.b callback) {
        // 1000000 is PRIORITY_OVERLAY
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    /**
     * Each getter returns the constant's position in the ICU enum declaration, so the int only
     * makes sense when compared with ordinals of that same enum.
     */
    public static int getHourCycle11() {
        return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
    }

    public static int getHourCycle12() {
        return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
    }

    public static int getHourCycle23() {
        return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
    }

    public static int getHourCycle24() {
        return DateFormat.HourCycle.HOUR_CYCLE_24.ordinal();
    }
}
