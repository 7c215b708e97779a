/*
 * Shows the connected pages in a ViewPager whose adapter has a single page, a
 * ConnectedPageFragment kept by this fragment's child fragment manager, so the page is created,
 * restored and destroyed along with this fragment.
 */
package com.velrino.VPN;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Holds the pages shown while connected; page 0 is the ConnectedPageFragment.
 */
public class ConnectedTabPagerFragment extends Fragment {
    public ViewPager viewPager;
    public PagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connected_tab_pager, container, false);
        viewPager = view.findViewById(R.id.connected_view_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches onResume,
        // which is where ConnectedPageFragment reads the Service state and session times.
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when its manager holds no fragment for the
                // position, so a restored page is reused.
                return new ConnectedPageFragment();
            }

            @Override
            public int getCount() {
                // One page, so position is always 0.
                return 1;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        return view;
    }
}
