/*
 * Dialog button listener with two behaviours keyed by the type code: code 0 opens SendLogActivity
 * from a BaseActivity host, and any other code finishes the SendLogActivity host.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.SendLogActivity;

public final class LogDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final AppCompatActivity activity;

    public LogDialogClickListener(AppCompatActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The activity field is cast per case, so the host must be a BaseActivity for code 0 and a
        // SendLogActivity otherwise; the clicked button index is ignored.
        switch (this.type) {
            case 0:
                BaseActivity baseActivity = (BaseActivity) this.activity;
                Intent intent = new Intent(baseActivity, SendLogActivity.class);
                // The log screen starts in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                baseActivity.startActivity(intent);
                return;
            default:
                SendLogActivity sendLogActivity = (SendLogActivity) this.activity;
                sendLogActivity.finish();
                return;
        }
    }
}
