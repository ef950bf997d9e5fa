/*
 * Drives the play screen in Robolectric: each test reaches PlayActivity the way a user does, by
 * building the taal list, tapping a row and building PlayActivity from the intent that tap
 * started. It then works the play button, dialogs and spinners and checks labels, saved Prefs
 * values, the shared MusicEngine's duration and position, and the play notification with id 111.
 * `settle` advances the main looper between steps so posted work and layout run. `rate` measures
 * playback speed against wall-clock time with a real sleep, so its results are checked with
 * tolerances.
 */
package com.evderio.rhythmpaid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evderio.rhythm.MusicEngine;
import com.evderio.rhythmpaid.c.Prefs;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evderio.rhythmpaid.TaalListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The play screen on the stand-in engine, and its dialogs and spinners. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton that PlayActivity drives, so duration and position read here are those of the
     * screen opened last.
     */
    private final MusicEngine engine = MusicEngine.getInstance();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Opens the play screen as a tap on the row at that position of the list (sorted by matra) does. */
    private PlayActivity open(int row) {
        // setup() runs create, start and resume, so the list's pager and fragments exist once the
        // looper settles.
        ChooseTaalActivity list = Robolectric.buildActivity(ChooseTaalActivity.class).setup().get();
        settle();
        // Page 0 of the pager is the list of all taals, the one whose order follows the sort
        // setting.
        RecyclerView rows = (RecyclerView) list.pagerAdapter.getItem(0).getView().findViewById(R.id.taals_list);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view and the looper settled before the holder is fetched.
        rows.scrollToPosition(row);
        settle();
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The intent the row tap started, which carries the chosen taal as its "taal" extra, is
        // used unchanged so PlayActivity starts as it would after a real tap.
        Intent intent = shadowOf(list).getNextStartedActivity();
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        settle();
        return play;
    }

    private static String text(PlayActivity play, int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private static View dialogView(com.afollestad.materialdialogs.MaterialDialog dialog, int id) {
        return dialog.getCustomView().findViewById(id);
    }

    /** Plays for half a second and gives the engine's position per elapsed millisecond. */
    private double rate(PlayActivity play) throws InterruptedException {
        // The first click starts playback; the start position is read only after that, so start-up
        // time is not counted.
        play.findViewById(R.id.play_btn).performClick();
        long start = System.nanoTime();
        double from = engine.getPositionMs();
        Thread.sleep(500);
        double position = engine.getPositionMs();
        double elapsed = (System.nanoTime() - start) / 1e6;
        // The second click pauses again, leaving the screen stopped for the caller's next step.
        play.findViewById(R.id.play_btn).performClick();
        // Both positions are in milliseconds, so 1.0 means real time. At tempo 240 the test
        // expects 2.0, i.e. 240 / 120; at 90 it expects 0.75.
        return (position - from) / elapsed;
    }

    private static void select(MaterialSpinner spinner, int index) {
        spinner.expand();
        // Example: with index 6 selected, asking for 8 clicks popup row 7, while asking for 2
        // clicks row 2, since only items after the selected one move up by one.
        int shown = index < spinner.getSelectedIndex() ? index : index - 1; // the selected item is not listed
        ((ListView) spinner.getPopupWindow().getContentView()).performItemClick(null, shown, shown);
    }

    @Test
    public void playCountsBeatsHighlightsBolsAndPauses() throws Exception {
        // The false slot holds the tempo for taals with one tempo; Dadra uses it, so the screen
        // opens at 240.
        Prefs.setTempo(app, 240, false);
        PlayActivity play = open(0);
        assertEquals("Dadra (6)", ((Toolbar) play.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Dadra", text(play, R.id.play_tablaLabel));
        assertEquals("Dha Dhin Na | Dha Tin Na", text(play, R.id.play_bolLabel));
        assertEquals("240", text(play, R.id.play_tempolabel));
        assertEquals(3000, engine.getDurationMs(), 1);
        // Playback runs at twice real time, which shows the saved tempo, not the default 120, was
        // applied.
        assertEquals(2.0, rate(play), 0.2); // the saved tempo, 240 / 120

        Button button = (Button) play.findViewById(R.id.play_btn);
        button.performClick();
        assertEquals("PAUSE", button.getText().toString());
        assertTrue(button.isSelected());
        // Playing posts notification 111 whose content text is the taal's name.
        Notification shown = shadowOf(notifications).getNotification(111);
        assertEquals("Dadra", shadowOf(shown).getContentText());

        List<String> beats = new ArrayList<>();
        List<String> bold = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s until seven distinct beats have been seen: the six
        // matras of Dadra and the wrap back to 1.
        while (beats.size() < 7 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            settle();
            String beat = text(play, R.id.play_beat);
            // Empty labels and repeats of the last beat are skipped, so each beat is recorded once
            // however many polls it spans.
            if (!beat.isEmpty() && (beats.isEmpty() || !beat.equals(beats.get(beats.size() - 1)))) {
                beats.add(beat);
                Spanned bols = (Spanned) ((TextView) play.findViewById(R.id.play_bolLabel)).getText();
                // The first StyleSpan on the bol label must be bold and cover exactly the bol of
                // the current beat, so the highlight moves one bol per beat.
                StyleSpan span = bols.getSpans(0, bols.length(), StyleSpan.class)[0];
                assertEquals(Typeface.BOLD, span.getStyle());
                bold.add(bols.subSequence(bols.getSpanStart(span), bols.getSpanEnd(span)).toString());
            }
        }
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "1"), beats);
        assertEquals(Arrays.asList("Dha", "Dhin", "Na", "Dha", "Tin", "Na", "Dha"), bold);
        // The vibrator shadow reports 100 ms for the last vibration made during playback.
        assertEquals(100, shadowOf(play.vibrator).getMilliseconds());

        button.performClick();
        assertEquals("PLAY", button.getText().toString());
        assertFalse(button.isSelected());
        assertNull(shadowOf(notifications).getNotification(111));
        // Pausing rewinds: the position goes back to 0, not to where playback stopped.
        assertEquals(0, engine.getPositionMs(), 0);

        // Menu item 1 opens the settings screen.
        shadowOf(play).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());

        // Playback is restarted so that back is shown to stop it, remove notification 111, rewind
        // and finish the screen.
        button.performClick();
        play.onBackPressed();
        assertNull(shadowOf(notifications).getNotification(111));
        assertTrue(play.isFinishing());
        assertEquals(0, engine.getPositionMs(), 0);
    }

    @Test
    public void tempoDialogMovesTablaAndTanpuraTempoWithinRange() throws Exception {
        // Row 4 is Ek Taal, whose tempo is saved in the second (true) slot and whose minimum tempo
        // is 7.
        PlayActivity play = open(4); // Ek Taal, two tempos
        play.findViewById(R.id.play_tempo).performClick();
        assertTrue(play.tempoDialog.isShowing());
        SeekBar tabla = (SeekBar) dialogView(play.tempoDialog, R.id.dialog_tabla_tempo_seekbar);
        // The bar covers 7 to 240, so its progress is tempo minus 7 and its max is 240 - 7 = 233.
        assertEquals(233, tabla.getMax());
        assertEquals(6000, engine.getDurationMs(), 1);

        // Progress 38 maps to tempo 45, which is shown, saved at once and changes the engine's
        // duration and rate.
        tabla.setProgress(45 - 7);
        assertEquals("45", ((TextView) dialogView(play.tempoDialog, R.id.dialog_tabla_tempo_value)).getText().toString());
        assertEquals(45, Prefs.getTempo(app, true));
        assertEquals(24000, engine.getDurationMs(), 1);
        assertEquals(1.5, rate(play), 0.15);

        tabla.setProgress(0);
        // At progress 0 the down button keeps the tempo at the minimum 7 rather than going below
        // it.
        dialogView(play.tempoDialog, R.id.dialog_tabla_tempo_down).performClick();
        assertEquals("7", text(play, R.id.play_tempolabel));
        tabla.setProgress(tabla.getMax());
        // At max the up button keeps the tempo at 240.
        dialogView(play.tempoDialog, R.id.dialog_tabla_tempo_up).performClick();
        assertEquals(240, Prefs.getTempo(app, true));
        assertEquals(6000, engine.getDurationMs(), 1);
        assertEquals(2.0, rate(play), 0.2);

        // The tanpura tempo starts at its default 80, so one step down gives 79.
        dialogView(play.tempoDialog, R.id.dialog_tanpura_tempo_down).performClick();
        assertEquals(79, Prefs.getTanpuraTempo(app));
        SeekBar tanpura = (SeekBar) dialogView(play.tempoDialog, R.id.dialog_tanpura_tempo_seekbar);
        tanpura.setProgress(tanpura.getMax());
        // At the bar's max the up button holds the tanpura tempo at 160.
        dialogView(play.tempoDialog, R.id.dialog_tanpura_tempo_up).performClick();
        assertEquals("160", ((TextView) dialogView(play.tempoDialog, R.id.dialog_tanpura_tempo_value)).getText().toString());
        assertEquals(160, Prefs.getTanpuraTempo(app));

        PlayActivity teen = open(5); // Teen Taal, one tempo
        teen.findViewById(R.id.play_tempo).performClick();
        tabla = (SeekBar) dialogView(teen.tempoDialog, R.id.dialog_tabla_tempo_seekbar);
        // Teen Taal's bar spans 30 to 240, hence max 210, and its tempo goes to the first (false)
        // slot.
        assertEquals(210, tabla.getMax());
        tabla.setProgress(0);
        dialogView(teen.tempoDialog, R.id.dialog_tabla_tempo_down).performClick();
        assertEquals(30, Prefs.getTempo(app, false));
        // Progress 60 gives tempo 90, and 90 / 120 = 0.75 is the expected rate.
        tabla.setProgress(90 - 30);
        assertEquals(8000, engine.getDurationMs(), 1);
        assertEquals(0.75, rate(teen), 0.1);
    }

    @Test
    public void volumeDialogSetsBothVolumes() {
        // Both bars run 0 to 100 and open at the defaults 60 and 40; moving them updates the value
        // labels and Prefs with no confirm step.
        PlayActivity play = open(1);
        play.findViewById(R.id.play_volume).performClick();
        assertTrue(play.volumeDialog.isShowing());
        SeekBar tabla = (SeekBar) dialogView(play.volumeDialog, R.id.dialog_volumes_tabla);
        SeekBar tanpura = (SeekBar) dialogView(play.volumeDialog, R.id.dialog_volumes_tanpura);
        assertEquals(Arrays.asList(100, 60, 100, 40), Arrays.asList(tabla.getMax(), tabla.getProgress(),
                tanpura.getMax(), tanpura.getProgress()));
        tabla.setProgress(75);
        tanpura.setProgress(0);
        assertEquals("75", ((TextView) dialogView(play.volumeDialog, R.id.dialog_volume_tabla_value)).getText().toString());
        assertEquals("0", ((TextView) dialogView(play.volumeDialog, R.id.dialog_volume_tanpura_value)).getText().toString());
        assertEquals(75, Prefs.getTablaVolume(app));
        assertEquals(0, Prefs.getTanpuraVolume(app));
    }

    @Test
    public void keySpinnerAndCentsDialogSetThePitchLabels() {
        PlayActivity play = open(2);
        // Row 2 opens with the default scale index 6, shown as "C#".
        assertEquals("C#", text(play, R.id.play_scaleLabel));
        select((MaterialSpinner) play.findViewById(R.id.play_scale_spinner), 8);
        assertEquals(8, Prefs.getScale(app));
        assertEquals("D#", text(play, R.id.play_scaleLabel));
        select((MaterialSpinner) play.findViewById(R.id.play_scale_spinner), 2);
        assertEquals("A", text(play, R.id.play_scaleLabel));

        play.findViewById(R.id.play_pitch).performClick();
        SeekBar cents = (SeekBar) dialogView(play.pitchDialog, R.id.dialog_pitch_seekbar);
        // The cents bar spans -99 to +99, so progress 99 means no shift and max 198 means +99.
        assertEquals(198, cents.getMax());
        // One step up from the centre gives +1, and any non-zero shift is appended to the scale
        // label as "(Tanpura: n)".
        dialogView(play.pitchDialog, R.id.dialog_pitch_up).performClick();
        assertEquals("+1", ((TextView) dialogView(play.pitchDialog, R.id.dialog_pitch_value)).getText().toString());
        assertEquals("A (Tanpura: +1)", text(play, R.id.play_scaleLabel));
        cents.setProgress(0);
        // At progress 0 the down button holds the shift at -99.
        dialogView(play.pitchDialog, R.id.dialog_pitch_down).performClick();
        assertEquals(-99, Prefs.getPitchShiftCents(app));
        assertEquals("A (Tanpura: -99)", text(play, R.id.play_scaleLabel));
        cents.setProgress(cents.getMax());
        dialogView(play.pitchDialog, R.id.dialog_pitch_up).performClick();
        assertEquals(99, Prefs.getPitchShiftCents(app));
        // Back at the centre the shift is 0 and the label drops its tanpura suffix.
        cents.setProgress(99);
        assertEquals("A", text(play, R.id.play_scaleLabel));
    }

    @Test
    public void tanpuraSpinnerStopsPlaybackAndLoadsTheNote() {
        PlayActivity play = open(3);
        assertEquals("Kharaj", text(play, R.id.play_tanpuraLabel));
        // Playback is started first so the test can see that changing the tanpura stops it.
        play.findViewById(R.id.play_btn).performClick();
        select((MaterialSpinner) play.findViewById(R.id.play_tanpura_spinner), 17);
        assertEquals(17, Prefs.getTanpuraPosition(app));
        assertEquals("Ma High", text(play, R.id.play_tanpuraLabel));
        // Choosing a tanpura note stops playback, removes the notification, shows a toast and
        // loads the note, after which the engine reports 5000 ms.
        assertEquals("PLAY", text(play, R.id.play_btn));
        assertNull(shadowOf(notifications).getNotification(111));
        assertEquals("Tanpura has been changed!", ShadowToast.getTextOfLatestToast());
        assertEquals(5000, engine.getDurationMs(), 1);
    }

    @Test
    public void bolRangesCoverEachBolInOrder() {
        // Rows 4 and 5 are Ek Taal and Teen Taal, the two longest cycles in the list.
        for (int row : new int[]{4, 5}) {
            PlayActivity play = open(row);
            String bol = play.taal.getBol();
            // The expected bols are the whitespace-separated words of the bol with every "|" and
            // "-" token removed.
            List<String> expected = new ArrayList<>(Arrays.asList(bol.split("\\s+")));
            expected.removeAll(Arrays.asList("|", "-"));
            List<String> found = new ArrayList<>();
            for (PlayActivity.BeatRange range : play.beatRanges) {
                // Each BeatRange must slice exactly one bol out of the string, in order.
                found.add(bol.substring(range.start, range.start + range.length));
            }
            assertEquals(expected, found);
            // One range per matra, which holds only if the bol has one word per matra once markers
            // are removed.
            assertEquals(play.taal.getMatra(), play.beatRanges.size());
            // The last range must start at the last occurrence of its bol, so repeated bols are
            // located after the previous range, not from the start of the string.
            assertEquals(bol.lastIndexOf(expected.get(expected.size() - 1)),
                    play.beatRanges.get(play.beatRanges.size() - 1).start);
        }
    }
}
