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

    public ViewCallbacks(int n, Object object) {
        this.mode = n;
        this.target = object;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // The background is reset each time insets are applied.
        view.setBackgroundColor(ContextCompat.getColor((Activity)this.target, R.color.cp_light_grey));
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
        Insets insets2 = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        // Sides and top follow the system bars. The bottom uses the keyboard inset while it is
        // above zero. For example, keyboard 800 and nav bar 48 give 800 of padding, and with the
        // keyboard hidden, 48.
        view.setPadding(insets2.left, insets2.top, insets2.right, insets.bottom > 0 ? insets.bottom : insets2.bottom);
        // The insets are returned unchanged, so child views still receive them.
        return windowInsetsCompat;
    }
}
