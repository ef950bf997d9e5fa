/*
 * Shows a fixed list of six apps in a vertical RecyclerView and opens an app or store page when a
 * row is tapped. onCreate fills apps, and onCreateView hands that same list to AppAdapter, whose
 * click callback indexes into it again by position. Store value 1 launches the installed package
 * or opens its Play Store page, and any other value opens a web store page built from the id.
 */
package com.evderio.rhythmpaid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.rhythmpaid.a.AppAdapter;
import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OtherAppsFragment extends Fragment{

    /**
     * Filled in onCreate, which runs before onCreateView, so the adapter rows and the click
     * handler share one list in one order.
     */
    List<AppInfo> apps = new ArrayList<>();

    public static OtherAppsFragment newInstance() {

        return new OtherAppsFragment();
    }

    public OtherAppsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three entries use store 1 with a package name as id, so the id reaches
        // isAppInstalled, launchApp or openPlayStore.
        apps.add(new AppInfo("Raag Sadhana", "com.example.raagsadhana", 1, R.drawable.ic_raagsadhana_android));
        apps.add(new AppInfo("Minitar", "com.example.minitar", 1, R.drawable.ic_minitar_android));
        apps.add(new AppInfo("UVox Recorder", "com.example.uvox", 1, R.drawable.ic_uvox_android));

        // These use store 2 with a numeric id, which only goes into openAppStore's URL and never
        // to the package manager.
        apps.add(new AppInfo("Rhythm with Tabla & Tanpura", "000000001", 2, R.drawable.ic_rhythm_ios));
        apps.add(new AppInfo("Minitar", "000000002", 2, R.drawable.ic_minitar_ios));
        apps.add(new AppInfo("Raag Sadhana", "000000003", 2, R.drawable.ic_raagsadhana_ios));

    }

    private void openPlayStore(String appId){
        try {
            // The market scheme needs an app that handles it; when none exists, startActivity
            // throws ActivityNotFoundException and a toast is shown instead.
            Uri uri = Uri.parse("market://details?id=" + appId);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Prefs.showToast(getContext(), "Error: Unable to find Play Store app.");
        }
    }
    private void openAppStore(String appId){
        try {
            String urlFormat = "https://itunes.apple.com/in/app/apple-store/id%s?mt=8";
            // The id fills %s verbatim, so id 000000002 gives a URL ending in id000000002?mt=8.
            String urlString = String.format(Locale.getDefault(), urlFormat, appId);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
            Prefs.showToast(getContext(), "Error: No web browser found.");
        }
    }

    private void launchApp(String appId){
        // getLaunchIntentForPackage returns null for a package that is absent or has no launcher
        // activity, and then the tap does nothing.
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(appId);
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_other_apps, container, false);

        RecyclerView appsList = (RecyclerView) view.findViewById(R.id.other_apps_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        appsList.setLayoutManager(mLayoutManager);
        appsList.setItemAnimator(new DefaultItemAnimator());
        appsList.addItemDecoration(new DividerItemDecoration(getContext(), mLayoutManager.getOrientation()));

        AppAdapter appsAdapter = new AppAdapter(getContext(), apps);

        appsAdapter.setListener(new AppAdapter.AppClickListener() {
            @Override
            public void onAppSelected(int position) {

                AppInfo app = apps.get(position);
                // Store 1 opens the installed app if there is one, and otherwise its Play Store
                // page; every other store value goes to the web page.
                if(app.getStore() == 1){
                    //android app
                    if(Prefs.isAppInstalled(getContext(), app.getAppId()))
                        launchApp(app.getAppId());
                    else
                        openPlayStore(app.getAppId());
                }else{
                    //ios app
                    openAppStore(app.getAppId());
                }
            }
        });

        appsList.setAdapter(appsAdapter);

        return view;
    }

}
