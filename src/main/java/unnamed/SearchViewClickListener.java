/*
 * Click listener that forwards the clicked view, together with the stored SearchView, to one of
 * three static SearchView handlers. Kinds 0 and 1 each have their own handler, and any other kind
 * shares the third.
 */
package unnamed;

import android.view.View;

import com.google.android.material.search.SearchView;

public final class SearchViewClickListener implements View.OnClickListener {
    public final int kind;
    public final SearchView view;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                SearchView.j(this.view, view);
                return;
            }
            case 1: {
                SearchView.f(this.view, view);
                return;
            }
        }
        SearchView.a(this.view, view);
    }

    public SearchViewClickListener(SearchView searchView, int kind) {
        this.view = searchView;
        this.kind = kind;
    }
}
