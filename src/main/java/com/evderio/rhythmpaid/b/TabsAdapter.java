/*
 * Backs a ViewPager with fragments and tab titles that are added in pairs, so index i in both
 * lists refers to the same page.
 */
package com.evderio.rhythmpaid.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private int selectedPosition;

    public TabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);

    }

    /**
     * position must already exist from addFragment, because ArrayList.set does not grow the list;
     * notifyDataSetChanged makes the pager pick up the new title.
     */
    public void setTitleAt(int position, String s){
        titles.set(position, s);
        notifyDataSetChanged();
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public void onPageSelected(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
