/*
 * Runs one ContentLoadingProgressBar static helper on the stored bar, chosen by mode. Mode 0 calls
 * d, 1 calls c, 2 calls a, and any other value calls b.
 */
package unnamed;

import androidx.core.widget.ContentLoadingProgressBar;

public final class ProgressBarRunnable implements Runnable {
    public final int mode;
    public final ContentLoadingProgressBar progressBar;

    public ProgressBarRunnable(ContentLoadingProgressBar bar, int mode) {
        super();
        this.mode = mode;
        this.progressBar = bar;
    }

    @Override
    public final void run() {
        // The default label is written first but matches only values other than 0, 1 and 2,
        // because case order does not affect which branch is taken.
        switch (this.mode) {
            default: {
                ContentLoadingProgressBar.b(this.progressBar);
                break;
            }
            case 1: {
                ContentLoadingProgressBar.c(this.progressBar);
                break;
            }
            case 2: {
                ContentLoadingProgressBar.a(this.progressBar);
                break;
            }
            case 0: {
                ContentLoadingProgressBar.d(this.progressBar);
                break;
            }
        }
    }
}
