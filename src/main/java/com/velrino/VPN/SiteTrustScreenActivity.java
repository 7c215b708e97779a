/*
 * Activity that shows the site_trust_screen_activity layout and applies window insets to it
 * through ActivityUtils.
 */
package com.velrino.VPN;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SiteTrustScreenActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.site_trust_screen_activity);

        ActivityUtils.applyWindowInsets(this);
    }
}
