/*
 * Covers the taal list screen: launching to it, its sorted rows, opening PlayActivity and settings
 * from it, starring favourites and the Favourites tab, the rate prompt and analytics keyed on the
 * installer package, RhythmService clearing the play notification, and the defaults and storage of
 * Prefs. `settle` is shared with the other test classes as their way to let the main looper catch
 * up. The log is cleared before each test so `analytics` reads only the lines the current test
 * produced.
 */
package com.evderio.rhythmpaid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.Taal;
import com.evderio.rhythmpaid.service.RhythmService;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the taal list, favourites and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class TaalListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    /** Runs what is due on the main thread, a frame's layout included. */
    static void settle() {
        // Advancing the clock 100 ms, rather than idling only, also runs tasks posted with short
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * The controller is returned so tests can pause, resume or destroy the activity.
     */
    private ActivityController<ChooseTaalActivity> openList() {
        ActivityController<ChooseTaalActivity> controller =
                Robolectric.buildActivity(ChooseTaalActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Page 0 lists all taals, page 1 the favourites.
     */
    private static RecyclerView page(ChooseTaalActivity activity, int index) {
        return (RecyclerView) activity.pagerAdapter.getItem(index).getView().findViewById(R.id.taals_list);
    }

    /**
     * Tab labels carry counts, e.g. "All (6), Favourites (2)".
     */
    private static String tabs(ChooseTaalActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.choose_taal_tabs);
        return tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText();
    }

    /**
     * Joins the messages logged under the FirebaseAnalytics tag, one per line.
     */
    private static String analytics() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    @Test
    public void startLandsOnTheTaalListOfRhythmJson() throws Exception {
        ChooseTaalActivity list = (ChooseTaalActivity) StartApp.launch();
        // Sorted by matra by default; only Ek Taal shows a minimum tempo.
        assertEquals("Rhythm Tabla and Tanpura\n[All (6)] [Favourites] \n"
                + "Dadra | Matra: 6\nRupak | Matra: 7\nKeherwa | Matra: 8\nJhap Taal | Matra: 10\n"
                + "Ek Taal | Matra: 12 | Min Tempo: 7\nTeen Taal | Matra: 16\n", StartApp.screen(list));
        // The list screen starts RhythmService.
        assertEquals(RhythmService.class.getName(), shadowOf(list).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sortSettingIsReappliedOnResumeAndRowsOpenPlayAndSettings() {
        ActivityController<ChooseTaalActivity> controller = openList();
        ChooseTaalActivity list = controller.get();
        Prefs.setSort(app, false);
        // The sort setting is reread on resume, so after a pause and resume the rows turn
        // alphabetical.
        controller.pause().resume();
        settle();
        assertEquals("Dadra | Matra: 6\nEk Taal | Matra: 12 | Min Tempo: 7\nJhap Taal | Matra: 10\n"
                + "Keherwa | Matra: 8\nRupak | Matra: 7\nTeen Taal | Matra: 16\n", StartApp.rows(page(list, 0)));

        // In alphabetical order row 1 is Ek Taal and row 2 Jhap Taal, and each tap passes that
        // Taal as the "taal" extra.
        page(list, 0).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Ek Taal", ((Taal) play.getParcelableExtra("taal")).getName());
        page(list, 0).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("Jhap Taal", ((Taal) shadowOf(list).getNextStartedActivity().getParcelableExtra("taal")).getName());

        shadowOf(list).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Destroying the list stops RhythmService.
        controller.destroy();
        assertEquals(RhythmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void starTogglesAFavouriteAndANewScreenReadsItBack() {
        ChooseTaalActivity list = openList().get();
        RecyclerView all = page(list, 0);
        // Under matra sort rows 0 and 2 are Dadra and Keherwa; favourites are stored by name.
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_taal_fav).performClick();
        settle();
        all.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_taal_fav).performClick();
        settle();
        assertEquals(new java.util.HashSet<>(Arrays.asList("Dadra", "Keherwa")), Prefs.getFavTaals(app));
        assertEquals("All (6), Favourites (2)", tabs(list));
        // Starred rows show a filled star icon, the others an outlined one.
        assertEquals(FontAwesome.Icon.faw_star, star(all, 0));
        assertEquals(FontAwesome.Icon.faw_star_o, star(all, 1));
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.choose_taal_viewpager)).setCurrentItem(1);
        settle();
        assertEquals("Dadra | Matra: 6\nKeherwa | Matra: 8\n", StartApp.rows(page(list, 1)));

        // A newly built list reads the favourites back from Prefs.
        assertEquals("All (6), Favourites (2)", tabs(openList().get()));

        // Unstarring from the Favourites page updates Prefs, both tabs' counts and the star on the
        // All page.
        page(list, 1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_taal_fav).performClick();
        settle();
        assertEquals(Collections.singleton("Keherwa"), Prefs.getFavTaals(app));
        assertEquals("All (6), Favourites (1)", tabs(list));
        assertEquals("Keherwa | Matra: 8\n", StartApp.rows(page(list, 1)));
        ((android.support.v4.view.ViewPager) list.findViewById(R.id.choose_taal_viewpager)).setCurrentItem(0);
        settle();
        assertEquals(FontAwesome.Icon.faw_star_o, star(all, 0));
    }

    private static Object star(RecyclerView list, int position) {
        // The star is an IconicsDrawable, so its icon tells filled from outlined.
        return ((IconicsDrawable) ((android.widget.ImageButton) list.findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.row_taal_fav)).getDrawable()).getIcon();
    }

    @Test
    public void ratePromptRunsOnlyForStoreInstalls() {
        // The preference file used by the rate prompt to count launches.
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        openList();
        // With no installer recorded the prompt does not count launches and analytics logs
        // item_id=others.
        assertFalse(rate.contains("android_rate_launch_times"));
        assertTrue(analytics(), analytics().contains("item_id=others"));
        assertTrue(analytics().contains("content_type=installed-from"));

        ShadowLog.clear();
        // With the Play Store as installer the launch is counted once and analytics logs
        // item_id=google.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        openList();
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertTrue(analytics().contains("item_id=google"));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.example.other");
        // Any other installer is not treated as a store install.
        assertFalse(openList().get().isInstalledFromStore(app));
    }

    @Test
    public void serviceCancelsThePlayNotificationWhenTheTaskIsRemoved() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 111 is posted first so the service's removal can be observed.
        manager.notify(111, new Notification());
        ServiceController<RhythmService> service = Robolectric.buildService(RhythmService.class).create().startCommand(0, 1);
        // Removing the task pauses the engine, cancels notification 111 and stops the service
        // itself.
        service.get().onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void favouritesAreKeptAcrossReadsAndPrefsHaveTheirDefaults() {
        assertTrue(Prefs.isVibrate(app) && Prefs.isSort(app) && Prefs.isAwake(app));
        // Defaults: vibrate, sort and awake on; both tempos 120, tanpura tempo 80, volumes 60 and
        // 40, tanpura position 0, no pitch shift, scale 6.
        assertEquals(Arrays.asList(120, 120, 80, 60, 40, 0, 0, 6), Arrays.asList(Prefs.getTempo(app, false),
                Prefs.getTempo(app, true), Prefs.getTanpuraTempo(app), Prefs.getTablaVolume(app),
                Prefs.getTanpuraVolume(app), Prefs.getTanpuraPosition(app), Prefs.getPitchShiftCents(app),
                Prefs.getScale(app)));
        // The two tempo slots are independent: writing one leaves the other at 120.
        Prefs.setTempo(app, 45, true);
        assertEquals(120, Prefs.getTempo(app, false));
        assertEquals(45, Prefs.getTempo(app, true));

        Prefs.addFavTaal(app, "Rupak");
        // Adding the same name twice keeps one entry, and removing a name not present changes
        // nothing.
        Prefs.addFavTaal(app, "Rupak");
        Prefs.addFavTaal(app, "Dadra");
        Prefs.removeFavTaal(app, "Teen Taal");
        assertEquals(new java.util.HashSet<>(Arrays.asList("Rupak", "Dadra")), Prefs.getFavTaals(app));
        Prefs.removeFavTaal(app, "Rupak");
        // Favourites are kept as the "FavTaals" string set in preferences named after the package.
        assertEquals(Collections.singleton("Dadra"),
                app.getSharedPreferences(app.getPackageName(), 0).getStringSet("FavTaals", null));
    }
}
