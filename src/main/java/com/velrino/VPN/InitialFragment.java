/*
 * Shows the initial screen, whose create-site button calls openSiteList on the host activity.
 * onAttach casts the activity to OnNewSiteListener and throws a ClassCastException naming the
 * activity when it does not implement it.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.velrino.VPN.Logging.L;

public class InitialFragment extends Fragment
{
    public OnNewSiteListener listener;

    @Override
    public final void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (OnNewSiteListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity + " must implement OnNewSiteListener");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        L.debugWithException("onCreateView", null);
        View view = inflater.inflate(R.layout.initial_screen, container, false);

        Button createSiteButton = view.findViewById(R.id.create_site_button);

        createSiteButton.setOnClickListener(clickedView -> listener.openSiteList());
        return view;
    }

    @Override
    public final void onPause()
    {
        // The listener is dropped while paused and taken again from the activity in onResume.
        listener = null;
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        listener = (OnNewSiteListener) getActivity();
    }

    /**
     * Implemented by the host activity to open the site list.
     */
    public interface OnNewSiteListener
    {
        void openSiteList();
    }
}
