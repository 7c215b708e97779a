package com.velrino.VPN;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * The class extends {@link AppWidgetProvider} class in order to handle application widget
 */
public class VpnWidgetProvider extends AppWidgetProvider {

    /**
     * Subclasses override this to use another layout, and onUpdate builds every view through it.
     */
    public RemoteViews createRemoteViews(final Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget);
    }

    /**
     * OnReceive is called whenever broadcast is sent from other components
     * and intercepted by the AppWidget.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("NEMO_WIDGET", "onReceive widget: VpnWidgetProvider");

        // A null intent or any other action goes to the base class, so the standard widget update
        // broadcasts still reach onUpdate.
        if (intent == null || !"ActionReceiverWidget".equals(intent.getAction())) {
            super.onReceive(context, intent);

        } else {
            // if gets Intent with "ActionReceiverWidget" action
            // start Service with "toggle" Intent action
            Log.d("NEMO_WIDGET", "onReceive got click");

            final Intent serviceIntent = new Intent(context,Service.class);
            serviceIntent.setAction("ActionReceiverWidget");
            serviceIntent.putExtra("VPNAction", "toggle");

            try {
                // startService throws IllegalStateException when the app may not start background
                // services. In that case it retries as a foreground service, and logs instead of
                // crashing if that also fails.
                context.startService(serviceIntent);
            } catch (final IllegalStateException e) {
                try {
                    context.startForegroundService(serviceIntent);
                } catch (final Throwable ex) {
                    Log.w("NEMO_WIDGET", "" + ex);
                }
            }
        }
    }


    /**
     * After updating a widget it's view is initialized and an event listener is assigned
     * for it's "first button".
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("NEMO_WIDGET", "onUpdate widget: VpnWidgetProvider ids: " + appWidgetIds.length);

        final Intent startIntent = new Intent(context, com.velrino.VPN.Service.class);

        try {
            context.startService(startIntent);
        } catch (final IllegalStateException e) {
            try {
                context.startForegroundService(startIntent);
            } catch (final Throwable ex) {
                Log.w("NEMO_WIDGET", "" + ex);
            }
        }

        // getClass() gives the concrete provider, so each widget size updates only its own
        // instances.
        final ComponentName thisWidget = new ComponentName(context, getClass());

        final RemoteViews remoteViews = createRemoteViews(context);

        // listen and catch this action in onReceive
        final Intent intent = new Intent(context, getClass());
        // The intent targets this provider class, so a click returns to onReceive with the action
        // it checks for.
        intent.setAction("ActionReceiverWidget");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Above API 30 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // only there.
        try {
            // assign event listener to the button
            final int flags = Build.VERSION.SDK_INT > 30
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest widget ids.
            remoteViews.setOnClickPendingIntent(R.id.widget_button_view,
                                PendingIntent.getBroadcast(context, 0, intent, flags) );

            // update widgets view
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        } catch (final IllegalArgumentException e) {
        }
    }
}
