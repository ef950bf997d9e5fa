/*
 * Shows a tabbed settings screen: a ViewPager holds a settings fragment and a more-apps fragment
 * through TabsAdapter, and a TabLayout is linked to that pager. Each page selection is forwarded
 * to the adapter.
 */
package com.evderio.rhythmpaid;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.evderio.rhythmpaid.b.BaseActivity;
import com.evderio.rhythmpaid.b.TabsAdapter;

public class SettingsActivity extends BaseActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    TabsAdapter adapter;

    /**
     * Fills the adapter in tab order, with index 0 for settings and index 1 for more apps, before
     * attaching it to the pager.
     */
    private void setupPager(ViewPager pager) {
        adapter = new TabsAdapter(getSupportFragmentManager());
        adapter.addFragment(SettingsFragment.newInstance(), "Settings");
        adapter.addFragment(OtherAppsFragment.newInstance(), "More Apps");
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Forwards every selected page index to the adapter.
                adapter.onPageSelected(i);
                switch (i) {
                    case 0:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.activity_settings;
    }

    @Override
    protected String getToolbarTitle() {
        return "Settings";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.activity_settings_viewpager);
        // The pager gets its adapter first, so setupWithViewPager can build tabs from the pages
        // already present.
        setupPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.activity_settings_tabs);
        tabLayout.setupWithViewPager(viewPager);

    }
}
