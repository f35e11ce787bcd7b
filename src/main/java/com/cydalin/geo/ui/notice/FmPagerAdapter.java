/*
 * ViewPager2 adapter that serves pages from a caller-supplied list of Fragment objects, indexed by
 * position.
 */
package com.cydalin.geo.ui.notice;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class FmPagerAdapter extends FragmentStateAdapter {
    private List fragments;
    public FmPagerAdapter(List fragmentList, Fragment fragmentActivity) {
        super(fragmentActivity);
        this.fragments = fragmentList;
    }
    @Override
    public Fragment createFragment(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields zero pages, so the pager asks for no fragments.
        return fragments!=null && !fragments.isEmpty()? fragments.size():0;
    }

}
