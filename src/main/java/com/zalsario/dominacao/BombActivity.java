/*
 * Draws the bomb-mode screen while the timing and rules live in a shared controller and its
 * engine. The activity registers as the controller's listener in onResume and unregisters and
 * saves in onPause, and it repaints whenever the controller reports an update or a set of event
 * flags. render refreshes both timers on every call but redraws the header, bomb panel, central
 * panel and footer only when the state, phase, game-time-up flag or a pins-and-team key has
 * changed since the last full redraw. Taps on the action, keypad, confirm, main and reset buttons
 * go back into the controller. Start, pause, resume and reset can be held behind a password
 * dialog. While waiting to start, times, pins and the attacking team are read from the saved
 * settings instead of the engine.
 */
package com.zalsario.dominacao;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsario.dominacao.core.BombEngine;
import com.zalsario.dominacao.core.PinEntry;
import com.zalsario.dominacao.core.TimeFormat;

/**
 * Tela do Modo Bomba.
 *
 * <p>O tempo e a regra ficam fora da Activity, no {@link BombController}.
 * Esta classe apenas observa e desenha.
 */
public class BombActivity extends Activity implements BombController.Listener {

    /**
     * Created while the activity is constructed, so it posts to the main thread. Only flash posts
     * to it, which lets flash cancel a blink in progress by clearing every callback.
     */
    private final Handler handler = new Handler();

    private Store store;
    /**
     * Fetched once in onCreate, together with engine from ctl.engine(). render, the button
     * handlers and the result panel all read that same engine instance for the life of the
     * activity.
     */
    private BombController ctl;
    private BombEngine engine;

    // Cores
    private int cBg, cSurface, cLine, cText, cMuted;
    /**
     * cRedDark is a fixed value set in loadColors. All the others come from colour resources.
     */
    private int cBlue, cYellow, cOnYellow, cRunning, cPaused, cRed, cRedDark;

    // Estrutura
    private View root, teamsRow, controlsRow, bombPanel;
    private View panelActions, panelProgress, panelKeypad, panelResult;
    /**
     * The one panel out of the four that is visible. It starts null, so the first showPanel call
     * always switches. render also checks it to decide whether to feed the progress bar.
     */
    private View currentPanel;

    // Texto
    private TextView status, teamAttack, teamDefense;
    private TextView gameLabel, gameTimer, bombLabel, bombTimer, bombState;
    private TextView actionHint, progressTitle, keypadTitle;
    private TextView pinDisplay, pinMessage;
    private TextView resultWinner, resultReason, resultStats;

    // Controles
    private Button btnAction, btnMain, btnReset, btnConfirm;
    private ActionProgressView progress;

    /**
     * The starting length of 4 only holds until the keypad is first shown. render then sets the
     * length to ctl.pinLength() each time a PIN phase is entered.
     */
    private final PinEntry entry = new PinEntry(4);

    // Estado renderizado por último, para não redesenhar além do necessário.
    private int renderedPhase = -1;
    /**
     * Set to -1 in onResume. The state values run 0 to 3, so the next render cannot take its early
     * return and redraws everything.
     */
    private int renderedState = -1;
    private boolean renderedTimeUp = false;
    /**
     * Holds the "pinsReady:attackTeam" key of the last full redraw. It is compared in render so
     * that a settings change made while waiting still forces a redraw.
     */
    private String renderedPins = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The layout must be set before bindViews and buildKeypad look up views by id.
        setContentView(R.layout.activity_bomb);
        // As teclas de volume controlam o som de mídia.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Mostra a tela sobre o bloqueio e acende o visor.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        store = new Store(this);
        ctl = BombController.get(this);
        engine = ctl.engine();

