/*
 * Hides the soft keyboard when the done key is pressed in an AuthFragment's text field. It gets
 * the InputMethodManager from the fragment's context and passes it the field's window token.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velrino.VPN.AuthFragment;

public final class HideKeyboardOnDoneListener implements TextView.OnEditorActionListener {
    /**
     * Supplies the window token given to hideSoftInputFromWindow.
     */
    public final EditText editText;
    public final AuthFragment fragment;

    public HideKeyboardOnDoneListener(AuthFragment fragment, EditText editText) {
        super();
        this.fragment = fragment;
        this.editText = editText;
    }
    /**
     * getContext() is used without a check, so the fragment must be attached when the done action
     * arrives.
     */
    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the done action is consumed; returning true stops further handling, and other ids
        // return false so default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            ((InputMethodManager) this.fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
            return true;
        }
        return false;
    }
}
