package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.SendLogActivity;

/**
 * Dialog button listener. activity must be a BaseActivity for type 0 and a SendLogActivity for
 * every other value. The clicked button index is ignored.
 */
public final class LogDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final AppCompatActivity activity;

    public LogDialogClickListener(AppCompatActivity appCompatActivity, int i) {
        this.type = i;
        this.activity = appCompatActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                BaseActivity baseActivity = (BaseActivity) this.activity;
                String[] strArr = BaseActivity.SITE_FIELD_KEYS;
                Intent intent = new Intent(baseActivity, SendLogActivity.class);
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, so the log screen starts in its own
                // task.
                intent.addFlags(268435456);
                baseActivity.startActivity(intent);
                return;
            default:
                SendLogActivity sendLogActivity = (SendLogActivity) this.activity;
                int i2 = SendLogActivity.INITIAL_STATE;
                // Closes the log screen whichever button was pressed.
                sendLogActivity.finish();
                return;
        }
    }
}
