/*
 * Common setup for activities. It wraps the context for Iconics fonts, keeps the screen on if that
 * setting is enabled, inflates the subclass layout, installs its toolbar as the action bar with an
 * up arrow, and gets a Firebase Analytics instance for select-content events. Subclasses supply
 * only the layout id and the title, and both are read during this onCreate.
 */
package com.evderio.rhythmpaid.b;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.evderio.rhythmpaid.R;
import com.evderio.rhythmpaid.c.Prefs;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract String getToolbarTitle();
    protected abstract int getLayoutResId();

    public Context context;
    Toolbar toolbar;
    private FirebaseAnalytics analytics;

    /**
     * Works only after onCreate has run, because analytics is assigned there.
     */
    public void logSelectContent(String contentType, String itemId) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    @Override
    protected void attachBaseContext(Context newBase) {             //wrap the context for iconics fonts
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onSupportNavigateUp() {               //toolbar up navigation acts like the back button
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        // isAwake defaults to true, so the screen stays on unless the setting has been turned off.
        if(Prefs.isAwake(context)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(getLayoutResId());

        // Every subclass layout must contain a Toolbar with id toolbar, and setContentView has to
        // come first for this lookup to find it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getToolbarTitle());
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled( true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        //analytics
        analytics = FirebaseAnalytics.getInstance(this.context);

    }
}
