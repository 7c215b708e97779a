/*
 * Shows the consent screen, widens three text views when the device is in landscape, and attaches
 * a ConsentResultClickListener to the consent button with code 0 and to the decline button with
 * code 1.
 */
package com.velrino.VPN.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velrino.VPN.ActivityUtils;
import com.velrino.VPN.R;

import unnamed.ConsentResultClickListener;

public class ConsentActivity extends AppCompatActivity {

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.consent_activity);

    ActivityUtils.applyWindowInsets(this);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // In landscape the text columns are made one and a half times wider
      final int[] widen = { R.id.textView2, R.id.textView3, R.id.textView5 };
      for (final int id : widen) {
        final View v = findViewById(id);
        // Views that the inflated layout lacks are skipped instead of being dereferenced.
        if (v != null) {
          final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
          // Integer arithmetic truncates, so a width of 201 becomes 603 / 2 = 301.
          layoutParams.width = layoutParams.width * 3 / 2;
          // Setting the params back makes the view request a new layout with the changed width.
          v.setLayoutParams(layoutParams);
        }
      }
    }

    findViewById(R.id.consent_btn).setOnClickListener(new ConsentResultClickListener(this, 0));
    findViewById(R.id.decline_btn).setOnClickListener(new ConsentResultClickListener(this, 1));
  }
}
