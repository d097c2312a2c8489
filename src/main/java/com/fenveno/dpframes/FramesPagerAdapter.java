/*
 * Supplies a fixed list of fragments and their tab titles to a pager; addFragment must be called
 * for every page before the pager first reads the count.
 */
package com.fenveno.dpframes;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FramesPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FramesPagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends to both lists together, so index i always holds a fragment and its matching title.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
