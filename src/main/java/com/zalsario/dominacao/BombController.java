package com.zalsario.dominacao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsario.dominacao.core.Announcements;
import com.zalsario.dominacao.core.BombEngine;
import com.zalsario.dominacao.core.BombVoice;
import com.zalsario.dominacao.core.TimeFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Controlador do Modo Bomba: mantém o BombEngine, persiste o estado no Store,
 * agenda o alarme do próximo prazo e fornece a base da notificação de status.
 * Singleton de processo.
 */
public final class BombController implements GameSession {

    /**
     * While running, state is also persisted at least every 5 s, not only on events.
     */
    private static final long SNAPSHOT_MS = 5_000L;
    private static final long TICK_VISIBLE_MS = 100L;

    private static BombController instance;

    private final Context ctx;
    private final Store store;
    private final Feedback feedback;
    private final Voice voice;

    private final BombEngine engine;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler fx = new Handler(Looper.getMainLooper());

    private Listener listener;

    private boolean endAnnounced;
    private long lastAnnounced;          // falas periódicas do tempo de jogo
    private boolean said30;
    private boolean said10;
    private long lastBeepAt;
    private long lastSnapshot;

    private BombController(Context c) {
        this.ctx = c;
        this.store = new Store(c);
        this.feedback = Feedback.get(c);
        this.voice = Voice.get(c);

        this.engine = store.loadBomb();
        this.endAnnounced = store.bombEndAnnounced();
        this.lastAnnounced = store.bombLastAnnounced();

        // Events pending in the restored engine are discarded so they are not replayed as sounds
        // after a process restart.
        engine.takeEvents();
        long now = now();
        if (engine.isBombActive()) {
            long bomb = engine.getBombRemaining(now);
            // If the restored bomb is already under a mark, that mark counts as spoken and is
            // never announced late.
            said30 = bomb < 30_000;
            said10 = bomb < 10_000;
        }
    }

    // ---- ponto de entrada ----

    public static synchronized BombController get(Context c) {
        if (instance == null) instance = new BombController(c.getApplicationContext());
        return instance;
    }

    public interface Listener {
        /** Eventos do BombEngine (0 em um beep de contagem). */
        void onEvents(int events);

        void onUpdate();
    }

    public BombEngine engine() {
        return engine;
    }

    /** Equipe atacante corrente (1 = Azul, 2 = Amarela). */
    public int attackTeam() {
        return store.bombCurrentAttack();
    }

    public int defenseTeam() {
        return attackTeam() == 1 ? 2 : 1;
    }

    /** Equipe em ação agora (defesa com a bomba armada/desarmando; ataque fora disso). */
    public int actingTeam() {
        int ph = engine.getPhase();
        // The defence acts while the bomb is armed, being disarmed or waiting for the disarm PIN
        // (see notifTitle).
        boolean defenderActing = ph == BombEngine.BOMB_ARMED
                || ph == BombEngine.BOMB_DISARMING
                || ph == BombEngine.BOMB_DISARM_PIN;
        return defenderActing ? defenseTeam() : attackTeam();
    }

    public int pinLength() {
        return store.bombPinLength(store.pinSlotFor(actingTeam()));
    }

    // ---- registro ----

    public void setListener(Listener l) {
        this.listener = l;
        // Running the tick at once gives the new listener an update and reschedules the loop at
        // the visible rate.
        tick.run();
    }

    // ---- comandos ----

    public boolean start() {
        if (engine.getState() != BombEngine.STATE_IDLE) return false;
        if (!store.bombPinsReady()) return false;
        engine.reset(store.bombGameMs(), store.bombTimerMs(), store.bombActionMs(),
                store.bombMaxAttempts(), store.bombTimeUpRule());
        // Início de partida: o atacante da rodada é a equipe configurada.
        store.setBombCurrentAttack(store.bombAttackTeam());
        engine.start(now());
        endAnnounced = false;
        lastAnnounced = 0;
        said10 = false;
        said30 = false;
        afterChange();
        return true;
    }

    public boolean pause() {
        boolean ok = engine.pause(now());
        voice.stop();
        afterChange();
        return ok;
    }

