/*
 * Serves as a click listener for a MaterialDatePicker, forwarding the clicked view to one of three
 * picker entry points chosen by the type code.
 */
package unnamed;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

public final class DatePickerClickRouter implements View.OnClickListener {
    public final int type;
    public final MaterialDatePicker picker;

    public DatePickerClickRouter(MaterialDatePicker picker, int i) {
        this.type = i;
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        // Type 1 goes to the positive-button handler, and every value other than 0 or 1 goes to
        // the negative-button handler.
        switch (this.type) {
            case 0:
                MaterialDatePicker.b(this.picker, view);
                return;
            case 1:
                MaterialDatePicker materialDatePicker = this.picker;
                materialDatePicker.onPositiveButtonClick(view);
                return;
            default:
                MaterialDatePicker materialDatePicker2 = this.picker;
                materialDatePicker2.onNegativeButtonClick(view);
                return;
        }
    }
}
