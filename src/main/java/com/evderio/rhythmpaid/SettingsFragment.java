/*
 * Binds three preference checkboxes to Prefs and wires three rows to external intents for mail,
 * rating and a social page. Each checkbox first shows its stored value and then gets a listener
 * that writes each later change straight back to Prefs. rateApp catches a missing Play Store app.
 * likeOnFacebook chooses a native or web link before starting it.
 */
package com.evderio.rhythmpaid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.evderio.rhythmpaid.c.Prefs;

public class SettingsFragment extends Fragment {


    public static SettingsFragment newInstance() {

        return new SettingsFragment();
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Goes through a chooser so the user picks the mail app, with the recipient and subject
     * prefilled through EXTRA_EMAIL and EXTRA_SUBJECT.
     */
    public void sendMail(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Rhythm Premium Android");
        startActivity(Intent.createChooser(emailIntent, "Send mail"));
    }
    public void rateApp(){
        try{
            // Uses this app's own package name, so the store opens on this app's listing.
            Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToMarket);
        }catch(ActivityNotFoundException e){
            Toast.makeText(getContext(), "Unable to find Play Store app", Toast.LENGTH_LONG).show();
        }
    }
    public void likeOnFacebook() {
        Intent intent = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which lands
            // in the catch and switches to the web URL. The catch takes any Exception, so other
            // failures also end on the web link.
            getContext().getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")); //Trys to make intent with FB's URI
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")); //catches and opens a url to the desired page
        }
        // Both branches assign intent, so the flag and startActivity apply to whichever link was
        // chosen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Each checkbox gets setChecked from Prefs before its listener is attached, so that first
     * setChecked writes nothing back. After that, every toggle is saved at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ((CheckBox)view.findViewById(R.id.settings_vibrate_checkbox)).setChecked(Prefs.isVibrate(getContext()));
        ((CheckBox)view.findViewById(R.id.settings_vibrate_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // b is the new checked state, and it is stored on every change with no separate
                // save step.
                Prefs.setVibrate(getContext(), b);
            }
        });

        ((CheckBox)view.findViewById(R.id.settings_sort_checkbox)).setChecked(Prefs.isSort(getContext()));
        ((CheckBox)view.findViewById(R.id.settings_sort_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                Prefs.setSort(getContext(), b);
            }
        });

        ((CheckBox)view.findViewById(R.id.settings_awake_checkbox)).setChecked(Prefs.isAwake(getContext()));
        ((CheckBox)view.findViewById(R.id.settings_awake_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                Prefs.setAwake(getContext(), b);
            }
        });

        // These click listeners only forward to the public methods above.
        view.findViewById(R.id.settings_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMail();
            }
        });

        view.findViewById(R.id.settings_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
            }
        });

        view.findViewById(R.id.settings_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeOnFacebook();
            }
        });
        return view;
    }


}
