package unnamed;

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
    public final void onClick(View _view) {
        // Mode 0 reports RESULT_OK (-1) and any other mode RESULT_CANCELED (0); the result is set
        // before finish() so the caller receives it.
        switch (mode) {
            case 0: {
                ConsentActivity consentActivity = activity;
                consentActivity.setResult(-1);
                consentActivity.finish();
                break;
            }
            default: {
                ConsentActivity consentActivity = activity;
                consentActivity.setResult(0);
                consentActivity.finish();
                break;
            }
        }
    }
}
