/*
 * Settings screen that loads each preference from Store into its widget and writes changes back,
 * either as soon as a box, radio or chip changes or, for typed times, marks and PINs, only after a
 * save button checks the input. onCreate builds the match-duration, sound and vibration controls,
 * then hands the voice, battery and bomb sections to their setup methods. The duration controls
 * are disabled while a saved match is running or paused, and the bomb controls while the bomb is
 * active. Through the startActivity, onResume and onStop overrides, the screen closes when it
 * leaves view, unless it opened the next screen itself.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsario.dominacao.core.Announcements;
import com.zalsario.dominacao.core.BombEngine;
import com.zalsario.dominacao.core.MatchEngine;
import com.zalsario.dominacao.core.PinEntry;
import com.zalsario.dominacao.core.TimeFormat;

public class SettingsActivity extends Activity {

    /**
     * Single Store used for every read and write on this screen; created in onCreate before any
     * widget is filled.
     */
    private Store store;
    private EditText editMin;
    private EditText editSec;
    private TextView volumeLabel;
    /**
     * True when the saved match state was running or paused at creation; fixed for the life of the
     * screen and checked again in saveDuration and the preset chips.
     */
    private boolean durationLocked;

    /**
     * Set by startActivity and cleared by onResume; onStop reads it to tell a trip to a screen
     * launched from here from a real exit.
     */
    private boolean returningFromSystemSettings;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_settings);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        store = new Store(this);

        final int surface = Ui.color(this, R.color.surface);
        final int line = Ui.color(this, R.color.line);
        final int yellow = Ui.color(this, R.color.yellow);
        final int blue = Ui.color(this, R.color.blue);

        editMin = findViewById(R.id.editMinutes);
        editSec = findViewById(R.id.editSeconds);
        // Fills the fields from the stored duration before the lock is known, so a locked screen
        // still shows the current value.
        showDuration(store.duration());

        // Partida salva em andamento ou pausada trava a configuração do tempo.
        int state = store.savedState();
        // This must run before the presets loop below, which reads durationLocked to disable the
        // chips. Any other saved state leaves the duration editable.
        durationLocked = state == MatchEngine.STATE_RUNNING || state == MatchEngine.STATE_PAUSED;

        // Presets de tempo.
        LinearLayout presets = findViewById(R.id.presets);
        // Preset values in minutes; each chip shows the bare number and turns it into milliseconds
        // on click.
        final int[] minutes = {5, 10, 15, 20, 30, 45, 60};
        for (int i = 0; i < minutes.length; i++) {
            final int value = minutes[i];
            TextView chip = new TextView(this);
            chip.setText(String.valueOf(value));
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(15);
            chip.setTextColor(Ui.color(this, R.color.text));
            Ui.setBg(chip, Ui.button(this, surface, line, line, 1));
            // Width 0 with weight 1 shares the row equally among the chips; -1 is MATCH_PARENT for
            // the height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            // Only chips after the first get a 3 dp left gap, so the row stays flush with its left
            // edge.
            lp.setMargins(i == 0 ? 0 : Ui.dp(this, 3), 0, 0, 0);
            chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // A preset only fills the two fields and saves nothing; for 45 it passes 2,700,000
                // ms, which shows as 45 and 0. The lock check also guards the case where a click
                // reaches a disabled chip.
                if (!durationLocked) showDuration(value * 60000L);
            }});
            chip.setEnabled(!durationLocked);
            presets.addView(chip, lp);
        }

        Button save = findViewById(R.id.btnSaveDuration);
        Ui.setBg(save, Ui.button(this, yellow, Ui.color(this, R.color.yellow_dark), 0, 0));
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveDuration(); }});

        // When locked, the fields, save button and preset row are disabled and dimmed to 35%, and
        // the lock notice is shown.
        if (durationLocked) {
            findViewById(R.id.durationLock).setVisibility(View.VISIBLE);
            editMin.setEnabled(false);
            editSec.setEnabled(false);
            save.setEnabled(false);
            save.setAlpha(0.35f);
            presets.setAlpha(0.35f);
        }

        // Som.
        CheckBox soundCheck = findViewById(R.id.checkSound);
        // Checkbox changes are written to Store at once; there is no save button for sound.
        soundCheck.setChecked(store.soundOn());
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { store.setSoundOn(on); }
        });

        volumeLabel = findViewById(R.id.volumeLabel);
        SeekBar seek = findViewById(R.id.seekVolume);
        // The label shows the stored value as it is, without the 5% floor that the listener
        // applies.
        seek.setProgress(store.volume());
        volumeLabel.setText(store.volume() + "%");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the stored value and the label are raised: dragging to 2 leaves the thumb
                // at 2 while the label reads 5% and 5 is stored.
                int v = Math.max(5, progress); // nunca silêncio involuntário.
                volumeLabel.setText(v + "%");
                store.setVolume(v);
            }
            public void onStartTrackingTouch(SeekBar bar) { }
            // Toca um aviso ao soltar, para o marshal "ouvir" o volume escolhido.
            public void onStopTrackingTouch(SeekBar bar) {
                // Plays the same sample as the blue test button, at the volume just stored by
                // onProgressChanged.
                Feedback.get(SettingsActivity.this).test(1);
            }
        });

        // Teste real dos três sons.
        final Feedback feedback = Feedback.get(this);
        Button testBlue  = findViewById(R.id.btnTestBlue);
        Button testYellow = findViewById(R.id.btnTestYellow);
        Button testEnd   = findViewById(R.id.btnTestEnd);
        Ui.setBg(testBlue,   Ui.button(this, blue, Ui.color(this, R.color.blue_dark), 0, 0));
        Ui.setBg(testYellow, Ui.button(this, yellow, Ui.color(this, R.color.yellow_dark), 0, 0));
        Ui.setBg(testEnd,    Ui.button(this, surface, line, Ui.color(this, R.color.finished), 1));
        // Each test button passes its own code to Feedback.test: 1 for blue, 2 for yellow, 0 for
        // the end sound.
        testBlue.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { feedback.test(1); }});
        testYellow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { feedback.test(2); }});
        testEnd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { feedback.test(0); }});

        // Vibração.
        CheckBox vibrateCheck = findViewById(R.id.checkVibrate);
        vibrateCheck.setChecked(store.vibrateOn());
        vibrateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { store.setVibrateOn(on); }
        });

        // setupVoice can use intervals and intervalViews here because field initializers run when
        // the object is built, before onCreate.
        setupVoice(surface, line, yellow);
        setupBattery();
        setupBomb();

        // Proteção por senha dos controles.
        CheckBox protect = findViewById(R.id.checkProtect);
        protect.setChecked(store.protectControls());
        protect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { store.setProtectControls(on); }
        });

        Button changePassword = findViewById(R.id.btnChangePassword);
        Ui.setBg(changePassword, Ui.button(this, surface, line, line, 1));
        changePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { PasswordDialogs.change(SettingsActivity.this); }
        });

        Button back = findViewById(R.id.btnBack);
        // The back button only calls finish; every setting has already been written by its own
        // listener or save button.
        Ui.setBg(back, Ui.button(this, Ui.color(this, R.color.running), 0xFF2A9A5C, 0, 0));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
    }

    /** Configurações dos avisos de voz. */
    private void setupVoice(int surface, int line, int yellow) {
        CheckBox voiceCap = findViewById(R.id.checkVoiceCapture);
        // Stored at once on toggle, like the other checkboxes.
        voiceCap.setChecked(store.voiceOnCapture());
        voiceCap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { store.setVoiceOnCapture(on); }
        });

        // Presets de intervalo; ao usar um, `intervalViews` pinta o destacado.
        LinearLayout row = findViewById(R.id.intervalPresets);
        // One chip per entry of intervals; its index matches intervalViews, which paintIntervals
        // walks in the same order.
        for (int i = 0; i < intervals.length; i++) {
            final int minutes = intervals[i];
            TextView chip = new TextView(this);
            // Zero is shown as "Não" and gets weight 1.4, so that wider label fits beside the
            // single-number chips.
            chip.setText(minutes == 0 ? "Não" : String.valueOf(minutes));
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(15);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, -1, minutes == 0 ? 1.4f : 1f);
            lp.setMargins(i == 0 ? 0 : Ui.dp(this, 3), 0, 0, 0);
            chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Store is written first because paintIntervals reads the chosen value back from
                // Store.
                store.setVoiceIntervalMin(minutes);
                paintIntervals(surface, line);
            }});
            // Every slot of intervalViews must be filled before the first paintIntervals call
            // below, which touches each entry.
            intervalViews[i] = chip;
            row.addView(chip, lp);
        }
        // Initial paint, so the stored interval is highlighted before any click.
        paintIntervals(surface, line);

        // Minutos restantes em que a partida avisa — digitado por quem monta.
        final EditText marks = findViewById(R.id.editMarks);
        // Shows the stored marks text; edits are only kept after SALVAR.
        marks.setText(store.voiceMarks());
        Button saveMarks = findViewById(R.id.btnSaveMarks);
        Ui.setBg(saveMarks, Ui.button(this, yellow, Ui.color(this, R.color.yellow_dark), 0, 0));
        saveMarks.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Grava a forma canônica e mostra de volta, para o campo dizer a verdade.
            String canonical = Announcements.formatMarks(
                    Announcements.parseMarks(marks.getText().toString()));
            // The canonical string is what gets stored, not the raw input; an empty result turns
            // the timed announcements off, as the toast says.
            store.setVoiceMarks(canonical);
            marks.setText(canonical);
            Ui.toast(SettingsActivity.this, canonical.length() == 0
                    ? "Avisos programados desligados."
                    : "Avisos quando faltarem " + canonical + " min.");
        }});

        // Escolha do motor: frases gravadas ou voz do celular.
        final Voice voice = Voice.get(this);
        final TextView status = findViewById(R.id.voiceStatus);
        final RadioGroup group = findViewById(R.id.radioVoice);
        // Any stored engine other than the device one selects the recorded-phrases button.
        group.check(store.voiceEngine() == Voice.ENGINE_DEVICE ? R.id.radioDevice : R.id.radioRecorded);
        showVoiceStatus(status, voice);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) {
                // The new engine is stored before Voice is notified and before showVoiceStatus,
                // which reads the engine back from Store.
                store.setVoiceEngine(id == R.id.radioDevice
                        ? Voice.ENGINE_DEVICE : Voice.ENGINE_RECORDED);
                // Avisa a voz da troca de motor.
                voice.onEngineChanged();
                showVoiceStatus(status, voice);
            }
        });

        Button test = findViewById(R.id.btnTestVoice);
        Ui.setBg(test, Ui.button(this, surface, line, line, 1));
        test.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The status is refreshed on each test, since the device voice may have finished
            // loading since the screen opened.
            showVoiceStatus(status, voice);
            // Speaks a sample periodic announcement built for 600,000 ms (10 minutes), passing 1
            // and then 0L as the other arguments.
            voice.say(Announcements.periodicClips(10 * 60 * 1000L, 1),
                    Announcements.periodicText(10 * 60 * 1000L, 1), 0L);
        }});
    }

    /**
     * Interval presets in minutes, where 0 is the "Não" chip; the order sets the chip order.
     */
    private final int[] intervals = {0, 1, 2, 3, 5, 10, 15};
    /**
     * Filled by setupVoice; indexed the same as intervals.
     */
    private final TextView[] intervalViews = new TextView[intervals.length];

    /** Destaca só o interruptor do intervalo escolhido. */
    private void paintIntervals(int surface, int line) {
        // If the stored interval is not in intervals, no chip is highlighted.
        int chosen = store.voiceIntervalMin();
        int yellow = Ui.color(this, R.color.yellow);
        for (int i = 0; i < intervals.length; i++) {
            // The chosen chip gets a yellow fill and border and on_yellow text; the rest get
            // surface, line and normal text.
            boolean on = intervals[i] == chosen;
            Ui.setBg(intervalViews[i], Ui.button(this,
                    on ? yellow : surface, on ? Ui.color(this, R.color.yellow_dark) : line,
                    on ? yellow : line, 1));
            intervalViews[i].setTextColor(on
                    ? Ui.color(this, R.color.on_yellow) : Ui.color(this, R.color.text));
        }
    }

    /** Diz, em português claro, se a voz escolhida está de fato disponível. */
    private void showVoiceStatus(TextView status, Voice voice) {
        // With the recorded engine the status line is hidden, since only the device voice can be
        // missing.
        if (store.voiceEngine() != Voice.ENGINE_DEVICE) {
            status.setVisibility(View.GONE);
            return;
        }
        status.setVisibility(View.VISIBLE);
        // A failure is checked before availability, so once deviceVoiceFailed is true the fallback
        // notice wins; with neither flag set, the voice is treated as still loading.
        if (voice.deviceVoiceFailed()) {
            status.setText("Este celular não tem voz em português instalada. Será usada a "
                    + "voz gravada. Para instalar: Configurações › Idioma e entrada › "
                    + "Conversão de texto em voz.");
        } else if (voice.deviceVoiceAvailable()) {
            status.setText("Voz do celular em português pronta.");
        } else {
            status.setText("Carregando a voz do celular… toque em TESTAR VOZ em alguns segundos.");
        }
    }

    /** Escolhas dos três tempos da bomba, modo do PIN e regras. */
    private void setupBomb() {
        // Ui.card styles the bomb section container.
        Ui.card(findViewById(R.id.sectionBomb));

        final EditText game = findViewById(R.id.editBombGame);
        final EditText timer = findViewById(R.id.editBombTimer);
        final EditText action = findViewById(R.id.editBombAction);
        // Game time is shown in whole minutes and the other two in whole seconds; integer division
        // drops any remainder, so 90,500 ms of game time shows as 1.
        game.setText(String.valueOf(store.bombGameMs() / 60000L));
        timer.setText(String.valueOf(store.bombTimerMs() / 1000L));
        action.setText(String.valueOf(store.bombActionMs() / 1000L));

        // Atalhos por toque.
        chipRow(R.id.chipsBombGame, new int[]{10, 15, 20, 30, 45, 60},
                new String[]{"10", "15", "20", "30", "45", "60"},
                new IntPick() { public void pick(int n) { game.setText(String.valueOf(n)); } });
        // Values are seconds even where the label reads as minutes: "1:30" writes 90 and "3min"
        // writes 180.
        chipRow(R.id.chipsBombTimer, new int[]{30, 45, 60, 90, 120, 180},
                new String[]{"30s", "45s", "1min", "1:30", "2min", "3min"},
                new IntPick() { public void pick(int n) { timer.setText(String.valueOf(n)); } });
        chipRow(R.id.chipsBombAction, new int[]{3, 5, 8, 10, 15},
                new String[]{"3s", "5s", "8s", "10s", "15s"},
                new IntPick() { public void pick(int n) { action.setText(String.valueOf(n)); } });

        Button saveTimes = findViewById(R.id.btnSaveBombTimes);
        Ui.setBg(saveTimes, Ui.button(this, Ui.color(this, R.color.yellow),
                Ui.color(this, R.color.yellow_dark), 0, 0));
        saveTimes.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Non-numeric text becomes 0 through parse and then fails its range check; typing
            // "1:30" by hand gives 0 and shows the timer error.
            long gameMin = parse(game), actionSec = parse(action);
            long timerSec = parse(timer);
            // Checks run game, timer, action and stop at the first bad field, so only one error
            // shows per click and nothing is stored until all three pass.
            if (gameMin < 1 || gameMin > 600) { game.setError("De 1 a 600 minutos"); return; }
            if (timerSec < 10 || timerSec > 3600) { timer.setError("De 10 a 3600 segundos"); return; }
            if (actionSec < 1 || actionSec > 60) { action.setError("De 1 a 60 segundos"); return; }
            // Converted back to milliseconds: 45 minutes stores 2,700,000, 90 seconds stores
            // 90,000.
            store.setBombGameMs(gameMin * 60000L);
            store.setBombTimerMs(timerSec * 1000L);
            store.setBombActionMs(actionSec * 1000L);
            Ui.toast(SettingsActivity.this, "Tempos salvos: partida " + gameMin + " min, bomba "
                    + timerSec + " s, ação " + actionSec + " s.");
        }});

        final RadioGroup attack = findViewById(R.id.radioAttack);
        // Stored team 2 selects yellow; any other value selects blue, and the listener writes only
        // 1 or 2.
        attack.check(store.bombAttackTeam() == 2
                ? R.id.radioAttackYellow : R.id.radioAttackBlue);
        attack.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) {
                store.setBombAttackTeam(id == R.id.radioAttackYellow ? 2 : 1);
            }
        });

        final RadioGroup pinMode = findViewById(R.id.radioPinMode);
        pinMode.check(store.bombSeparatePins() ? R.id.radioPinSeparate : R.id.radioPinShared);
        pinMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) {
                // The mode is stored before refreshPins, which reads it to choose which PIN
                // buttons to show.
                store.setBombSeparatePins(id == R.id.radioPinSeparate);
                refreshPins();
            }
        });

        // The three arrays are matched by index: the shared PIN, then blue and
        // yellow, the same slots pinState uses.
        int[] pinSlots = {Store.PIN_SHARED, Store.PIN_BLUE, Store.PIN_YELLOW};
        // Button ids for the three PIN slots, in the same order as pinSlots.
        int[] pinButtons = {R.id.btnPinShared, R.id.btnPinBlue, R.id.btnPinYellow};
        final String[] pinNames = {"senha única", "senha da equipe AZUL", "senha da equipe AMARELA"};
        for (int i = 0; i < pinButtons.length; i++) {
            Button b = findViewById(pinButtons[i]);
            Ui.setBg(b, Ui.button(this, Ui.color(this, R.color.surface),
                    Ui.color(this, R.color.line), Ui.color(this, R.color.line), 1));
            // Copied to final locals so each click listener keeps its own slot and label.
            final int slot = pinSlots[i];
            final String label = pinNames[i];
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                askBombPin(slot, label);
            }});
        }
        // Initial status, drawn after the PIN buttons are set up.
        refreshPins();

        final int[] attemptValues = {1, 2, 3, 5, 0}; // 0 = sem limite
        // Kept in a field rather than a local because the pick callback is created before chipRow
        // returns the chips; the field is read at click time, after assignment.
        attemptChips = chipRow(R.id.chipsAttempts, attemptValues,
                new String[]{"1", "2", "3", "5", "Sem limite"}, new IntPick() {
                    public void pick(int n) {
                        store.setBombMaxAttempts(n);
                        // Stores first, then repaints from the picked value, so the highlight
                        // moves to the clicked chip.
                        paintChips(attemptChips, attemptValues, n);
                    }
                });
        // Initial highlight from Store; a stored limit not among attemptValues leaves every chip
        // plain.
        paintChips(attemptChips, attemptValues, store.bombMaxAttempts());

        RadioGroup rule = findViewById(R.id.radioRule);
        int ruleNow = store.bombTimeUpRule();
        // Defense and attack rules map to their own buttons; any other stored rule selects the
        // continue button.
        rule.check(ruleNow == BombEngine.RULE_DEFENSE ? R.id.radioRuleDefense
                : ruleNow == BombEngine.RULE_ATTACK ? R.id.radioRuleAttack
                : R.id.radioRuleContinue);
        rule.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup g, int id) {
                // Any button other than defense or attack stores RULE_CONTINUE.
                store.setBombTimeUpRule(id == R.id.radioRuleDefense ? BombEngine.RULE_DEFENSE
                        : id == R.id.radioRuleAttack ? BombEngine.RULE_ATTACK
                        : BombEngine.RULE_CONTINUE);
            }
        });

        CheckBox pause = findViewById(R.id.checkBombPause);
        // Both bomb checkboxes store their value at once.
        pause.setChecked(store.bombAllowPause());
        pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { store.setBombAllowPause(on); }
        });

        CheckBox tick = findViewById(R.id.checkBombTick);
        tick.setChecked(store.bombTickBeep());
        tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) { store.setBombTickBeep(on); }
        });

        Button testSounds = findViewById(R.id.btnTestBombSounds);
        Ui.setBg(testSounds, Ui.button(this, Ui.color(this, R.color.surface),
                Ui.color(this, R.color.line), Ui.color(this, R.color.finished), 1));
        // Plays the full bomb sound sequence; see testBombSounds.
        testSounds.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            testBombSounds();
        }});

        // Com a bomba ativa, os controles da bomba ficam travados.
        if (BombController.get(this).isActive()) {
            findViewById(R.id.bombLock).setVisibility(View.VISIBLE);
            View controls = findViewById(R.id.bombControls);
            // Disables the whole bomb controls subtree, including the chips added by chipRow, so
            // no listener or save button can change a running bomb's settings.
            setEnabledDeep(controls, false);
            controls.setAlpha(0.4f);
        }
    }

    private TextView[] attemptChips;

    /** Callback de seleção dos atalhos. */
    private interface IntPick { void pick(int value); }

    /** Monta uma fileira de atalhos numéricos; devolve as pastilhas para repintar. */
    private TextView[] chipRow(int containerId, int[] values, String[] labels, final IntPick pick) {
        // Fills the row in place; labels must have at least as many entries as values, since
        // labels[i] is read for each value.
        LinearLayout row = findViewById(containerId);
        TextView[] chips = new TextView[values.length];
        int surface = Ui.color(this, R.color.surface), line = Ui.color(this, R.color.line);
        for (int i = 0; i < values.length; i++) {
            final int value = values[i];
            TextView chip = new TextView(this);
            chip.setText(labels[i]);
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(14);
            chip.setTextColor(Ui.color(this, R.color.text));
            Ui.setBg(chip, Ui.button(this, surface, line, line, 1));
            // Equal widths in the row, with the 3 dp gap left of every chip but the first, as in
            // the duration presets.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            lp.setMargins(i == 0 ? 0 : Ui.dp(this, 3), 0, 0, 0);
            chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Each chip reports its numeric value, not its label, to the callback.
                pick.pick(value);
            }});
            chips[i] = chip;
            row.addView(chip, lp);
        }
        // The returned array is index-matched to values, as paintChips expects.
        return chips;
    }

    /**
     * chips and values must be the same length and in the same order; only entries equal to chosen
     * are highlighted.
     */
    private void paintChips(TextView[] chips, int[] values, int chosen) {
        int surface = Ui.color(this, R.color.surface), line = Ui.color(this, R.color.line);
        int yellow = Ui.color(this, R.color.yellow);
        for (int i = 0; i < chips.length; i++) {
            boolean on = values[i] == chosen;
            Ui.setBg(chips[i], Ui.button(this, on ? yellow : surface,
                    on ? Ui.color(this, R.color.yellow_dark) : line, on ? yellow : line, 1));
            chips[i].setTextColor(on ? Ui.color(this, R.color.on_yellow)
                    : Ui.color(this, R.color.text));
        }
    }

    /** Mostra, modo por modo, se a(s) senha(s) necessária(s) está definida. */
    private void refreshPins() {
        // In separate mode only the blue and yellow buttons show; in shared mode only the shared
        // one, so the hidden slot cannot be edited.
        boolean sep = store.bombSeparatePins();
        findViewById(R.id.btnPinShared).setVisibility(sep ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnPinBlue).setVisibility(sep ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnPinYellow).setVisibility(sep ? View.VISIBLE : View.GONE);
        TextView status = findViewById(R.id.pinStatus);
        status.setText(sep
                ? "Azul: " + pinState(Store.PIN_BLUE) + "   ·   "
                + "Amarela: " + pinState(Store.PIN_YELLOW)
                : "Senha única: " + pinState(Store.PIN_SHARED));
        // Green (running) when Store reports the PINs needed by the current mode as ready,
        // otherwise the paused color.
        status.setTextColor(Ui.color(this,
                store.bombPinsReady() ? R.color.running : R.color.paused));
    }

    private String pinState(int slot) {
        // Shows only whether a PIN is set and its digit count, never the PIN itself.
        return store.hasBombPin(slot)
                ? "definida (" + store.bombPinLength(slot) + " dígitos)" : "NÃO DEFINIDA";
    }

    /** Pede a senha em dupla entrada. */
    private void askBombPin(final int slot, String label) {
        // Dialog content: a vertical box with 20 dp side and 12 dp top padding holding the two PIN
        // fields.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 20);
        box.setPadding(p, Ui.dp(this, 12), p, 0);
        final EditText first = pinField(box, "Nova senha (4 a 8 dígitos)");
        final EditText again = pinField(box, "Repita a senha");

        final AlertDialog d = Ui.dialog(this)
                .setTitle("Definir " + label)
                .setView(box)
                .setPositiveButton("SALVAR", null) // null: o clique valida antes de fechar
                .setNegativeButton("CANCELAR", null)
                .create();
        // Asks for the soft keyboard to open with the dialog; the window can be null, hence the
        // check.
        if (d.getWindow() != null) {
            d.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The positive button exists only once the dialog is shown, so its handler is replaced
        // here; replacing it stops the click from closing the dialog by itself, which lets failed
        // checks keep it open.
        d.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface x) {
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() { public void onClick(View v) {
                    String pin = first.getText().toString();
                    String conf = again.getText().toString();
                    // Only the first field is checked against PinEntry; a valid first entry that
                    // differs from the second fails the match check instead.
                    if (!PinEntry.isValidPin(pin)) {
                        first.setError("Use de 4 a 8 dígitos (0–9)");
                        return;
                    }
                    if (!pin.equals(conf)) {
                        // On a mismatch only the second field is cleared, so the user retypes just
                        // the confirmation.
                        again.setText("");
                        again.setError("As senhas não conferem");
                        return;
                    }
                    // Save, close, then refresh so the status line shows the new digit count at
                    // once.
                    store.setBombPin(slot, pin);
                    d.dismiss();
                    refreshPins();
                    Ui.toast(SettingsActivity.this, "Senha salva.");
                }});
        }});
        d.show();
    }

    /** Campo da dupla entrada: numérico e de tamanho limitado. */
    private EditText pinField(LinearLayout box, String hint) {
        EditText pin = new EditText(this);
        pin.setHint(hint);
        pin.setSingleLine(true);
        // Number keypad with masked digits.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Typing stops at 8 characters; the 4-digit minimum is enforced only by
        // PinEntry.isValidPin on save.
        pin.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(8)});
        pin.setTextSize(20);
        box.addView(pin, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return pin;
    }

    /** Toca em sequência todos os sons da bomba. */
    private void testBombSounds() {
        final Feedback fb = Feedback.get(this);
        // events and names are index-matched; ten entries, one toast each.
        final int[] events = {Feedback.ARMING, Feedback.PIN_READY, Feedback.ARMED,
                Feedback.BEEP, Feedback.WRONG_PIN, Feedback.DISARMING, Feedback.DISARMED,
                Feedback.WIN_DEFENSE, Feedback.EXPLOSION, Feedback.WIN_ATTACK};
        final String[] names = {"Armando", "Senha liberada", "Bomba armada", "Bipe",
                "Senha incorreta", "Desarmando", "Bomba desarmada",
                "Vitória da defesa", "Detonação", "Vitória do ataque"};
        // Handler created on the UI thread, so each step runs there.
        Handler h = new Handler();
        for (int i = 0; i < events.length; i++) {
            final int k = i;
            // Step i runs i × 1.9 s after the click: the first at once, the tenth at 17,100 ms.
            h.postDelayed(new Runnable() { public void run() {
                // The posts are never removed, so steps that fire after the screen starts
                // finishing are skipped here.
                if (isFinishing()) return;
                fb.event(events[k]);
                Ui.toast(SettingsActivity.this, (k + 1) + "/" + events.length + ": " + names[k]);
            }}, i * 1900L); // um som a cada 1,9 s
        }
    }

    /**
     * Recurses through every child, so nested containers and their widgets are all disabled, not
     * just the top view.
     */
    private static void setEnabledDeep(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) setEnabledDeep(g.getChildAt(i), enabled);
        }
    }

    /** Libera o app da otimização de bateria, para a partida seguir com a tela apagada. */
    private void setupBattery() {
        // Below API 23 the battery section stays hidden and no listener is set.
        if (Build.VERSION.SDK_INT < 23) return; // a isenção só existe a partir do Android 6
        findViewById(R.id.sectionBattery).setVisibility(View.VISIBLE);
        Button request = findViewById(R.id.btnBattery);
        Ui.setBg(request, Ui.button(this, Ui.color(this, R.color.yellow),
                Ui.color(this, R.color.yellow_dark), 0, 0));
        request.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // First tries the per-app exemption request; if no activity can take it, the general
            // list, and finally a toast. Both launches go through the startActivity override, so
            // the screen stays open.
            try {
                startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException e) {
                try {
                    // Sem o diálogo direto, abre ao menos a lista.
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (RuntimeException e2) {
                    Ui.toast(SettingsActivity.this,
                            "Abra as configurações de bateria do Android manualmente.");
                }
            }
        }});
        // Sets the status line and the button's visibility from the current exemption state.
        refreshBatteryStatus();
    }

    private void refreshBatteryStatus() {
        if (Build.VERSION.SDK_INT < 23) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager is treated as not exempt.
        boolean ok = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        TextView status = findViewById(R.id.batteryStatus);
        status.setText(ok
                ? "Liberado: a partida continua contando com a tela apagada."
                : "Recomendado: libere o app para a contagem, a voz e a sirene funcionarem "
                + "com a tela apagada.");
        status.setTextColor(Ui.color(this, ok ? R.color.running : R.color.paused));
        // The request button is hidden once the app is exempt.
        findViewById(R.id.btnBattery).setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshBatteryStatus(); // o status volta fresco se o marshal ligou e voltou
        // Cleared on every return, so the next stop closes the screen unless another launch sets
        // the flag again.
        returningFromSystemSettings = false;
    }

    /** Marca que a saída foi para uma tela aberta por aqui, que não conta como sair. */
    @Override public void startActivity(Intent intent) {
        // Covers every launch made through this activity, including the battery intents; the flag
        // is set before the other screen takes over.
        returningFromSystemSettings = true;
        super.startActivity(intent);
    }

    /**
     * Ao deixar de ficar visível, a tela se fecha, exceto quando a saída foi
     * para uma tela aberta por ela mesma, como a de bateria.
     */
    @Override protected void onStop() {
        super.onStop();
        // A real exit, such as Home, ends the screen; a launched screen keeps it alive until
        // onResume clears the flag.
        if (!returningFromSystemSettings) finish();
    }

    private void showDuration(long millis) {
        // Whole seconds only, split into minutes and seconds: 754,000 ms shows 12 and 34.
        long total = millis / 1000;
        editMin.setText(String.valueOf(total / 60));
        editSec.setText(String.valueOf(total % 60));
    }

    private void saveDuration() {
        // Also guards the save path when the fields are locked.
        if (durationLocked) return; // duração travada: não mexe
        long minutes = parse(editMin);
        long seconds = parse(editSec);
        // Seconds are capped at 59, while minutes are limited only by the total checked below.
        if (seconds > 59) { editSec.setError("Máximo 59"); return; }
        // For 1 and 30 this gives 90,000 ms; an empty or non-numeric field counts as 0.
        long millis = (minutes * 60 + seconds) * 1000L;
        // Store's MIN_DURATION and MAX_DURATION bound the total; a negative entry lands below the
        // minimum.
        if (millis < Store.MIN_DURATION) { editMin.setError("Mínimo de 10 segundos"); return; }
        if (millis > Store.MAX_DURATION) { editMin.setError("Máximo de 600 minutos"); return; }
        store.setDuration(millis);
        // Confirms with the saved value written out by TimeFormat.words.
        Ui.toast(this, "Duração salva: " + TimeFormat.words(millis));
    }

    /**
     * Surrounding spaces are ignored. Anything Long.parseLong rejects, including an empty field,
     * becomes 0, as if the field held 0.
     */
    private static long parse(EditText field) {
        try {
            // Returns the parsed value as is, with no range check; each caller applies its own
            // limits.
            return Long.parseLong(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