    public boolean resume() {
        boolean ok = engine.resume(now());
        lastBeepAt = now(); // não emite beep atrasado logo ao retomar
        afterChange();
        return ok;
    }

    public void reset() {
        fx.removeCallbacksAndMessages(null);
        feedback.stopEvents();
        voice.stop();
        engine.reset(store.bombGameMs(), store.bombTimerMs(), store.bombActionMs(),
                store.bombMaxAttempts(), store.bombTimeUpRule());
        endAnnounced = false;
        lastAnnounced = 0;
        said10 = false;
        said30 = false;
        afterChange();
    }

    public boolean beginArm() {
        boolean ok = engine.beginArm(now());
        afterChange();
        return ok;
    }

    public boolean beginDisarm() {
        boolean ok = engine.beginDisarm(now());
        afterChange();
        return ok;
    }

    public boolean cancelAction() {
        boolean ok = engine.cancelAction(now());
        afterChange();
        return ok;
    }

    /** Valida o PIN da equipe em ação e repassa o resultado ao motor. */
    public int submitPin(String entered) {
        long now = now();
        int team = actingTeam();
        int slot = store.pinSlotFor(team);
        // The PIN is checked against the slot of the team acting at this moment, which depends on
        // the phase.
        boolean ok = store.checkBombPin(slot, entered);
        int r = engine.submitPin(ok, now);
        afterChange();
        return r;
    }

    /** Avança o relógio agora; true se a partida terminou neste tick. */
    public boolean tickNow() {
        boolean wasRunning = engine.getState() == BombEngine.STATE_RUNNING;
        tick.run();
        // This is true only for the running-to-ended transition inside this call.
        return wasRunning && engine.getState() == BombEngine.STATE_FINISHED;
    }

    public void ensureBackgroundSupport() {
        MatchService.sync(ctx, null);
        scheduleOrCancelAlarm();
    }

    // ---- internals ----

