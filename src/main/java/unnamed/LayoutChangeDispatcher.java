/*
 * One layout-change listener class that serves two kinds of target: kind 0 forwards to a carousel
 * layout manager hook and any other kind to a navigation bar item hook, each receiving the target,
 * the view and all eight coordinates.
 */
package unnamed;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.navigation.NavigationBarItemView;

public final class LayoutChangeDispatcher implements View.OnLayoutChangeListener {
    public final Object target;
    public final int kind;

    public LayoutChangeDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.kind) {
            case 0:
                CarouselLayoutManager.b((CarouselLayoutManager) this.target, view, i, i2, i3, i4, i5, i6, i7, i8);
                return;
            default:
                NavigationBarItemView.a((NavigationBarItemView) this.target, view, i, i2, i3, i4, i5, i6, i7, i8);
                return;
        }
    }
}
