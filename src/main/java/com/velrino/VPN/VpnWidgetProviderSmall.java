/*
 * Works the same as VpnWidgetProvider, except that its views come from the widget_small layout.
 */
package com.velrino.VPN;

import android.content.Context;
import android.widget.RemoteViews;

public class VpnWidgetProviderSmall extends VpnWidgetProvider {
    @Override
    public final RemoteViews createRemoteViews(final Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_small);
    }
}
