/*
 * Defers one of two Toolbar calls until run is invoked: code 0 collapses the action view, and
 * every other code invalidates the menu.
 */
package unnamed;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarActionRunner implements Runnable {
    public final int type;
    public final Toolbar toolbar;

    public ToolbarActionRunner(Toolbar toolbar, int i) {
        this.type = i;
        this.toolbar = toolbar;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.toolbar.collapseActionView();
                return;
            default:
                this.toolbar.invalidateMenu();
                return;
        }
    }
}
