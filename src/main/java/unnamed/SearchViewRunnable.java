/*
 * Runnable acting on a stored SearchView by kind. Kinds 0 and 1 call static SearchView methods,
 * kind 2 shows the view, and any other kind requests focus and shows the keyboard if needed.
 */
package unnamed;

import com.google.android.material.search.SearchView;

public final class SearchViewRunnable implements Runnable {
    public final int kind;
    public final SearchView view;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SearchView.d(this.view);
                return;
            }
            case 1: {
                SearchView.e(this.view);
                return;
            }
            case 2: {
                this.view.show();
                return;
            }
        }
        this.view.requestFocusAndShowKeyboardIfNeeded();
    }

    public SearchViewRunnable(SearchView searchView, int kind) {
        this.view = searchView;
        this.kind = kind;
    }
}