        // loadColors runs first because bindViews and buildKeypad build button backgrounds from
        // the colour fields. bindViews must precede buildKeypad, whose updatePin touches
        // pinDisplay and btnConfirm.
        loadColors();
        bindViews();
        buildKeypad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ctl.ensureBackgroundSupport();
        // Changes that happened while the screen was paused never reached it, so both markers are
        // cleared to make the next render a full redraw.
        renderedState = -1;
        renderedPhase = -1;
        // The listener is attached only after the markers are cleared, so the first callback
        // already triggers a full redraw.
        ctl.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop reaching this screen before the controller is asked to save. Leaving
        // through the menu button calls finish(), which also passes through here.
        ctl.setListener(null);
        ctl.save();
    }

    /**
     * Com a partida em andamento, voltar manda o app para o segundo plano em
     * vez de encerrar a Activity.
     */
    @Override
    public void onBackPressed() {
        if (ctl.isActive()) {
            moveTaskToBack(true);
            Ui.toast(this, "A partida continua contando em segundo plano.");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUpdate() {
        // elapsedRealtime is monotonic and unaffected by wall-clock changes. The same value is
        // passed to every engine time query in one render, so all readings refer to one instant.
        render(SystemClock.elapsedRealtime());
    }

    @Override
    public void onEvents(int events) {
        // A zero mask carries no event, only a tick worth a pulse on the bomb timer. It returns
        // without rendering and leaves the redraw to onUpdate.
        if (events == 0) {
            Ui.pulse(bombTimer, 1.07f);
            return;
        }
        // A wrong PIN always wipes the typed digits. When the attempts ran out too, a toast is shown
        // and the attempts message is not rewritten.
        if ((events & BombEngine.EV_WRONG_PIN) != 0) {
            entry.clear();
            // Redraws the now-empty masked PIN and resets the confirm button's dimming.
            updatePin();
            pinMessage.setTextColor(cRed);
            if ((events & BombEngine.EV_ATTEMPTS_EXCEEDED) != 0) {
                Ui.toast(this, "Senha incorreta. Limite de tentativas atingido: refaça a contagem.");
            } else {
                pinMessage.setText(attemptsText("SENHA INCORRETA"));
            }
            Ui.shake(pinDisplay);
            // Each flash call cancels any earlier blink. If several flagged events arrive in one
            // mask, the last flash called wins, so an explosion's flash replaces a wrong-PIN flash
            // sent in the same mask.
            flash(0xFF5A1010, 2);
        }
        if ((events & BombEngine.EV_ARMED) != 0) {
            flash(0xFF6A0F0F, 4);
        }
        if ((events & BombEngine.EV_DISARMED) != 0) {
            flash(0xFF0F4A26, 6);
        }
        if ((events & BombEngine.EV_EXPLODED) != 0) {
            // 10 steps of 220 ms give five red blinks over about 2.2 s, the longest of the alerts.
            flash(0xFF7A0000, 10);
        }
        // The end flashes only when neither the explosion nor the disarm did, so two flashes never
        // cancel each other here.
        if ((events & BombEngine.EV_FINISHED) != 0
                && (events & (BombEngine.EV_EXPLODED | BombEngine.EV_DISARMED)) == 0) {
            flash(0xFF5A1010, 8);
        }
        // Tempo da partida esgotado: a tela avisa que a bomba continua ativa.
        if ((events & BombEngine.EV_GAME_TIME_UP) != 0
                && (events & BombEngine.EV_FINISHED) == 0) {
            Ui.toast(this, "Tempo da partida esgotado — a bomba continua ativa!");
            flash(0xFF5A3A00, 4);
        }
        // Runs after the toasts and flashes so that the new state is drawn in the same callback.
        render(SystemClock.elapsedRealtime());
    }

    /**
     * Works in two tiers. Timers and the progress bar change every tick and are handled before the
     * early return. Everything after it runs only when one of the four rendered markers differs.
     */
    private void render(long now) {
        // Estados: 0 aguardando, 1 em andamento, 2 pausada, 3 encerrada.
        int state = engine.getState();
        int phase = engine.getPhase();

        boolean running = state == BombEngine.STATE_RUNNING;
        boolean inProgress = running || state == BombEngine.STATE_PAUSED;
        // Running, paused or finished, the team comes from the controller. While waiting it
        // comes from the saved settings, so a team changed before the start shows up immediately.
        int attackTeam = inProgress
                ? ctl.attackTeam()
                : (state == BombEngine.STATE_FINISHED ? ctl.attackTeam() : store.bombAttackTeam());
        // Only two teams exist: an attack team of 1 gives defense 2, and any other value gives
        // defense 1.
        int defenseTeam = attackTeam == 1 ? 2 : 1;

        // ----- Cronômetros de nível 1 -----
        long gameMs = state == BombEngine.STATE_IDLE
                ? store.bombGameMs() : engine.getGameRemaining(now);
        // Skips setText when the formatted text is unchanged, so a 1-second display is not reset
        // on every tick.
        setIfChanged(gameTimer, TimeFormat.countdown(gameMs));

        // Abaixo de 10 s o cronômetro da bomba ganha décimos, para não parecer
        // congelado.
        long bombMs = state == BombEngine.STATE_IDLE
                ? store.bombTimerMs() : engine.getBombRemaining(now);
        // Tenths appear only while an active bomb is under 10 s and the match is not waiting. For
        // example, 9432 ms becomes "9,5", while 10 000 ms stays in the countdown format.
        boolean danger = engine.isBombActive() && state != BombEngine.STATE_IDLE
                && bombMs < 10_000L;
        setIfChanged(bombTimer, danger ? tenths(bombMs) : TimeFormat.countdown(bombMs));

        // ----- Barra da ação -----
        if (currentPanel == panelProgress) {
            long remaining = engine.getActionRemaining(now);
            // The fraction grows from 0 to 1 as time runs out. For example, an action of 10 000 ms
            // with 2500 ms left gives 0.75 and the label "2,5". The bar is red while arming and
            // green-running while disarming.
            float fraction = 1f - (float) remaining / engine.getActionMs();
            progress.set(fraction, tenths(remaining),
                    phase == BombEngine.BOMB_ARMING ? cRed : cRunning);
        }

        // For example, "true:1". Pin readiness and the attacking team can change in settings
        // without touching state or phase, and this key catches that case.
        String pinsKey = store.bombPinsReady() + ":" + attackTeam;
        if (state == renderedState && phase == renderedPhase
                && engine.isGameTimeUp() == renderedTimeUp
                && pinsKey.equals(renderedPins)) {
            return;
        }
        // Taken before renderedPhase is overwritten. It lets the keypad reset only on entering a
        // PIN phase, so a redraw caused by another marker does not wipe digits being typed.
        boolean phaseChanged = phase != renderedPhase;
        renderedState = state;
        renderedPhase = phase;
        renderedTimeUp = engine.isGameTimeUp();
        renderedPins = pinsKey;

        // ----- Cabeçalho -----
        switch (state) {
            case BombEngine.STATE_RUNNING: pill("EM ANDAMENTO", cRunning); break;
            case BombEngine.STATE_PAUSED: pill("PAUSADA", cPaused); break;
            case BombEngine.STATE_FINISHED: pill("ENCERRADA", cRed); break;
            default: pill("AGUARDANDO INÍCIO", cMuted); break;
        }
        team(teamAttack, "ATAQUE · " + BombController.teamName(attackTeam), attackTeam);
        team(teamDefense, "DEFESA · " + BombController.teamName(defenseTeam), defenseTeam);

        // ----- Tempo da partida -----
        if (engine.isGameTimeUp() && running) {
            // O cronômetro principal zerou, mas a bomba segue ativa.
            gameLabel.setText("TEMPO ESGOTADO\nBOMBA SEGUE ATIVA");
            gameLabel.setTextColor(cPaused);
            gameTimer.setTextColor(cPaused);
        } else {
            gameLabel.setText("TEMPO DA\nPARTIDA");
            gameLabel.setTextColor(cMuted);
            gameTimer.setTextColor(state == BombEngine.STATE_PAUSED ? cPaused : cText);
        }

        // ----- Painel da bomba -----
        int panelColor;
        int timerColor;
        int labelColor;
        String stateText;
        // Each phase fixes the state text, the panel fill and the timer and label colours. A dark
        // red panel marks phases where the bomb is live or waiting for its disarm PIN.
        switch (phase) {
            case BombEngine.BOMB_ARMING:
                stateText = "ARMANDO…"; panelColor = cSurface; timerColor = cMuted; labelColor = cPaused; break;
            case BombEngine.BOMB_DISARMING:
                stateText = "DESARMANDO…"; panelColor = cRedDark; timerColor = 0xFFFFFFFF; labelColor = cRunning; break;
            case BombEngine.BOMB_ARM_PIN:
                stateText = "AGUARDANDO SENHA PARA ARMAR"; panelColor = cSurface; timerColor = cMuted; labelColor = cPaused; break;
            case BombEngine.BOMB_ARMED:
                stateText = "BOMBA ARMADA"; panelColor = cRedDark; timerColor = 0xFFFFFFFF; labelColor = 0xFFFFFFFF; break;
            case BombEngine.BOMB_DISARM_PIN:
                stateText = "AGUARDANDO SENHA PARA DESARMAR"; panelColor = cRedDark; timerColor = 0xFFFFFFFF; labelColor = cRunning; break;
            case BombEngine.BOMB_DISARMED:
                stateText = "BOMBA DESARMADA"; panelColor = 0xFF0F3A22; timerColor = cRunning; labelColor = cRunning; break;
            case BombEngine.BOMB_EXPLODED:
                stateText = "BOMBA DETONADA"; panelColor = cRed; timerColor = 0xFFFFFFFF; labelColor = 0xFFFFFFFF; break;
            default:
                // Covers the not-armed phase and any other phase value. The wording differs only
                // for a finished match.
                if (state == BombEngine.STATE_FINISHED) {
                    stateText = "BOMBA NÃO FOI ARMADA";
                } else {
                    stateText = "BOMBA NÃO ARMADA";
                }
                panelColor = cSurface; timerColor = cMuted; labelColor = cMuted; break;
        }
        if (state == BombEngine.STATE_PAUSED) {
            stateText += " (PAUSADA)";
        }
        bombState.setText(stateText);
        bombState.setTextColor(labelColor);
        bombTimer.setTextColor(timerColor);
        // Muted text on the neutral surface, and translucent white on any coloured panel.
        bombLabel.setTextColor(panelColor == cSurface ? cMuted : 0xCCFFFFFF);

        // Only the neutral surface gets a 1 dp outline. Coloured panels get none.
        Ui.setBg(bombPanel, Ui.shape(panelColor, cLine,
                panelColor == cSurface ? Ui.dp(this, 1) : 0, Ui.corner(this)));

        // ----- Conteúdo central -----
        View target;
        // The order sets priority: a finished match always shows the result, and progress or
        // keypad show only while running. A paused match falls through to the actions panel, where
        // renderActions disables the button.
        if (state == BombEngine.STATE_FINISHED) {
            target = panelResult;
        } else if (running
                && (phase == BombEngine.BOMB_ARMING || phase == BombEngine.BOMB_DISARMING)) {
            target = panelProgress;
        } else if (running
                && (phase == BombEngine.BOMB_ARM_PIN || phase == BombEngine.BOMB_DISARM_PIN)) {
            target = panelKeypad;
        } else {
            target = panelActions;
        }
        showPanel(target);

        if (target == panelActions) {
            renderActions(state, phase, attackTeam, defenseTeam);
        }
        if (target == panelProgress) {
            boolean arming = phase == BombEngine.BOMB_ARMING;
            progressTitle.setText(arming
                    ? "ARMANDO A BOMBA… (" + BombController.teamName(attackTeam) + ")"
                    : "DESARMANDO A BOMBA… (" + BombController.teamName(defenseTeam) + ")");
            progressTitle.setTextColor(arming ? cRed : cRunning);
        }
        // The PIN length comes from the controller at this point, and the prompt shows the
        // attempts when a limit exists, for example "Digite 4 dígitos · tentativas: 0 de 3".
        if (target == panelKeypad && phaseChanged) {
            entry.setLength(ctl.pinLength());
            entry.clear();
            boolean arming = phase == BombEngine.BOMB_ARM_PIN;
            keypadTitle.setText((arming ? "SENHA PARA ARMAR · EQUIPE " : "SENHA PARA DESARMAR · EQUIPE ")
                    + BombController.teamName(arming ? attackTeam : defenseTeam));
            keypadTitle.setTextColor(arming ? cRed : cRunning);
            pinMessage.setTextColor(cMuted);
            pinMessage.setText(attemptsText("Digite " + entry.length() + " dígitos"));
            updatePin();
        }
        if (target == panelResult) {
            renderResult(now);
        }

        // ----- Rodapé -----
        boolean keypad = target == panelKeypad;
        // Start, pause and reset are hidden during PIN entry and after the end. The result panel
        // offers its own new-match and menu buttons.
        controlsRow.setVisibility(keypad || state == BombEngine.STATE_FINISHED
                ? View.GONE : View.VISIBLE);
        teamsRow.setVisibility(View.VISIBLE);
        bombLabel.setVisibility(View.VISIBLE);

        // A finished match leaves btnMain as last styled, which is harmless because the controls
        // row is hidden then.
        switch (state) {
            case BombEngine.STATE_IDLE:
                styleMain("INICIAR", cRunning, true); break;
            case BombEngine.STATE_RUNNING:
                boolean canPause = store.bombAllowPause();
                styleMain(canPause ? "PAUSAR" : "PAUSA DESATIVADA", cPaused, canPause); break;
            case BombEngine.STATE_PAUSED:
                styleMain("RETOMAR", cRunning, true); break;
            default: break;
        }
        // Antes do início não há nada a reiniciar.
        btnReset.setEnabled(state != BombEngine.STATE_IDLE);
        btnReset.setAlpha(state == BombEngine.STATE_IDLE ? 0.35f : 1f);

        // The screen stays on only while a match is running or paused, and the flag is cleared
        // once the match is waiting or finished.
        if (running || state == BombEngine.STATE_PAUSED) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Only reached while waiting, running or paused, because a finished match shows the result
     * panel instead.
     */
    private void renderActions(int state, int phase, int attackTeam, int defenseTeam) {
        // Any phase other than armed, such as disarmed, shows the arm label. It stays disabled
        // unless the phase is exactly not-armed.
        boolean armAction = phase == BombEngine.BOMB_NOT_ARMED;
        boolean disarmAction = phase == BombEngine.BOMB_ARMED;
        // The main action is enabled only while running, either to arm a bomb not armed or to
        // disarm an armed one.
        boolean enabled = state == BombEngine.STATE_RUNNING && (armAction || disarmAction);

        btnAction.setText(disarmAction ? "DESARMAR BOMBA" : "ARMAR BOMBA");
        // Green for disarm and red for arm. The pressed shade comes from darker, scaling each
        // channel to 70%.
        int color = disarmAction ? 0xFF1E8E4E : cRed;
        Ui.setBg(btnAction, Ui.button(this, color, darker(color),
                disarmAction ? 0xFF7CF0B0 : 0xFFFF9A8A, 2));
        btnAction.setEnabled(enabled);
        btnAction.setAlpha(enabled ? 1f : 0.35f);

        String hint;
        // While waiting, the hint tells whether the bomb PIN still has to be registered before
        // INICIAR can start.
        if (state == BombEngine.STATE_IDLE) {
            if (store.bombPinsReady()) {
                hint = "Toque em INICIAR para começar a partida.";
            } else {
                hint = "Cadastre a senha da bomba em AJUSTES antes de iniciar.";
            }
        } else if (state == BombEngine.STATE_PAUSED) {
            hint = "Partida pausada: nenhuma ação é permitida.";
        } else if (disarmAction) {
            // The count comes from seconds(), which uses the engine's action length once the match
            // has started, for example "DEFESA (…): 10 s de contagem + senha para desarmar."
            hint = "DEFESA (" + BombController.teamName(defenseTeam)
                    + "): " + seconds() + " de contagem + senha para desarmar.";
        } else {
            hint = "ATAQUE (" + BombController.teamName(attackTeam)
                    + "): " + seconds() + " de contagem + senha para armar.";
        }
        actionHint.setText(hint);
    }

    private void renderResult(long now) {
        // The team number comes from the controller, while the attack or defense label comes from
        // the engine's winner code.
        int winner = ctl.winnerTeam();
        // An engine attack win is labelled as an attack victory, and any other value as a defense
        // victory. The color follows the winning team: team 1 is blue, every other team is yellow.
        boolean attackWon = engine.getWinner() == BombEngine.WIN_ATTACK;

        resultWinner.setText("VITÓRIA DA EQUIPE " + BombController.teamName(winner)
                + "\n" + (attackWon ? "(ATAQUE)" : "(DEFESA)"));
        int winnerColor = winner == 1 ? cBlue : cYellow;
        resultWinner.setTextColor(winner == 1 ? 0xFFFFFFFF : cOnYellow);
        Ui.setBg(resultWinner, Ui.shape(winnerColor, 0, 0, Ui.corner(this)));

        resultReason.setText(ctl.reasonText());

        StringBuilder stats = new StringBuilder();
        stats.append("Ataque: ").append(BombController.teamName(ctl.attackTeam()))
                .append("  ·  Defesa: ").append(BombController.teamName(ctl.defenseTeam())).append('\n');
        // Elapsed match time measured at the same instant used for the timers in this render.
        stats.append("Tempo de partida jogado: ").append(TimeFormat.clock(engine.getGameElapsed(now))).append('\n');
        // Em que instante da partida a bomba foi armada.
        if (engine.getArmedAtGame() >= 0) {
            stats.append("Bomba armada aos ").append(TimeFormat.clock(engine.getArmedAtGame())).append(" de partida\n");
        }
        stats.append("Senhas incorretas: ").append(engine.getTotalWrong());
        resultStats.setText(stats.toString());
    }

    /**
     * Called on every full redraw. The early return keeps an already visible panel from fading in
     * again.
     */
    private void showPanel(View panel) {
        if (panel == currentPanel) {
            return;
        }
        View[] panels = {panelActions, panelProgress, panelKeypad, panelResult};
        for (View p : panels) {
            // Exactly one of the four panels ends up visible, and the rest are removed from layout
            // with GONE.
            p.setVisibility(p == panel ? View.VISIBLE : View.GONE);
        }
        currentPanel = panel;
        Ui.fadeIn(panel);
    }

    // ----- Ações -----

    private void onAction() {
        // An armed bomb leads to disarming and every other phase to arming. The controller may
        // refuse either action, and that refusal becomes the toast.
        boolean disarm = engine.getPhase() == BombEngine.BOMB_ARMED;
        boolean ok = disarm ? ctl.beginDisarm() : ctl.beginArm();
        if (!ok) {
            Ui.toast(this, "Ação indisponível agora.");
        }
    }

    /**
     * Key labels come from buildKeypad. The two word labels edit the entry, and any other label is
     * a single digit passed as its first character.
     */
    private void onKey(String key) {
        if (key.equals("APAGAR")) {
            entry.backspace();
        } else if (key.equals("LIMPAR")) {
            entry.clear();
        } else {
            entry.press(key.charAt(0));
        }
        // Any key press replaces a red wrong-PIN message with the neutral prompt.
        pinMessage.setTextColor(cMuted);
        pinMessage.setText(attemptsText("Digite " + entry.length() + " dígitos"));
        updatePin();
    }

    private void onConfirm() {
        // The confirm button is never disabled, so an incomplete PIN is caught here. For example,
        // length 4 with 1 digit typed shows "faltam 3 dígito(s)", in the paused colour, without
        // calling the controller.
        if (!entry.isComplete()) {
            pinMessage.setTextColor(cPaused);
            int missing = entry.length() - entry.count();
            pinMessage.setText("Senha incompleta: faltam " + missing + " dígito(s)");
            return;
        }
        String pin = entry.value();
        // The digits are wiped before the controller sees the PIN, so they are gone whatever the
        // outcome.
        entry.clear();
        updatePin();
        // Wrong-PIN feedback (red text, shake, flash) is drawn in onEvents when the EV_WRONG_PIN
        // flag arrives. It does not come from this switch.
        int result = ctl.submitPin(pin);
        // Only an accepted and a rejected PIN get a toast here. Any other result shows nothing from
        // this method.
        switch (result) {
            case BombEngine.PIN_OK:
                Ui.toast(this, "Senha correta!");
                break;
            case BombEngine.PIN_REJECTED:
                Ui.toast(this, "Senha não aceita: o tempo já tinha acabado.");
                break;
            default:
                break;
        }
    }

    private void updatePin() {
        pinDisplay.setText(entry.masked());
        boolean ready = entry.isComplete();
        // O botão fica sempre habilitado: quando falta dígito ele fica
        // esmaecido, e o toque explica o que está faltando.
        btnConfirm.setEnabled(true);
        btnConfirm.setAlpha(ready ? 1f : 0.45f);
    }

    /**
     * Prefixes a message with the attempt counter only when the engine has a positive limit. A
     * limit of 0 or less returns the base text unchanged.
     */
    private String attemptsText(String base) {
        int max = engine.getMaxAttempts();
        if (max <= 0) {
            return base;
        }
        return base + "  ·  tentativas: " + engine.getAttempts() + " de " + max;
    }

    /**
     * What the single main button does depends on the engine state. A finished match does nothing
     * here.
     */
    private void onMain() {
        switch (engine.getState()) {
            case BombEngine.STATE_IDLE:
                // Starting needs a registered PIN. The dialog mentions both teams only when
                // separate pins are configured, and it can go straight to settings.
                if (!store.bombPinsReady()) {
                    Ui.dialog(this).setTitle("Senha da bomba não cadastrada")
                            .setMessage("Antes de jogar, o administrador precisa cadastrar a senha de "
                                    + "armar/desarmar" + (store.bombSeparatePins() ? " das duas equipes" : "")
                                    + " em AJUSTES › MODO BOMBA.")
                            .setPositiveButton("ABRIR AJUSTES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    openSettings();
                                }
                            })
                            .setNegativeButton("FECHAR", null)
                            .show();
                    return;
                }
                // The bomb match cannot start while a Dominação match managed by MatchController
                // is active.
                if (MatchController.get(this).isActive()) {
                    Ui.toast(this, "Encerre a partida de Dominação antes de iniciar o Modo Bomba.");
                    return;
                }
                guarded("Iniciar partida", new Runnable() {
                    @Override
                    public void run() {
                        ctl.start();
                    }
                });
                break;
            case BombEngine.STATE_RUNNING:
                // The button is already disabled when pause is off. This repeats the same setting
                // check before pausing.
                if (!store.bombAllowPause()) {
                    Ui.toast(this, "A pausa está desativada nos ajustes do Modo Bomba.");
                    return;
                }
                guarded("Pausar partida", new Runnable() {
                    @Override
                    public void run() {
                        ctl.pause();
                    }
                });
                break;
            case BombEngine.STATE_PAUSED:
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
        // The dialog wording depends on whether a result is being discarded or a live match
        // cancelled. The same dialog serves both the reset button and the result panel's new-match
        // button.
        boolean ended = engine.getState() == BombEngine.STATE_FINISHED;
        Ui.dialog(this).setTitle(ended ? "Nova partida?" : "Reiniciar partida?")
                .setMessage(ended
                        ? "O resultado atual será apagado."
                        : "A partida, a bomba e qualquer ação em andamento serão CANCELADAS. "
                        + "Não é possível desfazer.")
                .setPositiveButton(ended ? "NOVA PARTIDA" : "CANCELAR E REINICIAR",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                // Even after confirming, the reset still passes through the
                                // password gate.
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
    private void guarded(String actionLabel, final Runnable action) {
        // A password is asked only when control protection is on and a password exists. Otherwise
        // the action runs at once, with no dialog.
        if (store.protectControls() && store.hasPassword()) {
            PasswordDialogs.ask(this, actionLabel, action);
        } else {
            action.run();
        }
    }

    /**
     * Always asks for the administrator password through PasswordDialogs, whatever the
     * control-protection setting.
     */
    private void openSettings() {
        // Salva o estado antes de abrir os ajustes.
        PasswordDialogs.ask(this, "Ajustes do administrador", new Runnable() {
            @Override
            public void run() {
                // The controller state is saved before the settings screen is launched.
                ctl.save();
                startActivity(new Intent(BombActivity.this, SettingsActivity.class));
            }
        });
    }

    /** Piscada de alerta no fundo da tela. */
    private void flash(final int color, final int times) {
        // Clears every pending blink on the handler, so a new flash restarts from its own count.
        handler.removeCallbacksAndMessages(null);
        // Even counts show the alert colour and odd counts the normal background. For example,
        // times=4 gives colour, background, colour, background at 220 ms steps, and then at 0 the
        // colour is set and immediately replaced by the background. Each call thus shows times/2
        // blinks over times×220 ms.
        root.setBackgroundColor(times % 2 == 0 ? color : cBg);
        if (times > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flash(color, times - 1);
                }
            }, 220);
        } else {
            root.setBackgroundColor(cBg);
        }
    }

    // ----- Teclado numérico -----

    private void buildKeypad() {
        LinearLayout grid = findViewById(R.id.keyGrid);
        // A 4×3 grid of labels. Single-character labels are digits, and the two word labels erase
        // one digit or all of them.
        final String[][] keys = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {"APAGAR", "0", "LIMPAR"},
        };
        int gap = getResources().getDimensionPixelSize(R.dimen.key_gap);
        float keyText = getResources().getDimension(R.dimen.key_text);
        for (int r = 0; r < keys.length; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Rows have zero height and weight 1, so they share the grid height equally. Every row
            // except the first gets a top gap.
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            rp.topMargin = r == 0 ? 0 : gap;
            for (int c = 0; c < 3; c++) {
                // Captured as final so each cell's click handler passes its own label to onKey.
                final String key = keys[r][c];
                boolean digit = key.length() == 1;
                TextView cell = new TextView(this);
                cell.setText(key);
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(digit ? cText : cMuted);
                cell.setTypeface(Typeface.DEFAULT_BOLD);
                // The word keys use half the digit text size and the muted colour so they fit in
                // the cell.
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, digit ? keyText : keyText * 0.5f);
                cell.setMinHeight(Ui.dp(this, 44));
                cell.setClickable(true);
                // Click sounds are turned off for the keypad cells.
                cell.setSoundEffectsEnabled(false);
                Ui.setBg(cell, Ui.button(this, digit ? 0xFF232A31 : cSurface, cLine, 0xFF3A4550, 1));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                cp.leftMargin = c == 0 ? 0 : gap;
                row.addView(cell, cp);
            }
            grid.addView(row, rp);
        }
        Ui.setBg(btnConfirm, Ui.button(this, cRunning, darker(cRunning), 0, 0));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        // Draws the empty PIN and the dimmed confirm button before the keypad is ever shown.
        updatePin();
    }

    // ----- Aparência -----

    private void loadColors() {
        cBg = Ui.color(this, R.color.bg);
        cSurface = Ui.color(this, R.color.surface);
        cLine = Ui.color(this, R.color.line);
        cText = Ui.color(this, R.color.text);
        cMuted = Ui.color(this, R.color.muted);
        cBlue = Ui.color(this, R.color.blue);
        cYellow = Ui.color(this, R.color.yellow);
        cOnYellow = Ui.color(this, R.color.on_yellow);
        cRunning = Ui.color(this, R.color.running);
        cPaused = Ui.color(this, R.color.paused);
        // The red used across the screen is the resource named for the finished state.
        cRed = Ui.color(this, R.color.finished);
        cRedDark = 0xFF5C1414;
    }

    private void bindViews() {
        root = findViewById(R.id.root);
        teamsRow = findViewById(R.id.teamsRow);
        controlsRow = findViewById(R.id.controlsRow);
        bombPanel = findViewById(R.id.bombPanel);
        panelActions = findViewById(R.id.panelActions);
        panelProgress = findViewById(R.id.panelProgress);
        panelKeypad = findViewById(R.id.panelKeypad);
        panelResult = findViewById(R.id.panelResult);

        status = findViewById(R.id.status);
        teamAttack = findViewById(R.id.teamAttack);
        teamDefense = findViewById(R.id.teamDefense);
        gameLabel = findViewById(R.id.gameLabel);
        gameTimer = findViewById(R.id.gameTimer);
        bombLabel = findViewById(R.id.bombLabel);
        bombTimer = findViewById(R.id.bombTimer);
        bombState = findViewById(R.id.bombState);
        actionHint = findViewById(R.id.actionHint);
        progressTitle = findViewById(R.id.progressTitle);
        keypadTitle = findViewById(R.id.keypadTitle);
        pinDisplay = findViewById(R.id.pinDisplay);
        pinMessage = findViewById(R.id.pinMessage);
        resultWinner = findViewById(R.id.resultWinner);
        resultReason = findViewById(R.id.resultReason);
        resultStats = findViewById(R.id.resultStats);

        btnAction = findViewById(R.id.btnAction);
        btnMain = findViewById(R.id.btnMain);
        btnReset = findViewById(R.id.btnReset);
        btnConfirm = findViewById(R.id.btnConfirm);
        progress = findViewById(R.id.progress);

        // These five views are only wired here and are not kept as fields.
        Button cancel = findViewById(R.id.btnCancelAction);
        Button newMatch = findViewById(R.id.btnNewMatch);
        Button menu = findViewById(R.id.btnMenu);
        View settings = findViewById(R.id.btnSettings);
        View keypadCancel = findViewById(R.id.btnKeypadCancel);

        Ui.setBg(cancel, Ui.button(this, cSurface, cLine, cLine, 1));
        Ui.setBg(menu, Ui.button(this, cSurface, cLine, cLine, 1));
        Ui.setBg(newMatch, Ui.button(this, cRunning, darker(cRunning), 0, 0));
        Ui.setBg(settings, Ui.button(this, cSurface, cLine, cLine, 1));
        Ui.setBg(keypadCancel, Ui.button(this, cSurface, cLine, cLine, 1));
        Ui.setBg(btnReset, Ui.button(this, cSurface, cLine, cLine, 1));
        Ui.card(panelResult);

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        // One handler serves both the progress panel's cancel button and the keypad's cancel
        // button.
        View.OnClickListener cancelAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctl.cancelAction();
            }
        };
        cancel.setOnClickListener(cancelAction);
        keypadCancel.setOnClickListener(cancelAction);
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
        // The result panel's new-match button goes through the same confirmation as reset.
        newMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReset();
            }
        });
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }

    /**
     * Sets the label, the background with a darker pressed shade, and the enabled flag, dimming to
     * 0.4 alpha when disabled.
     */
    private void styleMain(String text, int color, boolean enabled) {
        btnMain.setText(text);
        Ui.setBg(btnMain, Ui.button(this, color, darker(color), 0, 0));
        btnMain.setEnabled(enabled);
        btnMain.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Fills the status pill's text and outline with the state colour on the neutral surface.
     */
    private void pill(String text, int color) {
        status.setText(text);
        status.setTextColor(color);
        Ui.setBg(status, Ui.shape(cSurface, color, Ui.dp(this, 1), Ui.dp(this, 12)));
    }

    /**
     * Team 1 is blue with white text, and any other team number is yellow with its contrasting
     * text colour.
     */
    private void team(TextView view, String label, int team) {
        view.setText(label);
        boolean blue = team == 1;
        view.setTextColor(blue ? 0xFFFFFFFF : cOnYellow);
        Ui.setBg(view, Ui.shape(blue ? cBlue : cYellow, 0, 0, Ui.corner(this)));
    }

    /**
     * Before the start, the action length comes from settings, and after that from the engine.
     * Integer division truncates, so 2500 ms reads "2 s".
     */
    private String seconds() {
        long ms = engine.getState() == BombEngine.STATE_IDLE
                ? store.bombActionMs() : engine.getActionMs();
        return (ms / 1000) + " s";
    }

    /** Décimos de segundo, arredondados para cima. */
    private static String tenths(long ms) {
        // Negative values clamp to 0, and adding 99 rounds up to the next tenth. For example, 1 ms
        // gives "0,1", 9432 ms gives 95 tenths or "9,5", and 10 000 ms gives "10,0".
        long total = ((ms < 0 ? 0 : ms) + 99) / 100;
        return (total / 10) + "," + (total % 10);
    }

    private static int darker(int color) {
        // Each channel is scaled to 70% and truncated, and alpha is forced opaque. For example,
        // 0xFF1E8E4E becomes 0xFF156336 (30→21, 142→99, 78→54).
        int r = ((color >> 16) & 0xFF) * 7 / 10;
        int g = ((color >> 8) & 0xFF) * 7 / 10;
        int b = (color & 0xFF) * 7 / 10;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static void setIfChanged(TextView view, String text) {
        // Compares by characters against the current CharSequence and sets the text only when it
        // differs, so unchanged timers are not reset on every tick.
        if (!text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }
}
