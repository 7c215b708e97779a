/*
 * Touch listener that forwards each event either to a DragStartHelper for code 0 or to a static
 * SearchView handler for any other code, returning that handler's result as the consumed flag.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.DragStartHelper;

import com.google.android.material.search.SearchView;

public final class TouchListenerRouter implements View.OnTouchListener {
    public final int type;
    public final Object target;

    public TouchListenerRouter(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.type) {
            case 0:
                return ((DragStartHelper) this.target).onTouch(view, motionEvent);
            default:
                return SearchView.c((SearchView) this.target, view, motionEvent);
        }
    }
}
