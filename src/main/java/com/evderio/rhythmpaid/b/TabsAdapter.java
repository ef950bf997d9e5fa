package com.evderio.rhythmpaid.b;

import android.support.v4.b.k;
import android.support.v4.b.p;
import android.support.v4.b.t;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter holding fragments and tab titles in two parallel lists that must stay the same
 * length.
 */
public class TabsAdapter extends t {

    private final List<k> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabsAdapter(p fm) {
        super(fm);
    }

    @Override
    public k a(int position) {
        return fragments.get(position);

    }

    /**
     * Position must already exist; set replaces a title and never appends. The refresh call
     * redraws the tab labels.
     */
    public void setTitleAt(int position, String s){
        titles.set(position, s);
        c();
    }

    /**
     * Fragment and title are added together to keep both lists aligned by index.
     */
    public void addFragment(k fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
