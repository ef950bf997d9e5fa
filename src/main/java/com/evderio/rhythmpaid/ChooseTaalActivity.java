/*
 * Shows the taal collection in two tabs, all taals and favourites, built from the bundled JSON
 * asset and the favourite names kept in Prefs. onCreate must load the taals before setting up the
 * pager, because the tab titles use the list sizes. The two public lists share the same Taal
 * objects, so a favourite flag set through one shows in the other. Each onResume re-sorts both
 * lists by matra or by name, depending on Prefs. RhythmService is started in onCreate and stopped
 * in onDestroy, so the service lives as long as this activity does.
 */
package com.evderio.rhythmpaid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.evderio.rhythmpaid.b.BaseActivity;
import com.evderio.rhythmpaid.b.TabsAdapter;
import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.Taal;
import com.evderio.rhythmpaid.service.RhythmService;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseTaalActivity extends BaseActivity {

    /**
     * Pager positions of the two tabs; they only hold while setupViewPager adds the All fragment
     * first and the Favourites fragment second.
     */
    public static int allTabIndex = 0;
    public static int favouritesTabIndex = 1;
    TabLayout tabLayout;
    ViewPager viewPager;
    TabsAdapter pagerAdapter;
    public ArrayList<Taal> taalList;
    public ArrayList<Taal> favouriteList;

    /**
     * Needs taalList and favouriteList already filled by loadTaals. For example, 40 taals with 2
     * favourites give the titles "All (40)" and "Favourites (2)"; with no favourites the second
     * title stays plain "Favourites".
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(TaalsFragment.newInstance(allTabIndex), "All (" + taalList.size() + ")");
        String title = "Favourites";
        if(favouriteList.size() > 0)
            title += " (" + favouriteList.size() + ")";
        pagerAdapter.addFragment(TaalsFragment.newInstance(favouritesTabIndex), title);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Each time the user switches page, the newly shown fragment refreshes its list, so
            // favourite changes made on one tab appear on the other.
            @Override
            public void onPageSelected(int index) {
                ((TaalsFragment) pagerAdapter.getItem(index)).refreshList();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Sizes the buffer from available() and reads the asset with a single read call, decoding the
     * bytes as UTF-8. Returns null if the asset cannot be opened or read.
     */
    private String readAsset(String file){
        String json = null;
        try {
            InputStream is = getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Parses each entry of the "taals" array into a Taal through Gson. Entries whose name is in
     * the saved favourites set are flagged and added to both lists as the same object. On a
     * JSONException, whatever was parsed before the error is kept.
     */
    private void loadTaals(){

        taalList = new ArrayList<>();
        favouriteList = new ArrayList<>();

        Set<String> tempFavStrings = Prefs.getFavTaals(context);
        Prefs.logError("loaded FavList: " + tempFavStrings.toString());

        try {
            JSONObject rootObj = new JSONObject(readAsset("rhythm.json"));
            JSONArray taalArray = rootObj.optJSONArray("taals");
            Gson gson = new GsonBuilder().serializeNulls().create();

            for(int i=0; i< taalArray.length(); i++){
                JSONObject eachTaal = taalArray.optJSONObject(i);
                Taal thisTaal = gson.fromJson(eachTaal.toString(), new TypeToken<Taal>(){}.getType());
                if(tempFavStrings.contains(thisTaal.getName())){
                    thisTaal.setIsFav(true);
                    favouriteList.add(thisTaal);
                }

                taalList.add(thisTaal);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Prefs.logError("No. of taalList = " + taalList.size());
    }

    /**
     * Registers the rating-prompt conditions (3 install days and 5 launches, with a later button
     * but no never button), then shows the dialog only if those conditions are already met.
     */
    private void initRateDialog(){
        AppRate.with(context)
                .setInstallDays(3)
                .setLaunchTimes(5)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setShowNeverButton(false)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int i) {
                        Prefs.logError(Integer.toString(i));
                    }
                })
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Counts only the two listed installer packages as a store install. A null installer, which is
     * what a sideloaded app reports, returns false. Either way the result is recorded through
     * logSelectContent.
     */
    boolean isInstalledFromStore(Context context){
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if(installer != null && validInstallers.contains(installer)){
            logSelectContent("installed-from", "google");
            return true;
        }else{
            logSelectContent("installed-from", "others");
            return false;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_choose_taal;
    }

    @Override
    protected String getToolbarTitle() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Rebuilds favouriteList from the current Prefs set and clears the flag on taals that are no
     * longer favourites. Because it walks taalList, the favourites take taalList's current sort
     * order. It needs pagerAdapter, so it must only run after onCreate.
     */
    public void refreshFavourites(){
        Set<String> tempFavStrings = Prefs.getFavTaals(context);
        favouriteList.clear();
        for(Taal taal : taalList){
            if(tempFavStrings.contains(taal.getName())){
                taal.setIsFav(true);
                favouriteList.add(taal);
            }else{
                taal.setIsFav(false);
            }
        }
        if(favouriteList.size() > 0)
            pagerAdapter.setTitleAt(favouritesTabIndex, "Favourites" + " (" + favouriteList.size() + ")");
        else
            pagerAdapter.setTitleAt(favouritesTabIndex, "Favourites");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        // The rating prompt is set up only for store installs.
        if(isInstalledFromStore(context)){
            initRateDialog();
        }

        loadTaals();

        viewPager = (ViewPager)findViewById(R.id.choose_taal_viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.choose_taal_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Started here and stopped in onDestroy, so the service runs only while this activity
        // exists.
        Intent i = new Intent(this, RhythmService.class);
        startService(i);

    }

    @Override
    protected void onDestroy() {
        Prefs.logError("ChooseTaal Activity OnDestroy Called");


        Intent i = new Intent(context, RhythmService.class);
        stopService(i);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Menu.FIRST is the id given to the Settings item in onPrepareOptionsMenu.
        if(item.getItemId() == Menu.FIRST){
            Prefs.logError("Show settings");
            Intent i = new Intent(context, SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // This method runs each time the menu is prepared; without clear(), a further Settings
        // item would be added on every call.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Settings");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        Drawable settingsDrawable = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_settings)
                .color(Color.WHITE)
                .actionBar();
        item.setIcon(settingsDrawable);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sorts on every resume, so a change to the sort preference takes effect when the user
     * returns. Afterwards only the fragment at index 0 (All) is refreshed here; the favourites
     * fragment refreshes when its page is selected.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Adapt the Default Sort Order
        boolean isSort = Prefs.isSort(context);
        if(isSort){
            Collections.sort(taalList, new Comparator<Taal>() {
                @Override
                public int compare(Taal lhs, Taal rhs) {
                    // Ascending by matra: lhs 12 and rhs 16 give -4, so 12 comes first.
                    return lhs.getMatra() - rhs.getMatra();
                }
            });
            Collections.sort(favouriteList, new Comparator<Taal>() {
                @Override
                public int compare(Taal lhs, Taal rhs) {
                    return lhs.getMatra() - rhs.getMatra();
                }
            });
        }else{
            Collections.sort(taalList, new Comparator<Taal>() {
                @Override
                public int compare(Taal lhs, Taal rhs) {
                    // Uses String.compareTo, which is case-sensitive, so names starting with an
                    // uppercase letter sort before lowercase ones.
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            Collections.sort(favouriteList, new Comparator<Taal>() {
                @Override
                public int compare(Taal lhs, Taal rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }
        ((TaalsFragment) pagerAdapter.getItem(0)).refreshList();

    }


}
