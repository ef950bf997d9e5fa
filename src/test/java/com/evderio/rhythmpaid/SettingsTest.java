/*
 * Opens SettingsActivity in Robolectric and checks its settings tab, its more-apps tab and its
 * toolbar. The settings tab's three checkboxes must show and write the Prefs flags, and the awake
 * flag must decide FLAG_KEEP_SCREEN_ON on a newly opened screen. The mail, rate and like entries
 * and each more-apps row must start the right intent. `install` registers packages with the shadow
 * package manager so the activity treats them as installed, and checkActivities(true) makes starts
 * that nothing resolves fail, which is how the error toasts are reached.
 */
package com.evderio.rhythmpaid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderio.rhythmpaid.c.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.evderio.rhythmpaid.TaalListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab, the more-apps tab and the shared screen frame. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Adding a PackageInfo to the shadow package manager is enough for the app to see the package
     * as installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Returns the intent the click started, or null when none was recorded.
     */
    private Intent click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void checkBoxesShowAndStoreTheSettings() {
        // Vibrate is turned off first so the checkbox is shown to follow Prefs rather than a
        // default of true.
        Prefs.setVibrate(app, false);
        SettingsActivity activity = open();
        CheckBox vibrate = (CheckBox) activity.findViewById(R.id.settings_vibrate_checkbox);
        CheckBox sort = (CheckBox) activity.findViewById(R.id.settings_sort_checkbox);
        CheckBox awake = (CheckBox) activity.findViewById(R.id.settings_awake_checkbox);
        assertFalse(vibrate.isChecked());
        assertTrue(sort.isChecked() && awake.isChecked());
        // Awake is on by default, so the screen keeps itself on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Each click flips and saves its setting at once.
        vibrate.performClick();
        sort.performClick();
        awake.performClick();
        assertTrue(Prefs.isVibrate(app));
        assertFalse(Prefs.isSort(app));
        assertFalse(Prefs.isAwake(app));
        // The awake setting is read when a screen opens, so only a newly built activity loses the
        // flag.
        assertEquals(0, open().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void mailRateAndLikeOpenTheirPages() {
        SettingsActivity activity = open();
        // Mail is sent through a chooser wrapping an ACTION_SEND intent addressed to the support
        // mailbox.
        Intent chooser = click(activity, R.id.settings_mail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Rate opens the store's details page for this package.
        assertEquals("market://details?id=com.evderio.rhythmpaid", click(activity, R.id.settings_rate).getDataString());
        assertEquals("https://www.facebook.com/examplepage", click(activity, R.id.settings_like).getDataString());
        install("com.facebook.katana");
        assertEquals("fb://page/000000000000000", click(activity, R.id.settings_like).getDataString());

        // From here a start that resolves to no activity fails; the activity shows a toast and no
        // intent is recorded.
        shadowOf(app).checkActivities(true);
        assertNull(click(activity, R.id.settings_rate));
        assertEquals("Unable to find Play Store app", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scrolls and settles first so the holder for the position exists before it is clicked.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void moreAppsListsSixAppsAndOpensEach() {
        // The package gets an activity with a MAIN/LAUNCHER filter so it has a launch intent and
        // its row can offer Open.
        install("com.example.minitar");
        ComponentName minitar = new ComponentName("com.example.minitar", "com.example.minitar.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(minitar);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(minitar, launcher);

        SettingsActivity activity = open();
        RecyclerView list = (RecyclerView) activity.adapter.getItem(1).getView().findViewById(R.id.other_apps_list);
        // Six rows, three store and three iTunes; only the installed app shows Open, the other
        // store rows Install and the iTunes rows More Info.
        assertEquals("Raag Sadhana | Google Play | Install\nMinitar | Google Play | Open\n"
                + "UVox Recorder | Google Play | Install\nRhythm with Tabla & Tanpura | Apple iTunes | More Info\n"
                + "Minitar | Apple iTunes | More Info\nRaag Sadhana | Apple iTunes | More Info\n", StartApp.rows(list));
        // One holder is bound to row 3 and then to row 0, checking that rebinding a reused holder
        // resets its image and action text.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 3);
        assertEquals(R.drawable.ic_rhythm_ios,
                shadowOf(((ImageView) row.itemView.findViewById(R.id.item_apps_image)).getDrawable()).getCreatedFromResId());
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("Install", ((TextView) row.itemView.findViewById(R.id.item_apps_action)).getText().toString());

        tap(list, 1);
        // The installed app's row starts its launcher activity, not a store page.
        assertEquals(minitar, shadowOf(app).getNextStartedActivity().getComponent());
        tap(list, 0);
        assertEquals("market://details?id=com.example.raagsadhana", shadowOf(app).getNextStartedActivity().getDataString());
        tap(list, 4);
        assertEquals("https://itunes.apple.com/in/app/apple-store/id000000002?mt=8",
                shadowOf(app).getNextStartedActivity().getDataString());

        // With unresolvable starts failing, store and browser rows each report their own error
        // toast.
        shadowOf(app).checkActivities(true);
        tap(list, 2);
        assertEquals("Error: Unable to find Play Store app.", ShadowToast.getTextOfLatestToast());
        tap(list, 5);
        assertEquals("Error: No web browser found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarShowsTabsAndItsUpArrowActsAsBack() {
        SettingsActivity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle());
        assertEquals("More Apps", activity.adapter.getPageTitle(1));
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is the toolbar's ImageButton child; if there were several, the last one
            // would be taken.
            if (toolbar.getChildAt(i) instanceof ImageButton) up = toolbar.getChildAt(i);
        }
        assertNotNull(up);
        up.performClick();
        assertTrue(activity.isFinishing());
    }
}
