package unnamed;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velrino.VPN.AuthFragment;

public final class HideKeyboardOnDoneListener implements TextView.OnEditorActionListener {
    public final EditText editText;
    public final AuthFragment fragment;

    public HideKeyboardOnDoneListener(AuthFragment fragment, EditText editText) {
        super();
        this.fragment = fragment;
        this.editText = editText;
    }
    @Override
    public final boolean onEditorAction(TextView _view, int _actionId, KeyEvent _event) {
        Handler handler = AuthFragment.mainHandler;
        // Only the done action (6) is consumed; returning true stops further handling, and other
        // ids return false so default handling runs.
        if (_actionId == 6) {
            // Needs an attached fragment, because getContext() is used without a null check.
            Object service = this.fragment.getContext().getSystemService("input_method");
            ((InputMethodManager) service).hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
            return true;
        }
        return false;
    }
}
