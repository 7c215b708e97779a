/*
 * On each insets pass, sets a light grey background and pads the view. The keyboard inset replaces
 * the bottom bar inset while it is non-zero. The insets are returned as received, not consumed.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.velrino.VPN.R;

/**
 * Applies the system bar and keyboard insets as padding on the activity's root view. target is
 * the activity.
 */
public final class ViewCallbacks
implements OnApplyWindowInsetsListener {
    public final int mode;
    public final Object target;

    public ViewCallbacks(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // The colour is resolved from the activity on every call, so target must be an Activity.
        view.setBackgroundColor(ContextCompat.getColor((Activity)this.target, R.color.cp_light_grey));
        Insets imeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
        Insets barInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        // Worked example: with the keyboard open (ime bottom 800, bar bottom 48) the bottom
        // padding is 800; with it closed (ime bottom 0) it is 48.
        view.setPadding(barInsets.left, barInsets.top, barInsets.right, imeInsets.bottom > 0 ? imeInsets.bottom : barInsets.bottom);
        return windowInsetsCompat;
    }
}
