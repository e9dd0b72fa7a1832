/*
 * Draws the domination match screen from the engine held by MatchController and sends every button
 * press back to that controller. onResume registers this activity as the listener and forces a
 * full restyle; onPause detaches it and saves, so updates reach the views only while the screen is
 * visible. onUpdate rewrites the times and bars on every call but restyles the state-dependent
 * widgets only when the state or the point owner changes. A finished match opens ResultActivity
 * once, tracked by resultShown, which is kept across recreation through the saved bundle. Start,
 * pause, resume and reset pass through guarded, which may demand the admin password.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsario.dominacao.core.MatchEngine;
import com.zalsario.dominacao.core.TimeFormat;

/**
 * Tela da Dominação. O tempo e a regra ficam no {@link MatchController}; esta classe apenas
 * observa e desenha.
 */
public class MainActivity extends Activity implements MatchController.Listener {

    /**
     * Lets onActivityResult tell the result screen's answer apart from any other request.
     */
    private static final int REQ_RESULT = 1;

    private Store store;
    private MatchController ctl;
    private MatchEngine engine;

    private int cSurface, cLine, cText, cMuted, cBlue, cYellow, cOnYellow;
    private int cRunning, cPaused, cFinished;

    private TextView mainTimer, indicator, blueTime, yellowTime;
    private View barBlue, barNeutral, barYellow;
    private Button btnMain, btnReset;

    /**
     * -1 matches no state or owner, so the first onUpdate after creation or resume always restyles
     * everything.
     */
    private int renderedState = -1;
    private int renderedOwner = -1;
    /** O resultado desta partida encerrada já foi aberto. */
    private boolean resultShown;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // O aviso de fim abre esta tela mesmo com o celular bloqueado.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Restored so that a recreated activity for an already finished match does not open the
        // result a second time.
        resultShown = saved != null && saved.getBoolean("resultShown");

        store = new Store(this);
        ctl = MatchController.get(this);
        engine = ctl.engine();

        cSurface = Ui.color(this, R.color.surface);
        cLine = Ui.color(this, R.color.line);
        cText = Ui.color(this, R.color.text);
        cMuted = Ui.color(this, R.color.muted);
        cBlue = Ui.color(this, R.color.blue);
        cYellow = Ui.color(this, R.color.yellow);
        cOnYellow = Ui.color(this, R.color.on_yellow);
        cRunning = Ui.color(this, R.color.running);
        cPaused = Ui.color(this, R.color.paused);
        cFinished = Ui.color(this, R.color.finished);

        mainTimer = findViewById(R.id.mainTimer);
        indicator = findViewById(R.id.indicator);
        blueTime = findViewById(R.id.blueTime);
        yellowTime = findViewById(R.id.yellowTime);
        barBlue = findViewById(R.id.barBlue);
        barNeutral = findViewById(R.id.barNeutral);
        barYellow = findViewById(R.id.barYellow);
        btnMain = findViewById(R.id.btnMain);
        btnReset = findViewById(R.id.btnReset);
        Button btnBlue = findViewById(R.id.btnBlue);
        Button btnYellow = findViewById(R.id.btnYellow);
        View settings = findViewById(R.id.btnSettings);

        Ui.setBg(btnBlue, Ui.button(this, cBlue, Ui.color(this, R.color.blue_dark), 0, 0));
        Ui.setBg(btnYellow, Ui.button(this, cYellow, Ui.color(this, R.color.yellow_dark), 0, 0));
        Ui.setBg(btnReset, Ui.button(this, cSurface, cLine, cLine, 1));
        Ui.setBg(settings, Ui.button(this, cSurface, cLine, cLine, 1));

