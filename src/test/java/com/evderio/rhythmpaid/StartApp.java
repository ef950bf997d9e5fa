/*
 * Launches the app the way a device launcher would, inside Robolectric, and prints the first real
 * screen. `launch` resolves the package's launch intent, builds that activity, advances the main
 * looper 3 seconds for the splash, checks the splash has finished and builds the activity it
 * started. `texts` and `rows` flatten views into lines of text, and `screen` joins the toolbar
 * title, the tab labels and the rows of the first list page. Other tests reuse `launch`, `rows`
 * and `screen` to compare whole screens as strings.
 */
package com.evderio.rhythmpaid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric is the host. Launches the manifest's launcher activity, lets
 * the splash's 3 s pass, opens the activity it started as the host would, and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static Activity open(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name from the intent, so any activity an intent names can be
        // built; asSubclass throws if the class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work the new activity posted to the main thread before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The launcher entry, its splash time, and the screen that the splash hands on to. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Moves the main looper's clock 3 s ahead so the splash's delayed hand-off runs.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        return open(shadowOf(splash).getNextStartedActivity());
    }

    /** The visible texts of a view, joined with " | ". */
    static String texts(View view) {
        // A view that is not VISIBLE contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView, Button included, yields its own text and its children are not visited.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                // Empty children are skipped so separators never double; a row reads e.g. "Minitar
                // | Google Play | Open".
                if (text.isEmpty()) continue;
                out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    /** Each row of a list as its adapter binds it. */
    @SuppressWarnings("unchecked")
    static String rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder of view type 0 is made and bound for every position, so all items are
            // listed, not only those on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            out.append(texts(holder.itemView)).append('\n');
        }
        return out.toString();
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Works only on ChooseTaalActivity: line one is the toolbar title, line two each tab as
        // "[label] ", then one line per row of page 0.
        out.append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.choose_taal_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append("[").append(tabs.getTabAt(i).getText()).append("] ");
        }
        out.append('\n');
        View page = ((ChooseTaalActivity) activity).pagerAdapter.getItem(0).getView();
        return out.append(rows((RecyclerView) page.findViewById(R.id.taals_list))).toString();
    }

    @Test
    public void start() throws Exception {
        System.out.println(screen(launch()));
    }
}
