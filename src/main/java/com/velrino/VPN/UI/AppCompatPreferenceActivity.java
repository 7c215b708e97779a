/*
 * Lets a PreferenceActivity use AppCompat by routing lifecycle callbacks, content-view setup,
 * title changes, menu inflation and options-menu invalidation to one AppCompatDelegate, which is
 * created on first use. Subclasses supply the preference content. Most overrides are final, so
 * subclasses cannot route around the delegate.
 */
package com.velrino.VPN.UI;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Null until getAppCompatDelegate first runs, so read it through that method rather than
     * directly.
     */
    public AppCompatDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory must be installed before super.onCreate inflates anything,
        // so AppCompat widgets replace the platform ones.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public final void setContentView(@LayoutRes int layoutResID) {
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    public final void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the title to the delegate so the AppCompat action bar shows it. The color
        // argument is not forwarded.
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public final void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    /**
     * Every forwarding method calls this, so whichever lifecycle step runs first creates the
     * delegate, with this activity as host and no callback.
     */
    public final AppCompatDelegate getAppCompatDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // Menus are inflated through the delegate so they get the AppCompat inflater.
        return getAppCompatDelegate().getMenuInflater();
    }

    @Override
    public final void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }
}
