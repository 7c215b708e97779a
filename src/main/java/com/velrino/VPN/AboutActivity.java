/*
 * Shows the about screen: a toolbar with the logo, a version line built from the app version and
 * build date, and a bundled HTML page in a web view. The options menu also sets the debug level.
 * onCreateOptionsMenu checks the item that matches the application-wide debugLevel.
 * onOptionsItemSelected stores a new level in the application object, the shared preferences and
 * the L logger, then sends it to the bound service through the sync controller. Sending logs needs
 * a nonzero level; otherwise the NO_LOGS_DIALOG_ID dialog asks whether to open the log sender
 * anyway. appManager is set in onCreate, and the menu callbacks read it, so they rely on onCreate
 * having run first.
 */
package com.velrino.VPN;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Logging.LogFileWriter;

public class AboutActivity
    extends AppCompatActivity
{
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; any other id is left to the
     * default handling in the superclass.
     */
    public static final int NO_LOGS_DIALOG_ID = 0;

    /**
     * The application object cast to ApplicationManager. It holds the shared debugLevel, the
     * preferences and the sync controller that the menu handlers use.
     */
    public ApplicationManager appManager;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        // On API 35 and above this installs an insets listener on the content view; on older
        // versions it does nothing.
        ActivityUtils.applyWindowInsets(this);
        // Show toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The Up arrow reaches onOptionsItemSelected as android.R.id.home, which finishes the
            // activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // hide default title, and show only the logo
            actionBar.setDisplayShowTitleEnabled(false);
            toolbar.setLogo(R.drawable.banner_logo);
        }
        this.appManager = (ApplicationManager) this.getApplication();
        final TextView versionStr = (TextView) this.findViewById(R.id.about_version);
        // The version string resource is a format with two arguments, in order: the app version,
        // then the build date text.
        versionStr.setText(String.format(this.getString(R.string.version),
                SendLogActivity.getAppVersion(this), LogFileWriter.buildDateText()));
        final WebView copyrightView = (WebView) this.findViewById(R.id.about_copyright);

        copyrightView.loadUrl("file:///android_asset/about.html");
        copyrightView.setBackgroundColor(Color.TRANSPARENT);
        copyrightView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public final Dialog onCreateDialog(int id)
    {
        if (id == NO_LOGS_DIALOG_ID)
        {
            // Yes dismisses the dialog and opens the log-sending screen even though logging is
            // off; No only dismisses it.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.no_logs_error_title)
                    .setMessage(R.string.no_logs_error_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            // start send log activity
                            final Intent intent = new Intent(AboutActivity.this,
                                    SendLogActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AboutActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.logs_options, menu);
        // Stored levels 0, 1 and 2 map to none, basic and verbose; any other value leaves every
        // level item unchecked.
        switch (appManager.debugLevel)
        {
        case 2:
            menu.findItem(R.id.debugVerbose).setChecked(true);
            break;
        case 1:
            menu.findItem(R.id.debugBasic).setChecked(true);
            break;
        case 0:
            menu.findItem(R.id.debugNone).setChecked(true);
            break;
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // The level comes from the item's order, not its id, so debugNone, debugBasic and
        // debugVerbose must carry orders 0, 1 and 2 to match the switch in onCreateOptionsMenu;
        // choosing verbose stores 2.
        final int debug = item.getOrder();
        final int itemId = item.getItemId();
        if (android.R.id.home == itemId)
        {
            finish();
        }
        else if (R.id.debugNone == itemId || R.id.debugBasic == itemId
                 || R.id.debugVerbose == itemId)
        {
            // The level is written to the application field, to the "debug" preference, and to the
            // logger's level and enabled flag, so the menu, the next launch and logging agree;
            // level 0 turns logging off.
            appManager.debugLevel = debug;
            final SharedPreferences sp = appManager.prefs;
            sp.edit().putInt("debug", debug).apply();
            L.level = debug;
            L.setEnabled(debug > 0);
            final SyncController controller = this.appManager.getSyncController();
            // The service gets the new level only while it is bound; if not, the level is still
            // saved locally and an error is logged.
            if (SyncController.isServiceBound())
            {
                final Bundle params = new Bundle();
                params.putInt("debug", debug);
                controller.startCccRequest(null, 0, 4, false, null, params);
            }
            else
            {
                L.error("service not yet ready for debug setting", null);
            }
        }
        else if (R.id.options_send_logs == itemId)
        {
            // Level 0 means nothing was logged, so the dialog asks before opening the sender.
            if (appManager.debugLevel == 0)
            {
                this.showDialog(NO_LOGS_DIALOG_ID);
            }
            else
            {
                // start send log activity
                final Intent intent = new Intent(this, SendLogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
            // Returning here skips the setChecked below, so the send-logs item is never marked
            // checked.
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        // The chosen level is the checked one.
        item.setChecked(true);
        return true;
    }
}
