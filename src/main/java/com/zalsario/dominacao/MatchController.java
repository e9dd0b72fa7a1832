/*
 * Keeps one process-wide MatchEngine for the domination match and drives it with a main-thread
 * tick that reschedules itself. User actions change the engine, then save it to Store, update the
 * end alarm and MatchService, and run the tick at once. The tick detects the end of the match,
 * plays periodic voice announcements, saves a snapshot every 5 s while running, and asks the
 * listener to redraw. The class also answers GameSession queries for notification text, color,
 * countdown, wake time and the end summary.
 */
package com.zalsario.dominacao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsario.dominacao.core.Announcements;
import com.zalsario.dominacao.core.MatchEngine;
import com.zalsario.dominacao.core.MatchResult;
import com.zalsario.dominacao.core.TimeFormat;

import java.util.Collections;

/** Liga o motor do jogo à tela, ao serviço e ao alarme de fim. */
public final class MatchController implements GameSession {

    public interface Listener {
        void onUpdate();
        void onCapture(int team);
        void onEnd();
    }

    /**
     * This value is both the interval between saves and the tick period when no screen is
     * attached.
     */
    private static final long SNAPSHOT_MS = 5000;
    private static final long TICK_VISIBLE_MS = 200;

    private static MatchController instance;

    /**
     * Holding the application context keeps the singleton from keeping an activity alive.
     */
    public static synchronized MatchController get(Context context) {
        if (instance == null) instance = new MatchController(context.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Store store;
    private final Feedback feedback;
    private final Voice voice;
    private final MatchEngine engine;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A non-null listener means a screen is showing; it sets the tick rate and receives the
     * callbacks.
     */
    private Listener listener;
    private long lastSnapshot;

    /**
     * This flag is persisted so that the end of a match is handled only once, even across process
     * restarts.
     */
    private boolean endAnnounced;
    /**
     * Elapsed match time of the last voice announcement; 0 means none yet, and start and reset
     * return it to 0.
     */
    private long lastAnnounced;

    private MatchController(Context ctx) {
        this.ctx = ctx;
        this.store = new Store(ctx);
        this.feedback = Feedback.get(ctx);
        this.voice = Voice.get(ctx);
        // The engine and both flags are restored from Store, so a match continues after the
        // process is recreated.
        this.engine = store.loadMatch();
        this.endAnnounced = store.endAnnounced();
        this.lastAnnounced = store.lastAnnounced();
    }

    public MatchEngine engine() { return engine; }

    public void setListener(Listener listener) {
        this.listener = listener;
        // Running the tick at once draws the current state and switches the reschedule rate to
        // match whether a screen is attached.
        tick.run();
    }

    // --- Ações ---

    public boolean start() {
        // The announcement state is reset only when the engine accepts the start.
        if (!engine.start(now())) return false;
        endAnnounced = false;
        lastAnnounced = 0;
        afterChange();
        return true;
    }

    public boolean pause() {
        // afterChange runs whether or not the engine accepted the pause.
        boolean ok = engine.pause(now());
        afterChange();
        return ok;
    }

    public boolean resume() {
        boolean ok = engine.resume(now());
        afterChange();
        return ok;
    }

    public void reset() {
        // A reset takes the duration stored in Store and silences any speech in progress.
        engine.reset(store.duration());
        endAnnounced = false;
        lastAnnounced = 0;
        voice.stop();
        afterChange();
    }

    /** Captura do ponto pela equipe. */
    public boolean capture(int team) {
        // Even a refused capture runs the tick, so the screen still refreshes.
        if (!engine.capture(team, now())) {
            tick.run();
            return false;
        }
        feedback.capture(team);
        if (store.voiceOnCapture()) {
            // The 450 ms delay lets the capture feedback play before the owner announcement.
            voice.say(Collections.singletonList(Announcements.ownerClip(team)),
                    Announcements.ownerText(team), 450);
        }
        save();
        // The service is refreshed after saving, so the notification shows the new owner.
        MatchService.refresh(ctx);
        if (listener != null) listener.onCapture(team);
        tick.run();
        return true;
    }

    /** Duração pode ser ajustada antes de dar início. */
    public void applyStoredDuration() {
        // The duration changes only while idle, and only if it differs from the stored one.
        if (engine.getState() == MatchEngine.STATE_IDLE
                && engine.getDurationMs() != store.duration()) {
            engine.setDuration(store.duration());
            save();
            tick.run();
        }
    }

    /* ---------------- Manutenção ---------------------------------------- */

    /** Garante serviço/alarme vivos durante a partida. */
    public void ensureBackgroundSupport() {
        MatchService.sync(ctx, null);
        scheduleOrCancelAlarm();
    }

    /** Força um ciclo imediato; true se a partida acabou nele. */
    public boolean tickNow() {
        // Returns true only when the match was running before this tick and finished after it.
        boolean wasRunning = engine.getState() == MatchEngine.STATE_RUNNING;
        tick.run();
        return wasRunning && engine.getState() == MatchEngine.STATE_FINISHED;
    }

    /* ---------------- Contrato GameSession -------------------------------- */

    @Override public boolean isActive() {
        int state = engine.getState();
        // Only running and paused count as active; idle and finished do not.
        return state == MatchEngine.STATE_RUNNING || state == MatchEngine.STATE_PAUSED;
    }

    @Override public boolean isRunning() {
        return engine.getState() == MatchEngine.STATE_RUNNING;
    }

    @Override public String notifTitle(long now) {
        int dominator = engine.getOwner();
        // The title names the dominating team while running, and shows the countdown while paused.
        String who = dominator == MatchEngine.TEAM_BLUE ? "Domínio AZUL"
                : dominator == MatchEngine.TEAM_YELLOW ? "Domínio AMARELO" : "Campo neutro";
        return isRunning() ? who + " — partida em andamento"
                : "Dominação pausada — faltam " + TimeFormat.countdown(engine.getRemaining(now));
    }

    @Override public String notifText(long now) {
        return "Azul " + TimeFormat.clock(engine.getBlue(now)) + "  ·  Amarelo "
                + TimeFormat.clock(engine.getYellow(now));
    }

    @Override public int notifColor() {
        int dominator = engine.getOwner();
        // A neutral field returns color 0.
        return dominator == MatchEngine.TEAM_BLUE ? MissionUi.C_BLUE
                : dominator == MatchEngine.TEAM_YELLOW ? MissionUi.C_YELLOW : 0;
    }

    @Override public long notifCountdown(long now) {
        // Returns -1 while paused, so no countdown is given.
        return isRunning() ? engine.getRemaining(now) : -1;
    }

    @Override public long wakeMs(long now) {
        return engine.getRemaining(now);
    }

    @Override public String endTitle(long now) {
        MatchResult result = result(now);
        return result.winner == MatchEngine.TEAM_BLUE ? "Fim de jogo: EQUIPE AZUL VENCEU"
                : result.winner == MatchEngine.TEAM_YELLOW ? "Fim de jogo: EQUIPE AMARELA VENCEU"
                : "Fim de jogo: EMPATE";
    }

    @Override public String endText(long now) {
        MatchResult result = result(now);
        return "Azul " + TimeFormat.clock(result.blueMs) + " ("
                + MatchResult.formatPercent(result.bluePermille) + ")  ·  Amarelo "
                + TimeFormat.clock(result.yellowMs) + " ("
                + MatchResult.formatPercent(result.yellowPermille) + ")";
    }

    @Override public Class<?> activity() { return MainActivity.class; }

    private MatchResult result(long now) {
        return new MatchResult(engine.getDurationMs(),
                engine.getBlue(now), engine.getYellow(now));
    }

    /* ---------------- Tick ------------------------------------------------ */

    /** @return milissegundos para o próximo aviso de voz (ou Long.MAX_VALUE). */
    private long checkAnnouncement(long now) {
        // due is the elapsed time of the next mark. A mark more than 5 s late, for example after
        // the device slept, passes silently, but lastAnnounced still advances. Worked example:
        // with duration 600000, due 300000 and elapsed 302000, the remaining time of 300000 (5
        // min) is spoken; at elapsed 306000 nothing is said.
        long elapsed = engine.getElapsed(now);
        long duration = engine.getDurationMs();
        long interval = 60_000L * store.voiceIntervalMin();
        long[] marks = Announcements.parseMarks(store.voiceMarks());

        long due = Announcements.next(lastAnnounced, duration, interval, marks);
        if (due >= 0 && elapsed >= due) {
            if (elapsed - due < 5_000) {   // ainda dentro da janela de 5s da marca
                voice.say(Announcements.periodicClips(duration - due, engine.getOwner()),
                        Announcements.periodicText(duration - due, engine.getOwner()), 0);
            }
            lastAnnounced = elapsed;
            store.setLastAnnounced(lastAnnounced);
            due = Announcements.next(lastAnnounced, duration, interval, marks);
        }
        // With no further mark, MAX_VALUE keeps this term from limiting the wake delay.
        return due < 0 ? Long.MAX_VALUE : due - elapsed;
    }

    private void finishMatch() {
        // The flag is set before save so the finished state is stored together with it.
        endAnnounced = true;
        save();
        // The end is handled here, so the pending end alarm is no longer needed.
        EndAlarmReceiver.cancel(ctx, EndAlarmReceiver.ID_DOMINATION);
        voice.stop();
        feedback.end();
        MatchService.sync(ctx, this);
        if (listener != null) listener.onEnd();
    }

    private void afterChange() {
        // Saving comes first so that the alarm, the service and the tick all see the persisted
        // state.
        save();
        scheduleOrCancelAlarm();
        MatchService.sync(ctx, null);
        tick.run();
    }

    private void scheduleOrCancelAlarm() {
        if (engine.getState() == MatchEngine.STATE_RUNNING) {
            EndAlarmReceiver.schedule(ctx, engine.getEndTime(), EndAlarmReceiver.ID_DOMINATION);
        } else {
            EndAlarmReceiver.cancel(ctx, EndAlarmReceiver.ID_DOMINATION);
        }
    }

    public void save() {
        // Recording the time here restarts the 5 s snapshot interval after any save.
        lastSnapshot = now();
        store.saveMatch(engine, endAnnounced);
        store.setLastAnnounced(lastAnnounced);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Removing pending posts first keeps direct calls from starting a second tick chain.
            handler.removeCallbacks(this);
            long now = now();

            // The second test catches a match already finished whose end was never announced,
            // for example one that ended while the process was dead.
            if (engine.update(now)
                    || (engine.getState() == MatchEngine.STATE_FINISHED && !endAnnounced)) {
                finishMatch();
            }

            // The tick reschedules itself only while running; in any other state it stops until an
            // action calls it again.
            if (engine.getState() == MatchEngine.STATE_RUNNING) {
                long untilNextMark = checkAnnouncement(now);
                if (now - lastSnapshot >= SNAPSHOT_MS) save();

                // Com a tela visível, a cada 200 ms; sem ela, a cada 5 s.
                long interval = listener != null ? TICK_VISIBLE_MS : SNAPSHOT_MS;
                // Worked example: with a screen attached, 120 ms remaining and the next mark 3000
                // ms away, the next tick runs in 120 ms, right at the end.
                long wake = Math.min(interval, Math.min(engine.getRemaining(now), untilNextMark));
                // The minimum of 1 ms avoids a zero or negative delay once the remaining time has
                // run out.
                handler.postDelayed(this, Math.max(1, wake));
            }

            if (listener != null) listener.onUpdate();
        }
    };

    /**
     * elapsedRealtime keeps counting during deep sleep and does not change when the wall clock is
     * adjusted.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }
}