    private void afterChange() {
        // Events are processed before save(), so an endAnnounced set by finishFeedback is
        // persisted. The tick runs last to reschedule the loop.
        processEvents(engine.takeEvents());
        save();
        scheduleOrCancelAlarm();
        MatchService.sync(ctx, null);
        tick.run();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Removing first ensures that outside calls (afterChange, setListener, tickNow) never
            // leave two pending ticks.
            handler.removeCallbacks(this);
            long now = now();
            engine.update(now);
            int ev = engine.takeEvents();
            if (ev != 0) {
                processEvents(ev);
                save();
                scheduleOrCancelAlarm();
                MatchService.refresh(ctx);
            }
            // finishFeedback guards itself with endAnnounced, so the end feedback plays once
            // however the end is reached.
            if (engine.getState() == BombEngine.STATE_FINISHED && !endAnnounced) {
                finishFeedback();
            }
            long delay = 5_000;
            // Only a running engine re-posts. When paused or ended, the loop stops until a command
            // or setListener runs the tick again.
            if (engine.getState() == BombEngine.STATE_RUNNING) {
                // Próximo tick: o menor atraso entre o prazo do motor, os beeps/voz
                // da bomba e as falas do tempo de jogo.
                delay = Math.min(delay, engine.nextDeadline() - now);
                delay = Math.min(delay, bombVoiceAndBeeps(now));
                delay = Math.min(delay, gameAnnouncements(now));
                if (now - lastSnapshot >= SNAPSHOT_MS) save();
                if (listener != null) delay = Math.min(delay, TICK_VISIBLE_MS);
                // A deadline already passed gives zero or a negative delay. The minimum of 1 ms
                // still posts the next tick.
                handler.postDelayed(this, Math.max(1, delay));
            }
            if (listener != null) listener.onUpdate();
        }
    };

    /**
     * Voz de 30s/10s e beep de contagem enquanto a bomba está ativa.
     * Devolve o atraso até o próximo beep.
     */
    private long bombVoiceAndBeeps(long now) {
        if (!engine.isBombActive()) return Long.MAX_VALUE;
        long bomb = engine.getBombRemaining(now);
        long phaseMs = engine.getBombMs();

        if (!said30 && bomb <= 30_000) {
            said30 = true;
            // Speaks only if the bomb timer is long enough and the mark is caught within 2 s. With
            // a 30 s timer, phaseMs is not above 35 000, so no 30 s call is made.
            if (phaseMs > 35_000 && bomb > 28_000) say("voz_bomba_30", 0L);
        }
        if (!said10 && bomb <= 10_000) {
            said10 = true;
            if (phaseMs > 12_000 && bomb > 8_000) say("voz_bomba_10", 0L);
        }

        if (!store.bombTickBeep()) return Long.MAX_VALUE;

        // Beeps speed up as the bomb runs down. At 20 s left they come every 1000 ms, at 4 s left
        // every 250 ms.
        long interval = bomb > 30_000 ? 1500 : bomb > 10_000 ? 1000 : bomb > 5_000 ? 500 : 250;
        if (now - lastBeepAt >= interval) {
            feedback.event(Feedback.BEEP);
            lastBeepAt = now;
            if (listener != null) listener.onEvents(0);
        }
        // Right after a beep this equals the full interval.
        return interval - (now - lastBeepAt);
    }

    /**
     * Voz periódica do tempo de JOGO: fala a marca alcançada só se o atraso for
     * menor que 5s; marcas atrasadas seguem silenciosas e nunca se repetem.
     * Devolve o atraso até a próxima marca (ou Long.MAX_VALUE se não houver).
     */
    private long gameAnnouncements(long now) {
        if (engine.getPhase() != BombEngine.BOMB_NOT_ARMED || engine.isGameTimeUp()) {
            return Long.MAX_VALUE;
        }
        long elapsed = engine.getGameElapsed(now);
        long total = engine.getGameMs();
        long intervalMs = store.voiceIntervalMin() * 60_000L;
        long[] marks = Announcements.parseMarks(store.voiceMarks());
        long next = Announcements.next(lastAnnounced, total, intervalMs, marks);
        // With the mark at 60 000 and elapsed at 63 000, late is 3000 and the mark is spoken. At
        // 66 000 it is skipped silently. Either way lastAnnounced moves past it.
        if (next >= 0 && elapsed >= next) {
            long late = elapsed - next;
            if (late < 5_000L) {
                // The time left is taken at the mark, not at now, so the spoken value is the round
                // mark value.
                long left = total - next;
                voice.say(Announcements.timeClips(left), Announcements.timeText(left), 0L);
            }
            lastAnnounced = elapsed;
            next = Announcements.next(lastAnnounced, total, intervalMs, marks);
        }
        if (next < 0) return Long.MAX_VALUE;
        return next - elapsed;
    }

    private void processEvents(int ev) {
        if (ev == 0) return;

        // An end event suppresses every other event sound in the same batch. The listener still
        // receives the full mask.
        if ((ev & BombEngine.EV_FINISHED) != 0) {
            finishFeedback();
        } else {
            if ((ev & BombEngine.EV_ARM_STARTED) != 0) {
                feedback.event(Feedback.ARMING);
                feedback.vibrate(new long[]{0L, 120L});
                say("voz_bomba_armando", 500L);
            }
            if ((ev & BombEngine.EV_DISARM_STARTED) != 0) {
                feedback.event(Feedback.DISARMING);
                feedback.vibrate(new long[]{0L, 120L});
                say("voz_bomba_desarmando", 500L);
            }
            if ((ev & BombEngine.EV_PIN_READY) != 0) {
                feedback.event(Feedback.PIN_READY);
                feedback.vibrate(new long[]{0L, 80L, 80L, 80L});
            }
            if ((ev & BombEngine.EV_ARMED) != 0) {
                feedback.event(Feedback.ARMED);
                feedback.vibrate(new long[]{0L, 400L});
                // Pushing lastBeepAt 600 ms ahead delays the first countdown beep past the armed
                // sound. The 30 s/10 s flags restart for the new bomb.
                lastBeepAt = now() + 600;
                said10 = false;
                said30 = false;
                say("voz_bomba_armada", 650L);
            }
            if ((ev & BombEngine.EV_WRONG_PIN) != 0) {
                feedback.event(Feedback.WRONG_PIN);
                feedback.vibrate(new long[]{0L, 250L, 100L, 250L});
                // When EV_ATTEMPTS_EXCEEDED comes with EV_WRONG_PIN, both the wrong-PIN and
                // action-cancelled clips play in one utterance.
                if ((ev & BombEngine.EV_ATTEMPTS_EXCEEDED) != 0) {
                    List<String> cs = Arrays.asList("voz_senha_incorreta", "voz_acao_cancelada");
                    voice.say(cs, BombVoice.text(cs), 450L);
                } else {
                    say("voz_senha_incorreta", 450L);
                }
            }
            if ((ev & BombEngine.EV_GAME_TIME_UP) != 0) {
                // Tempo esgotado: só vibração e voz, sem som de evento.
                feedback.vibrate(new long[]{0L, 500L});
                say("voz_tempo_esgotado", 0L);
            }
        }

        if (listener != null) listener.onEvents(ev);
    }

    /** Feedback de fim de partida (som, vibração e voz do resultado); roda uma só vez. */
    private void finishFeedback() {
        if (endAnnounced) return;
        endAnnounced = true;
        voice.stop(); // interrompe falas pendentes antes do resultado
        // This drops a win sound still pending from a previous finish.
        fx.removeCallbacksAndMessages(null);
        int reason = engine.getEndReason();
        // vencedor 1 = ataque, 2 = defesa
        int winSound = engine.getWinner() == BombEngine.WIN_ATTACK
                ? Feedback.WIN_ATTACK : Feedback.WIN_DEFENSE;
        long winSoundAt;
        // The win sound waits for the end sound: 1700 ms after a detonation, 750 ms after a
        // disarm, 2500 ms otherwise. The result voice follows 950 ms later, at 2650 ms for a
        // detonation.
        if (reason == BombEngine.END_EXPLODED) {
            feedback.event(Feedback.EXPLOSION);
            feedback.vibrate(new long[]{0L, 1200L, 200L, 600L});
            winSoundAt = 1_700L;
        } else if (reason == BombEngine.END_DISARMED) {
            feedback.event(Feedback.DISARMED);
            feedback.vibrate(new long[]{0L, 150L, 100L, 150L, 100L, 400L});
            winSoundAt = 750L;
        } else {
            feedback.end();
            winSoundAt = 2_500L;
        }
        fx.postDelayed(new Runnable() {
            @Override
            public void run() {
                feedback.event(winSound);
            }
        }, winSoundAt);
        // locução do resultado entra depois do som de vitória
        long resultAt = winSoundAt + 950L;
        List<String> parts = BombVoice.resultClips(reason, winnerTeam());
        voice.say(parts, BombVoice.text(parts), resultAt);
        // The match is over, so the deadline alarm is cancelled.
        EndAlarmReceiver.cancel(ctx, EndAlarmReceiver.ID_BOMB);
        save();
        MatchService.sync(ctx, this);
    }

    private void say(String key, long delayMs) {
        voice.say(Collections.singletonList(key), BombVoice.text(key), delayMs);
    }

    // ---- snapshot / alarme ----

    /** Equipe vencedora (1/2) ou 0 enquanto não houver vencedor. */
    public int winnerTeam() {
        int w = engine.getWinner();
        // The engine reports a role (1 attack, 2 defence), which is mapped here to the current
        // team.
        return w == BombEngine.WIN_ATTACK ? attackTeam()
                : w == BombEngine.WIN_DEFENSE ? defenseTeam() : 0;
    }

    private void scheduleOrCancelAlarm() {
        long deadline = engine.nextDeadline();
        // The alarm is armed only while running with a finite deadline, otherwise it is cancelled
        // so a paused or finished match is not woken.
        if (engine.getState() == BombEngine.STATE_RUNNING && deadline != Long.MAX_VALUE) {
            EndAlarmReceiver.schedule(ctx, deadline, EndAlarmReceiver.ID_BOMB);
        } else {
            EndAlarmReceiver.cancel(ctx, EndAlarmReceiver.ID_BOMB);
        }
    }

    public void save() {
        lastSnapshot = now();
        store.saveBomb(engine, endAnnounced, lastAnnounced);
    }

    private static long now() {
        // This clock is monotonic and keeps counting in deep sleep, so stored deadlines stay
        // comparable while the device sleeps.
        return SystemClock.elapsedRealtime();
    }

    // ---- helpers de exibição ----

    public static String teamName(int t) {
        // Any value other than 1 reads as AMARELA.
        return t == 1 ? "AZUL" : "AMARELA";
    }

    /** Linha curta do motivo de encerramento (para a tela final). */
    public String reasonText() {
        switch (engine.getEndReason()) {
            case BombEngine.END_DISARMED:
                return "Bomba desarmada com "
                        + TimeFormat.precise(engine.getBombLeftAtEnd()) + " restantes.";
            case BombEngine.END_EXPLODED:
                return "A bomba detonou antes de ser desarmada.";
            case BombEngine.END_TIME_NOT_ARMED:
                return "O tempo da partida acabou sem a bomba armada.";
            case BombEngine.END_TIME_ARMED_RULE:
                return "O tempo da partida acabou com a bomba armada"
                        + " (regra: " + (engine.getTimeUpRule()
                                == BombEngine.RULE_DEFENSE
                                ? "defesa vence" : "ataque vence") + ").";
            default:
                return "";
        }
    }

    // ---- GameSession: base da notificação de status ----

    @Override
    public boolean isActive() {
        int st = engine.getState();
        return st == BombEngine.STATE_RUNNING || st == BombEngine.STATE_PAUSED;
    }

    @Override
    public boolean isRunning() {
        return engine.getState() == BombEngine.STATE_RUNNING;
    }

    @Override
    public String notifTitle(long now) {
        if (!isRunning()) return "Modo Bomba pausado";
        switch (engine.getPhase()) {
            case BombEngine.BOMB_ARMING:
                return "Armando a bomba…";
            case BombEngine.BOMB_ARM_PIN:
                return "Senha para armar a bomba";
            case BombEngine.BOMB_ARMED:
                return "BOMBA ARMADA — detonação em";
            case BombEngine.BOMB_DISARMING:
                return "Desarmando a bomba…";
            case BombEngine.BOMB_DISARM_PIN:
                return "Senha para desarmar";
            default:
                return engine.isGameTimeUp()
                        ? "Tempo esgotado" : "Modo Bomba — bomba não armada";
        }
    }

    @Override
    public String notifText(long now) {
        String s = "Partida " + TimeFormat.countdown(engine.getGameRemaining(now));
        if (engine.isBombActive()) {
            s += "  ·  Bomba " + TimeFormat.countdown(engine.getBombRemaining(now));
        }
        s += "  ·  Ataque " + teamName(attackTeam());
        return s;
    }

    /** Cor de destaque dos valores na notif (vermelho quando a bomba está ativa). */
    @Override
    public int notifColor() {
        return engine.isBombActive() ? 0xFFFF3B30 : 0;
    }

    /** Contagem ao vivo: a da bomba se ativa, senão a da partida; -1 se não houver. */
    @Override
    public long notifCountdown(long now) {
        if (!isRunning()) return -1;
        if (engine.isBombActive()) return engine.getBombRemaining(now);
        if (!engine.isGameTimeUp()) return engine.getGameRemaining(now);
        return -1;
    }

    @Override
    public long wakeMs(long now) {
        return engine.getGameRemaining(now) + engine.getBombMs() + engine.getActionMs();
    }

    @Override
    public String endTitle(long now) {
        int w = winnerTeam();
        String how = engine.getWinner() == BombEngine.WIN_ATTACK ? "ataque" : "defesa";
        return "Fim de jogo: VITÓRIA DA EQUIPE " + teamName(w) + " (" + how + ")";
    }

    @Override
    public String endText(long now) {
        return reasonText();
    }

    @Override
    public Class<?> activity() {
        return BombActivity.class;
    }
}
