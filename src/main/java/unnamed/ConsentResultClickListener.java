package unnamed;

import android.app.Activity;
import android.view.View;

import com.velrino.VPN.activities.ConsentActivity;

public final class ConsentResultClickListener implements View.OnClickListener {
    public final int mode;
    public final ConsentActivity activity;

    public ConsentResultClickListener(ConsentActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        // Mode 0 reports RESULT_OK and any other mode RESULT_CANCELED; the result is set before
        // finish() so the caller receives it.
        switch (mode) {
            case 0: {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            }
            default: {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                break;
            }
        }
    }
}
