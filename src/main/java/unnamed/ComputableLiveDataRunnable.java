/*
 * Runnable that hands its ComputableLiveData to one of two static methods: kind 0 selects the
 * first, and any other kind the second.
 */
package unnamed;

import androidx.lifecycle.ComputableLiveData;

public final class ComputableLiveDataRunnable implements Runnable {
    public final int kind;
    public final ComputableLiveData data;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ComputableLiveData.a(this.data);
                return;
            }
        }
        ComputableLiveData.b(this.data);
    }

    public ComputableLiveDataRunnable(ComputableLiveData computableLiveData, int kind) {
        this.kind = kind;
        this.data = computableLiveData;
    }
}
