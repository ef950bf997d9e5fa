/*
 * Plays a taal's tabla loop together with a tanpura drone through the shared MusicEngine
 * singleton, and shows which beat and bol is sounding. onCreate reads the saved tempo, volume,
 * scale and tanpura choices from Prefs, builds the three settings dialogs, resolves the raw audio
 * files, and pushes everything to the engine through loadAudio and the setters. Every dialog or
 * spinner change saves to Prefs, applies to the engine, and then refreshUi redraws the labels from
 * Prefs. While playing, a BeatTask polls the engine's playback position on a pool thread and posts
 * the beat number and bol span to the UI thread. startPlayback and stopPlayback keep at most one
 * such task alive.
 */
package com.evderio.rhythmpaid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.rhythm.MusicEngine;
import com.evderio.rhythmpaid.b.BaseActivity;
import com.evderio.rhythmpaid.c.Prefs;
import com.evderio.rhythmpaid.d.Taal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayActivity extends BaseActivity {
    /**
     * True between startPlayback and stopPlayback; loadAudio, the back button, onDestroy and the
     * tanpura spinner check it to decide whether playback must be stopped or restarted.
     */
    boolean playing = false;
    Taal taal;
    TextView tablaTempoLabel;
    TextView tanpuraTempoLabel;
    SeekBar tablaTempoSeekBar;
    SeekBar tanpuraTempoSeekBar;
    /**
     * Non-null only between startPlayback and stopPlayback; stopPlayback clears it so the next
     * start builds a fresh task.
     */
    BeatTask beatTask;
    Vibrator vibrator;
    boolean vibrateOnBeat;
    /**
     * Raw resource names resolved in loadAudio; the tabla name gains a "_slow" suffix while a
     * multi-tempo taal runs below 60.
     */
    String tablaResourceName;
    String tanpuraResourceName;

    /**
     * Length of one matra in engine milliseconds, set by computeBeatDuration; BeatTask cuts the
     * engine position into beat windows of this size.
     */
    double msPerBeat;
    /**
     * Character spans of each bol in taal.getBol(), in order; BeatTask indexes it by beat, so it
     * must hold at least getMatra() entries whenever the taal has bols.
     */
    List<BeatRange> beatRanges;

    MaterialSpinner tanpuraSpinner;
    MaterialSpinner scaleSpinner;

    /**
     * The index is the stored scale position; subtracting scaleOffset (6) gives the semitone shift
     * sent to the engine, so index 6 means no shift.
     */
    String[] scaleNames = new String[]{
            "G",
            "G#",
            "A",
            "A#",
            "B",
            "C",
            "C#",
            "D",
            "D#",
            "E",
            "F",
            "F#"};

    /**
     * The index is the stored tanpura position; the chosen name is also passed to
     * taal.tanpuraResourceName to pick the drone file.
     */
    String[] tanpuraNames = new String[]{
            "Kharaj",
            "Komal Re",
            "Re",
            "Komal Ga",
            "Ga",
            "Ma",
            "Teevra Ma",
            "Pa",
            "Komal Dha",
            "Dha",
            "Komal Ni",
            "Ni",
            "Sa",
            "Komal Re High",
            "Re High",
            "Komal Ga High",
            "Ga High",
            "Ma High"
    };

    /**
     * Finds where each bol sits in the bol string, skipping "-" and "|" markers, which get no
     * beat. Example: "Dha Dhin | Dha" gives the tokens Dha, Dhin, Dha; searches starting at 0, 3
     * and 8 find (0,3), (4,4) and (11,3).
     */
    private List<BeatRange> splitBols(String bols) {
        String[] split = bols.split("\\s+");
        List<String> bolList = new ArrayList<>();
        BeatRange offset = new BeatRange(0, 0);
        int from;
        for (String aSplit : split) {
            if (!aSplit.equals("-") && !aSplit.equals("|")) {
                bolList.add(aSplit);
            }
        }

        List<BeatRange> bolRangeList = new ArrayList<>();
        int i = 0;
        while (i < bolList.size()) {
            // Searching from the end of the previous match keeps a repeated bol from matching its
            // earlier occurrence, so repeats map to successive positions.
            from = bols.indexOf(bolList.get(i), offset.start + offset.length);
            int len = bolList.get(i).length();
            // i advances only on a match, and each match moves the search start forward.
            if (from != -1) {
                bolRangeList.add(new BeatRange(from, len));
                offset.start = from;
                offset.length = len;
                i++;
            }

        }
        return bolRangeList;
    }

    //dialog, pickers, listeners, adapters
    MaterialDialog volumeDialog;
    SeekBar tablaVolumeSeekBar;
    TextView tablaVolumeLabel;
    SeekBar tanpuraVolumeSeekBar;
    TextView tanpuraVolumeLabel;

    MaterialDialog tempoDialog;
    MaterialDialog pitchDialog;

    TextView pitchLabel;
    SeekBar pitchSeekBar;


    /**
     * Lowest tabla tempo the dialog offers; onCreate sets it to 7 for multi-tempo taals and 30
     * otherwise, and the seek bar's progress is stored relative to it.
     */
    private int tempoMin = 30;
    private final int tanpuraTempoMin = 40;
    /**
     * Tempo at which the tabla sample plays at rate 1.0; setTablaTempo switches it between 120 and
     * 30 when it swaps recordings.
     */
    private float tablaBaseTempo = 120.0f;
    /**
     * Tempo at which the tanpura sample plays at rate 1.0.
     */
    private final float tanpuraBaseTempo = 80.0f;
    public final int scaleOffset = 6;

    /**
     * Span within the bol text; highlightBol reads the second field as the span end, and
     * onProgressUpdate fills it with start plus length.
     */
    public class BeatRange {
        public int start;
        public int length;

        public BeatRange(int x, int y) {
            start = x;
            length = y;
        }

    }

    /**
     * Rebuilds the bol label as a fresh Spannable on each beat so only the current bol is bold.
     * brange.length is passed as the end offset, so callers supply an end, not a length.
     */
    private void highlightBol(BeatRange brange) {
        Spannable spanRange = new Spannable.Factory().newSpannable(taal.getBol());
        spanRange.setSpan(new StyleSpan(Typeface.BOLD), brange.start, brange.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView bolLabel = ((TextView) findViewById(R.id.play_bolLabel));
        bolLabel.setText(spanRange);

    }

    /**
     * Saves the position and redraws labels; the audio swap itself is done by the spinner listener
     * after this returns.
     */
    private void selectTanpura(int offset) {
        Prefs.setTanpuraPosition(context, offset);
        logSelectContent("tanpura-selected", tanpuraNames[offset]);
        refreshUi();
    }

    /**
     * Posts an ongoing notification with id 111, the same id cancelNotification removes. Tapping
     * it reopens this activity, and CLEAR_TOP with SINGLE_TOP reuse the running instance instead
     * of stacking a new one.
     */
    private void showNotification(String msg) {
        Intent notificationIntent = new Intent(getApplicationContext(), PlayActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_notification_logo)
                .setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Rhythm with Tabla")
                .setContentText(msg)
                .setContentIntent(intent)
                .setOngoing(true)
                .setColor(Color.RED)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(111, notification);
        }
    }

    /**
     * Sends the semitone shift (position minus 6) and saves the scale before calling applyPitch,
     * which reads the scale back from Prefs and so must run after the save.
     */
    private void selectScale(int offset) {
        MusicEngine.getInstance().setPitch(offset - scaleOffset);
        Prefs.setScale(context, offset);
        applyPitch();
        logSelectContent("scale-selected", scaleNames[offset]);
        refreshUi();
    }


    /**
     * For multi-tempo taals, crossing 60 swaps between the normal and "_slow" recordings and
     * resets the base tempo; audio is reloaded only when the base actually changes. The engine
     * rate is tempo over base: 45 on the slow file gives 1.5, and 90 on the normal file gives
     * 0.75.
     */
    private void setTablaTempo(int newtempo) {
        if (taal.hasMultipleTempos()) {
            if (newtempo < 60 && tablaBaseTempo != 30.0f) {
                tablaBaseTempo = 30.0f;
                tablaResourceName = taal.getResourceName() + "_slow";
                loadAudio();
            }
            else if (newtempo >= 60 && tablaBaseTempo != 120.0f) {
                tablaBaseTempo = 120.0f;
                tablaResourceName = taal.getResourceName();
                loadAudio();
            }
        }
        // Comes after the base switch so the rate is relative to the recording just loaded.
        float pitch = 1.0f * newtempo / tablaBaseTempo;
        Prefs.setTempo(context, newtempo, taal.hasMultipleTempos());
        // Channel 1 is the tabla and 2 the tanpura in every engine call here.
        MusicEngine.getInstance().setTempo(1, pitch);
    }

    /**
     * Rate relative to the 80 base: 120 plays at 1.5, and 40 at 0.5.
     */
    private void setTanpuraTempo(int newtempo) {
        Prefs.setTanpuraTempo(context, newtempo);
        float pitch = 1.0f * newtempo / tanpuraBaseTempo;
        MusicEngine.getInstance().setTempo(2, pitch);
    }

    /**
     * Builds the volume dialog once; each move of its two 0..100 bars is applied to the engine and
     * saved at once, so no confirm step is needed.
     */
    private void createVolumeDialog() {
        volumeDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_volumes, false)
                .positiveText(android.R.string.yes)
                .build();
        View vol = volumeDialog.getCustomView();

        tablaVolumeLabel = (TextView) vol.findViewById(R.id.dialog_volume_tabla_value);
        tablaVolumeLabel.setText(String.valueOf(Prefs.getTablaVolume(context)));
        tablaVolumeSeekBar = (SeekBar) vol.findViewById(R.id.dialog_volumes_tabla);
        tablaVolumeSeekBar.setMax(100);
        // The saved value is set before the listener is attached, so restoring it does not re-save
        // or re-apply it.
        tablaVolumeSeekBar.setProgress(Prefs.getTablaVolume(context));
        tablaVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                MusicEngine.getInstance().onChangeVolume(i, 1);
                Prefs.setTablaVolume(context, i);
                tablaVolumeLabel.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tanpuraVolumeLabel = (TextView) vol.findViewById(R.id.dialog_volume_tanpura_value);
        tanpuraVolumeLabel.setText(String.valueOf(Prefs.getTanpuraVolume(context)));
        tanpuraVolumeSeekBar = (SeekBar) vol.findViewById(R.id.dialog_volumes_tanpura);
        tanpuraVolumeSeekBar.setMax(100);
        tanpuraVolumeSeekBar.setProgress(Prefs.getTanpuraVolume(context));
        tanpuraVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                MusicEngine.getInstance().onChangeVolume(i, 2);
                Prefs.setTanpuraVolume(context, i);
                tanpuraVolumeLabel.setText(String.valueOf(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Builds the tempo dialog once in onCreate. The tabla bar's maximum is computed from
     * tablaBaseTempo at that moment (120), so the bar spans tempoMin to 240: progress 0..233 for
     * multi-tempo taals and 0..210 otherwise. The tanpura bar spans 40 to 160.
     */
    private void createTempoDialog() {
        tempoDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_tempo, false)
                .positiveText(android.R.string.yes)
                .build();

        View view = tempoDialog.getCustomView();

        tablaTempoLabel = (TextView) view.findViewById(R.id.dialog_tabla_tempo_value);
        tablaTempoLabel.setText(String.valueOf(Prefs.getTempo(context, taal.hasMultipleTempos())));
        tablaTempoSeekBar = (SeekBar) view.findViewById(R.id.dialog_tabla_tempo_seekbar);
        tablaTempoSeekBar.setMax(((int) (tablaBaseTempo * 2)) - tempoMin);
        // Progress is set before the listener exists, so restoring the saved tempo does not call
        // setTablaTempo.
        tablaTempoSeekBar.setProgress(Prefs.getTempo(context, taal.hasMultipleTempos()) - tempoMin);
        tablaTempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: progress 53 with tempoMin 7 gives tempo 60, which selects the normal
                // recording.
                int realpos = i + tempoMin;
                setTablaTempo(realpos);
                refreshUi();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The step buttons only move the bar; setProgress fires the change listener, which applies
        // and saves the tempo. The bounds check keeps progress within 0..max.
        view.findViewById(R.id.dialog_tabla_tempo_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((tablaTempoSeekBar.getProgress() + 1) <= tablaTempoSeekBar.getMax()) {
                    tablaTempoSeekBar.setProgress(tablaTempoSeekBar.getProgress() + 1);
                }
            }
        });
        view.findViewById(R.id.dialog_tabla_tempo_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((tablaTempoSeekBar.getProgress() - 1) >= 0) {
                    tablaTempoSeekBar.setProgress(tablaTempoSeekBar.getProgress() - 1);
                }
            }
        });

        tanpuraTempoLabel = (TextView) view.findViewById(R.id.dialog_tanpura_tempo_value);
        tanpuraTempoLabel.setText(String.valueOf(Prefs.getTanpuraTempo(context)));
        tanpuraTempoSeekBar = (SeekBar) view.findViewById(R.id.dialog_tanpura_tempo_seekbar);
        // Progress 0..120 plus the 40 minimum covers 40 to 160.
        tanpuraTempoSeekBar.setMax(120);
        tanpuraTempoSeekBar.setProgress(Prefs.getTanpuraTempo(context) - tanpuraTempoMin);
        tanpuraTempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int realpos = i + tanpuraTempoMin;
                setTanpuraTempo(realpos);
                refreshUi();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        view.findViewById(R.id.dialog_tanpura_tempo_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((tanpuraTempoSeekBar.getProgress() + 1) <= tanpuraTempoSeekBar.getMax()) {
                    tanpuraTempoSeekBar.setProgress(tanpuraTempoSeekBar.getProgress() + 1);
                }
            }
        });
        view.findViewById(R.id.dialog_tanpura_tempo_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((tanpuraTempoSeekBar.getProgress() - 1) >= 0) {
                    tanpuraTempoSeekBar.setProgress(tanpuraTempoSeekBar.getProgress() - 1);
                }
            }
        });

    }

    /**
     * Builds the fine-tune dialog: bar progress 0..198 maps to -99..+99 cents, so a saved value of
     * 0 sits at progress 99.
     */
    private void createPitchDialog() {
        pitchDialog = new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_pitch_cent, false)
                .positiveText(android.R.string.yes)
                .build();
        View view = pitchDialog.getCustomView();
        pitchLabel = (TextView) view.findViewById(R.id.dialog_pitch_value);
        pitchLabel.setText(String.valueOf(Prefs.getPitchShiftCents(context)));
        pitchSeekBar = (SeekBar) view.findViewById(R.id.dialog_pitch_seekbar);
        pitchSeekBar.setMax(99 * 2); //-99 to +99
        pitchSeekBar.setProgress(Prefs.getPitchShiftCents(context) + 99);
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int realpos = i - 99;

                // Saved before applyPitch, which reads it back from Prefs.
                Prefs.setPitchShiftCents(context, realpos);
                applyPitch();
                refreshUi();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        view.findViewById(R.id.dialog_pitch_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((pitchSeekBar.getProgress() + 1) <= pitchSeekBar.getMax()) {
                    pitchSeekBar.setProgress(pitchSeekBar.getProgress() + 1);
                }
            }
        });
        view.findViewById(R.id.dialog_pitch_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((pitchSeekBar.getProgress() - 1) >= 0) {
                    pitchSeekBar.setProgress(pitchSeekBar.getProgress() - 1);
                }
            }
        });

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_play;
    }

    @Override
    protected String getToolbarTitle() {
        // This is the only place taal is assigned, and onCreate dereferences it right after
        // super.onCreate returns.
        taal = getIntent().getParcelableExtra("taal");
        return taal.getName() + " (" + taal.getMatra() + ")";
    }

    public void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(111);
        }
    }

    /**
     * Stops playback before leaving so the sound and the ongoing notification do not outlive the
     * screen.
     */
    @Override
    public void onBackPressed() {
        Prefs.logError("Back pressed");
        if (playing) {
            stopPlayback();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before createTempoDialog sizes its bar; the lower minimum lets the slow
        // recording reach low tempos.
        if (taal.hasMultipleTempos()) {
            tempoMin = 7;
        }
        else {
            tempoMin = 30;
        }

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        //layout elements
        TextView tablaLabel = ((TextView) findViewById(R.id.play_tablaLabel));
        tablaLabel.setText(taal.getName());
        TextView bolLabel = ((TextView) findViewById(R.id.play_bolLabel));
        bolLabel.setText(taal.getBol());

        // Only taals with a bol string get spans; BeatTask and onProgressUpdate test getBol() the
        // same way before touching beatRanges.
        if (taal.getBol() != null) {
            beatRanges = splitBols(taal.getBol());
        }

        // The dialogs are built before the spinners and setters below, so their labels exist when
        // refreshUi runs.
        createTempoDialog();
        createVolumeDialog();
        createPitchDialog();

        tanpuraSpinner = (MaterialSpinner) findViewById(R.id.play_tanpura_spinner);
        tanpuraSpinner.setItems(tanpuraNames);
        tanpuraSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {

                // Playback stops before the swap, so loadAudio sees playing as false and only
                // recomputes the beat length without restarting.
                if (playing) {
                    stopPlayback();
                }
                selectTanpura(position);
                tanpuraResourceName = taal.tanpuraResourceName(item);
                loadAudio();
                Prefs.showToast(context, "Tanpura has been changed!");
            }
        });
        tanpuraSpinner.setSelectedIndex(Prefs.getTanpuraPosition(context));

        scaleSpinner = (MaterialSpinner) findViewById(R.id.play_scale_spinner);
        scaleSpinner.setItems(scaleNames);
        scaleSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                selectScale(position);
            }
        });
        scaleSpinner.setSelectedIndex(Prefs.getScale(context));


        // The names must be set before the first loadAudio, which resolves them.
        tablaResourceName = taal.getResourceName();
        tanpuraResourceName = taal.tanpuraResourceName(tanpuraNames[Prefs.getTanpuraPosition(context)]);

        loadAudio();

        // Replays every saved setting into the engine; setTablaTempo may switch to the slow
        // recording, and selectScale applies both the semitone and the cents pitch.
        setTablaTempo(Prefs.getTempo(context, taal.hasMultipleTempos()));
        setTanpuraTempo(Prefs.getTanpuraTempo(context));
        MusicEngine.getInstance().onChangeVolume(Prefs.getTablaVolume(context), 1);
        MusicEngine.getInstance().onChangeVolume(Prefs.getTanpuraVolume(context), 2);
        selectScale(Prefs.getScale(context));
        logSelectContent("taal-selected", taal.getName());
    }

    @Override
    protected void onDestroy() {
        Prefs.logError("On destroy called");
        if (playing) {
            stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu.FIRST is the id given to the settings item in onPrepareOptionsMenu.
        if (item.getItemId() == Menu.FIRST) {
            Prefs.logError("Show settings");
            Intent settingsIntent = new Intent(context, SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingsIntent);
        }
        return super.onOptionsItemSelected(item);
    }


    public void onPitchTuner(View view) {
        pitchDialog.show();
    }

    public void onPlay(View view) {
        if (playing) {
            stopPlayback();
        }
        else {
            startPlayback();
        }
        refreshUi();
    }

    /**
     * Polls the engine position in a loop off the UI thread and publishes a beat each time the
     * position falls inside the current beat window. Example: with msPerBeat 500 and beatIndex 2
     * the window is 1000..1500 ms; a position of 1200 publishes beat 3 and moves on to index 3. A
     * position exactly on a boundary matches neither window and is passed over until a later poll.
     * The index wraps to 0 after getMatra() beats.
     */
    public class BeatTask extends AsyncTask<String, Integer, String> {
        int beatIndex = 0;

        /**
         * Volatile because stopLoop writes it on the UI thread while doInBackground reads it on
         * the pool thread.
         */
        private volatile boolean running = true;

        @Override
        protected String doInBackground(String... strings) {
            Prefs.logError("inside background");

            Prefs.logError("perBeat: " + msPerBeat);

            while (running && !isCancelled()) {

                double pos = MusicEngine.getInstance().getPositionMs();

                double mStart = msPerBeat * beatIndex;
                double mEnd = msPerBeat * (beatIndex + 1);
                if (pos > mStart && pos < mEnd) {
                    if (taal.getBol() != null) {
                        BeatRange br = beatRanges.get(beatIndex);
                        // The values are the 1-based beat number, the span start and the span end.
                        publishProgress(beatIndex + 1, br.start, br.start + br.length);
                    }
                    else {
                        // Zeros keep the same value layout when the taal has no bols.
                        publishProgress(beatIndex + 1, 0, 0);
                    }
                    beatIndex++;

                    if (beatIndex == taal.getMatra()) {
                        beatIndex = 0;
                    }
                }

            }
            return null;
        }

        public void stopLoop() {
            running = false;
        }

        /**
         * Runs on the UI thread: bolds the current bol, shows the beat number and, if enabled,
         * vibrates for 100 ms.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (taal.getBol() != null) {
                BeatRange br = new BeatRange(values[1], values[2]);
                highlightBol(br);
            }

            ((TextView) findViewById(R.id.play_beat)).setText(values[0] + "");

            if (vibrateOnBeat) {
                vibrator.vibrate(100);
            }
        }
    }

    /**
     * Resolves both raw resources to their byte offset and length inside the APK and hands the APK
     * path with those four numbers to the engine. The order in data is tabla offset, tabla length,
     * tanpura offset, tanpura length. The beat length is then recomputed from the new duration,
     * and playback is restarted around this if it was running.
     */
    private void loadAudio() {
        //sets the players (tabla and tanpura) music engine
        int tabla = getResources().getIdentifier(tablaResourceName, "raw", getPackageName());
        int tanpura = getResources().getIdentifier(tanpuraResourceName, "raw", getPackageName());

        AssetFileDescriptor tablaDescripter = getResources().openRawResourceFd(tabla);
        AssetFileDescriptor tanpuraDescriptor = getResources().openRawResourceFd(tanpura);

        long[] data = new long[4];
        data[0] = tablaDescripter.getStartOffset();
        data[1] = tablaDescripter.getLength();
        data[2] = tanpuraDescriptor.getStartOffset();
        data[3] = tanpuraDescriptor.getLength();

        // Only the offsets and lengths are passed on, so the descriptors are closed here.
        try {
            tablaDescripter.getParcelFileDescriptor().close();
            tanpuraDescriptor.getParcelFileDescriptor().close();
        }
        catch (IOException e) {
        }

        String apk = getPackageResourcePath();
        MusicEngine.getInstance().setPlayers(apk, data);
        // Stopping first rewinds to 0 and drops the BeatTask, so the restarted task counts from
        // beat 1 against the new recording.
        if (playing) {
            stopPlayback();
            computeBeatDuration();
            startPlayback();
        }
        else {
            computeBeatDuration();
        }
    }

    /**
     * Combines scale and fine tune into one cents value: scale index 5 gives -100, and a saved +20
     * then yields -80 sent to setPitchB.
     */
    private void applyPitch() {
        int offset = 0;
        int actual_scale_offset = Prefs.getScale(context) - scaleOffset;
        offset = actual_scale_offset * 100; //convert to cents
        offset += Prefs.getPitchShiftCents(context); //add offset to it
        MusicEngine.getInstance().setPitchB(offset);
    }

    /**
     * Divides the track duration by the matra count; for example, 8000 ms over 16 matras gives 500
     * ms per beat. It repeats the query until the engine returns a nonzero duration, so the caller
     * waits until the new audio reports its length.
     */
    private void computeBeatDuration() {
        msPerBeat = 0.0;
        while (msPerBeat == 0.0) {
            //poll until the engine reports a duration
            msPerBeat = MusicEngine.getInstance().getDurationMs() / taal.getMatra();
        }
    }

    /**
     * Starts the engine and posts the notification, then creates a BeatTask only when none exists;
     * the thread pool executor lets it run alongside other AsyncTasks.
     */
    private void startPlayback() {
        MusicEngine.getInstance().onPlayPause(true);
        showNotification(taal.getName());

        playing = true;
        if (beatTask == null) {
            beatTask = new BeatTask();
            beatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Sets the loop flag and cancels the AsyncTask, then drops the reference so the next start
     * makes a fresh task at beat 0. The engine is rewound to the start to match.
     */
    private void stopPlayback() {
        MusicEngine.getInstance().onPlayPause(false);
        cancelNotification();

        playing = false;

        if (beatTask != null) {
            beatTask.stopLoop();
            beatTask.cancel(true);
            beatTask = null;
        }

        MusicEngine.getInstance().setSeekTo(0.0);
    }

    /**
     * Redraws every label from Prefs rather than from fields, so it reflects whatever the setters
     * just saved.
     */
    private void refreshUi() {
        Button playButton = (Button) findViewById(R.id.play_btn);
        if (playing) {
            playButton.setText("PAUSE");
            playButton.setSelected(true);
        }
        else {
            playButton.setText("PLAY");
            playButton.setSelected(false);
        }

        ((TextView) findViewById(R.id.play_tempolabel)).setText(String.valueOf(Prefs.getTempo(context, taal.hasMultipleTempos())));
        // The dialog labels stay null until their dialogs are built.
        if (tablaTempoLabel != null) {
            tablaTempoLabel.setText(String.valueOf(Prefs.getTempo(context, taal.hasMultipleTempos())));
        }
        if (tanpuraTempoLabel != null) {
            tanpuraTempoLabel.setText(String.valueOf(Prefs.getTanpuraTempo(context)));
        }

        int cents = Prefs.getPitchShiftCents(context);
        String absOffset = String.valueOf(cents);
        // Positive cents get an explicit "+"; negative values already carry "-".
        if (cents > 0) {
            absOffset = "+" + String.valueOf(cents);
        }
        if (pitchLabel != null) {
            pitchLabel.setText(absOffset);
        }

        ((TextView) findViewById(R.id.play_tanpuraLabel)).setText(tanpuraNames[Prefs.getTanpuraPosition(context)]);
        String scaleText = scaleNames[Prefs.getScale(context)];

        // Example: scale "C" with cents +15 shows "C (Tanpura: +15)"; at 0 only the scale name
        // shows.
        if (cents != 0) {
            ((TextView) findViewById(R.id.play_scaleLabel)).setText(scaleText + " (Tanpura: " + absOffset + ")");
        }
        else {
            ((TextView) findViewById(R.id.play_scaleLabel)).setText(scaleText);
        }
    }

    public void onVolumeChange(View view) {
        volumeDialog.show();
    }

    public void onTempoChange(View view) {
        tempoDialog.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared each time so that repeated prepares do not add the settings item twice.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Settings");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        IconicsDrawable icon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_settings)
                .color(Color.WHITE).actionBar();
        item.setIcon(icon);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every return to the front, so a vibrate change made in SettingsActivity takes
        // effect for the next beats.
        vibrateOnBeat = Prefs.isVibrate(context);
    }
}