        // Os botões das equipes nunca pedem senha.
        btnBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture(MatchEngine.TEAM_BLUE);
            }
        });
        btnYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture(MatchEngine.TEAM_YELLOW);
            }
        });
        btnMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMain();
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReset();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ctl.applyStoredDuration();
        ctl.ensureBackgroundSupport();
        // Forces the next onUpdate past the unchanged-state shortcut, so colors, buttons and the
        // keep-screen-on flag are rebuilt for this visible instance.
        renderedState = -1;
        ctl.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching first stops onUpdate from touching views while hidden; save then persists the
        // controller before the screen goes away.
        ctl.setListener(null);
        ctl.save();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("resultShown", resultShown);
    }

    @Override
    public void onBackPressed() {
        // While a match is active, Back only sends the task to the background; the controller
        // keeps counting and the activity is not finished.
        if (ctl.isActive()) {
            moveTaskToBack(true);
            Ui.toast(this, "A partida continua contando em segundo plano.");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the NEW_MATCH answer from the result screen resets, and still behind the password
        // guard.
        if (request == REQ_RESULT && result == ResultActivity.RESULT_NEW_MATCH) {
            guarded("Nova partida", new Runnable() {
                @Override
                public void run() {
                    ctl.reset();
                }
            });
        }
    }

    // ----- MatchController.Listener -----

    @Override
    public void onUpdate() {
        // One timestamp for all reads keeps the countdown, both team times and the bars consistent
        // within a frame.
        long now = SystemClock.elapsedRealtime();
        int state = engine.getState();
        int owner = engine.getOwner();
        long blue = engine.getBlue(now);
        long yellow = engine.getYellow(now);

        mainTimer.setText(TimeFormat.countdown(engine.getRemaining(now)));
        blueTime.setText(TimeFormat.clock(blue));
        yellowTime.setText(TimeFormat.clock(yellow));
        weight(barBlue, blue);
        weight(barYellow, yellow);
        // The neutral bar takes the part of the duration held by neither team, clamped at zero.
        // Example: 600000 ms duration, blue 200000, yellow 100000 gives neutral 300000, so bars
        // split 2:1:3.
        weight(barNeutral, Math.max(0, engine.getDurationMs() - blue - yellow));

        // Called on every update while finished; showResult's own flag stops repeats. Any other
        // state clears the flag so the next finish opens the result again.
        if (state == MatchEngine.STATE_FINISHED) {
            showResult();
        } else {
            resultShown = false;
        }
        // O restante só muda com o estado ou com o dono do ponto.
        if (state == renderedState && owner == renderedOwner) {
            return;
        }
        renderedState = state;
        renderedOwner = owner;

        mainTimer.setTextColor(state == MatchEngine.STATE_PAUSED ? cPaused
                : state == MatchEngine.STATE_FINISHED ? cFinished : cText);
        indicator.setText(owner == MatchEngine.TEAM_BLUE ? "DOMÍNIO AZUL"
                : owner == MatchEngine.TEAM_YELLOW ? "DOMÍNIO AMARELO" : "CAMPO NEUTRO");
        // White text on blue, the on-yellow color on yellow, muted text when the field is neutral.
        indicator.setTextColor(owner == MatchEngine.TEAM_BLUE ? 0xFFFFFFFF
                : owner == MatchEngine.TEAM_YELLOW ? cOnYellow : cMuted);
        Ui.setBg(indicator, Ui.shape(owner == MatchEngine.TEAM_BLUE ? cBlue
                        : owner == MatchEngine.TEAM_YELLOW ? cYellow : cSurface,
                cLine, owner == MatchEngine.TEAM_NONE ? Ui.dp(this, 1) : 0, Ui.corner(this)));

        switch (state) {
            case MatchEngine.STATE_IDLE: styleMain("INICIAR", cRunning, true); break;
            case MatchEngine.STATE_RUNNING: styleMain("PAUSAR", cPaused, true); break;
            case MatchEngine.STATE_PAUSED: styleMain("RETOMAR", cRunning, true); break;
            // Finished (and any unknown state) disables the main button, leaving reset as the only
            // action.
            default: styleMain("ENCERRADA", cFinished, false); break;
        }
        btnReset.setText(state == MatchEngine.STATE_FINISHED ? "NOVA PARTIDA" : "REINICIAR");
        // Antes do início não há nada a reiniciar.
        btnReset.setEnabled(state != MatchEngine.STATE_IDLE);
        btnReset.setAlpha(state == MatchEngine.STATE_IDLE ? 0.35f : 1f);

        // A tela fica acesa enquanto a partida está em andamento ou pausada.
        if (state == MatchEngine.STATE_RUNNING || state == MatchEngine.STATE_PAUSED) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onCapture(int team) {
        // Only a visual pulse; the indicator text itself changes later in onUpdate when the owner
        // differs.
        Ui.pulse(indicator, 1.05f);
    }

    @Override
    public void onEnd() {
        showResult();
    }

    // ----- Ações -----

    private void capture(int team) {
        // The toast appears only when the capture is refused and the match is not running; a
        // refusal during a running match stays silent.
        if (!ctl.capture(team) && engine.getState() != MatchEngine.STATE_RUNNING) {
            Ui.toast(this, "A partida não está em andamento.");
        }
    }

    private void onMain() {
        switch (engine.getState()) {
            case MatchEngine.STATE_IDLE:
                // Starting is refused while a bomb match is active, checked before any password is
                // asked.
                if (BombController.get(this).isActive()) {
                    Ui.toast(this, "Encerre a partida do Modo Bomba antes de iniciar a Dominação.");
                    return;
                }
                guarded("Iniciar partida", new Runnable() {
                    @Override
                    public void run() {
                        ctl.start();
                    }
                });
                break;
            case MatchEngine.STATE_RUNNING:
                guarded("Pausar partida", new Runnable() {
                    @Override
                    public void run() {
                        ctl.pause();
                    }
                });
                break;
            case MatchEngine.STATE_PAUSED:
                guarded("Retomar partida", new Runnable() {
                    @Override
                    public void run() {
                        ctl.resume();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void onReset() {
        boolean ended = engine.getState() == MatchEngine.STATE_FINISHED;
        // Title, message and button text depend on whether the match has ended, but both
        // confirmations run the same guarded reset.
        Ui.dialog(this).setTitle(ended ? "Nova partida?" : "Reiniciar partida?")
                .setMessage(ended
                        ? "O resultado atual será apagado."
                        : "A partida em andamento será CANCELADA. Não é possível desfazer.")
                .setPositiveButton(ended ? "NOVA PARTIDA" : "CANCELAR E REINICIAR",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                guarded("Reiniciar partida", new Runnable() {
                                    @Override
                                    public void run() {
                                        ctl.reset();
                                    }
                                });
                            }
                        })
                .setNegativeButton("VOLTAR", null)
                .show();
    }

    /** Controles operacionais podem ser trancados por senha. */
    private void guarded(String actionLabel, Runnable action) {
        // The password is asked only when control protection is on and a password exists;
        // otherwise the action runs at once.
        if (store.protectControls() && store.hasPassword()) {
            PasswordDialogs.ask(this, actionLabel, action);
        } else {
            action.run();
        }
    }

    private void openSettings() {
        // Unlike guarded, settings always go through the password dialog. The controller is saved
        // before leaving for SettingsActivity.
        PasswordDialogs.ask(this, "Ajustes do administrador", new Runnable() {
            @Override
            public void run() {
                ctl.save();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    /** Abre o resultado uma vez por partida encerrada. */
    private void showResult() {
        // Guard that limits the result screen to once per finished match.
        if (resultShown) {
            return;
        }
        resultShown = true;
        long now = SystemClock.elapsedRealtime();
        // Team times are taken at the moment the result opens and passed by value in the intent
        // extras.
        Intent i = new Intent(this, ResultActivity.class)
                .putExtra(ResultActivity.EXTRA_DURATION, engine.getDurationMs())
                .putExtra(ResultActivity.EXTRA_BLUE, engine.getBlue(now))
                .putExtra(ResultActivity.EXTRA_YELLOW, engine.getYellow(now));
        startActivityForResult(i, REQ_RESULT);
    }

    // ----- Aparência -----

    private void styleMain(String text, int color, boolean enabled) {
        btnMain.setText(text);
        Ui.setBg(btnMain, Ui.button(this, color, color, 0, 0));
        btnMain.setEnabled(enabled);
        // A disabled main button is dimmed to 40% opacity alongside being disabled.
        btnMain.setAlpha(enabled ? 1f : 0.4f);
    }

    /** A largura de cada barra é proporcional ao tempo que ela representa. */
    private static void weight(View bar, long ms) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
        // The long millisecond value becomes a float weight; only the ratio between sibling bars
        // matters, so 200000 against 100000 draws the first bar twice as wide.
        lp.weight = ms;
        bar.setLayoutParams(lp);
    }
}
