package com.zalsario.dominacao;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.SiteClient;
import com.zalsario.dominacao.core.mission.SiteClient.Game;
import com.zalsario.dominacao.core.mission.SiteClient.Live;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * O jogo ao vivo, em nível de processo.
 *
 * Fica aqui o que tem de continuar com a tela bloqueada: o acompanhamento do estado, o despacho
 * dos comandos (pausar, encerrar, SOS) e os avisos sonoros.
 */
final class LiveGame {

    /** Por quanto tempo o SOS continua sendo reenviado. */
    private static final long SOS_WINDOW = 10 * 60 * 1000;
    /** Quantas vezes seguidas um estado mais antigo chega até ser aceito. */
    private static final int STALE_LIMIT = 3;
    /** Marca as consultas na fila da rede, para {@link #pollNow()} tirar só elas. */
    private static final Object POLL = new Object();

    /** Onde assistir. {@code null} quando a missão não está sincronizada. */
    static final class Watch {
        String url;
        String channel;
        String sosKey;
        int team;
        boolean organizer;
        /** A missão do organizador, para postar os comandos. */
        Mission mission;
        String name;

        /**
         * Only channel, role and team identify the match; url, SOS key and name may differ.
         * this.channel must be non-null.
         */
        boolean same(Watch other) {
            return other != null && channel.equals(other.channel)
                    && organizer == other.organizer && team == other.team;
        }
    }

    /** Quem mostra o jogo recebe aqui cada estado. */
    interface Listener {
        void onLive(SiteClient.Live live, boolean membersChanged);
    }

    private static LiveGame instance;

    /**
     * The application context is kept, so the singleton holds no Activity.
     */
    static synchronized LiveGame get(Context ctx) {
        if (instance == null) instance = new LiveGame(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** A rede roda fora da thread principal. */
    private final Handler net;
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * These fields are written on the main thread.
     */
    private Watch watch;
    private SiteClient.Live live;
    private int staleCount;
    private int pollGen;
    private boolean polling;

    /** A Activity está na frente. */
    private boolean screenOpen;
    /** Emergência já silenciada neste aparelho. */
    private String silencedAt = "";
    /** Último tempo restante visto, para detectar as viradas em {@link #tick()}. */
    private long lastRemaining = Long.MAX_VALUE;
    private boolean sosSending;

    private LiveGame(Context ctx) {
        this.ctx = ctx;
        HandlerThread thread = new HandlerThread("partida-ao-vivo");
        thread.start();
        net = new Handler(thread.getLooper());
    }

    /** O que acompanhar para a missão; {@code null} se ela não está sincronizada. */
    static Watch watchFor(Mission m, boolean organizer) {
        if (m == null || !m.synced()) return null;
        Watch w = new Watch();
        w.url = m.syncUrl;
        w.channel = m.syncChannel;
        w.sosKey = m.sosKey;
        w.name = m.name;
        w.organizer = organizer;
        int viewTeam = m.viewTeamAsObjectiveTeam();
        // The organizer, or a view team other than blue or yellow, watches as all teams.
        w.team = organizer
                || (viewTeam != Objective.TEAM_BLUE && viewTeam != Objective.TEAM_YELLOW)
                ? Objective.TEAM_ALL : viewTeam;
        w.mission = organizer ? m : null;
        return w;
    }

    /** Começa a acompanhar (idempotente para a mesma partida; a senha do SOS nova é mantida). */
    void open(Watch w) {
        if (w == null) return;
        screenOpen = true;
        // A different match starts with a clean state, including the stale count, the minute
        // baseline and the silenced emergency.
        if (!w.same(watch)) {
            watch = w;
            live = null;
            staleCount = 0;
            lastRemaining = Long.MAX_VALUE;
            silencedAt = "";
        } else {
            // A mesma partida, só reabrindo a tela; a senha do SOS e a missão podem ter sido
            // atualizadas entretanto.
            watch.sosKey = w.sosKey != null ? w.sosKey : watch.sosKey;
            watch.name = w.name;
            if (w.mission != null) watch.mission = w.mission;
        }
        // O serviço mantém o acompanhamento em segundo plano.
        MapGameService.start(ctx);
        pollNow();
    }

    /**
     * A Activity saiu de vez: com o jogo em emergência, rodando ou pausado, o acompanhamento segue
     * em segundo plano e para sozinho quando o jogo acabar; senão para já.
     */
    void closed() {
        screenOpen = false;
        if (!active()) stop();
    }

    /** Para de acompanhar e desliga o alarme e o serviço. */
    void stop() {
        watch = null;
        live = null;
        pollGen++;          // invalida qualquer resposta ainda em voo
        polling = false;
        Alarm.get(ctx).stop();
        MapGameService.stop(ctx);
    }

    boolean watching() {
        return watch != null;
    }

    Watch watch() {
        return watch;
    }

    Game game() {
        return live == null ? null : live.game;
    }

    Live live() {
        return live;
    }

    boolean organizer() {
        return watch != null && watch.organizer;
    }

    /** Jogo em emergência, rodando ou pausado. */
    boolean active() {
        Game g = game();
        return g != null && (g.emergency || g.running() || g.paused());
    }

    void addListener(Listener l) {
        // The last state is delivered even when the listener was already registered.
        if (!listeners.contains(l)) listeners.add(l);
        // Entrega já o último estado conhecido.
        if (live != null) l.onLive(live, false);
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }

    /** Consulta agora; a próxima roda o ciclo de dentro dela. */
    void pollNow() {
        final int gen = ++pollGen;
        polling = true;
        // Clearing the rounds queued under POLL leaves only the new generation's cycle running;
        // a queued command or SOS retry stays.
        net.removeCallbacksAndMessages(POLL);
        net.postAtTime(new Runnable() { public void run() { poll(gen); } }, POLL,
                SystemClock.uptimeMillis());
    }

    private long interval() {
        Game g = game();
        // Polling runs every 5 s during an emergency or while our SOS is pending, every 20 s while
        // running or paused, and every 60 s otherwise.
        if (sosSending || (g != null && g.emergency)) return 5000;
        return g != null && (g.running() || g.paused()) ? 20000 : 60000;
    }

    private void poll(final int gen) {
        final Watch w = watch;
        // This is an early exit on the network thread. The decisive check is repeated on the main
        // thread before anything is applied.
        if (w == null || gen != pollGen) return;
        Live next = null;
        try {
            next = new SiteClient(w.url, null).live(w.channel, SystemClock.elapsedRealtime());
        } catch (IOException | RuntimeException ignored) {
        }
        final Live received = next;
        main.post(new Runnable() {
            @Override public void run() {
                // A stop, a newer pollNow or a different watch makes this reply obsolete. The
                // reply is then dropped and not rescheduled.
                if (gen != pollGen || watch != w) return;
                if (received != null) apply(received);
                // Só para sozinho com o jogo já fora de emergência, rodando ou pausado, e ninguém
                // olhando.
                if (!screenOpen && !active() && game() != null) {
                    stop();
                    return;
                }
                // The next round keeps the same generation, so any later pollNow or stop ends this
                // chain.
                net.postAtTime(new Runnable() { public void run() { poll(gen); } }, POLL,
                        SystemClock.uptimeMillis() + interval());
            }
        });
    }

    /** Aplica um estado vindo do site: rede OU a resposta de um comando nosso. */
    void apply(Live next) {
        Live prev = live;
        // Estado mais antigo que o atual: mantém o atual algumas vezes antes de aceitá-lo.
        if (prev != null && prev.game != null && (next.game == null || next.game.rev < prev.game.rev)) {
            if (++staleCount < STALE_LIMIT) {
                // The loop runs over a copy so a listener can add or remove itself during the
                // callback.
                for (Listener l : new ArrayList<>(listeners)) l.onLive(prev, false);
                return;
            }
        }
        staleCount = 0;
        if (next.board == null && prev != null) next.board = prev.board;
        live = next;
        boolean membersChanged = prev == null || prev.game == null || next.game == null
                || prev.game.rev != next.game.rev
                || (next.board != null && prev.board != null && next.board.oids.size() != prev.board.oids.size());
        // Avisos e alarme saem daqui, também com a tela apagada.
        announceChanges(prev == null ? null : prev.game != null ? prev.game : new Game(), next.game);
        MapGameService.refresh(ctx);
        for (Listener l : new ArrayList<>(listeners)) l.onLive(next, membersChanged);
    }

    /** Resultado de um comando nosso: já é o estado verdadeiro do jogo. */
    void applyGame(Game g) {
        if (g == null) return;
        Live next = new Live();
        next.game = g;
        if (live != null) {
            // This copies three revs. Both revs arrays must hold at least three entries, or
            // arraycopy throws.
            System.arraycopy(live.revs, 0, next.revs, 0, 3);
            next.board = live.board;
        }
        apply(next);
    }

    private void announceChanges(Game prev, Game g) {
        if (g == null) return;
        MapSounds snd = MapSounds.get(ctx);
        Alarm alarm = Alarm.get(ctx);
        if (g.emergency) {
            boolean fresh = prev == null || !prev.emergency || !g.emergencyAt.equals(prev.emergencyAt);
            // silencedAt is set before our own SOS is applied. That emergency then opens the
            // screen without sounding the alarm.
            if (fresh && !g.emergencyAt.equals(silencedAt)) alarm.start(g);
            else if (fresh) EmergencyActivity.show(ctx);
            return;
        }
        boolean wasEmergency = prev != null && prev.emergency;
        alarm.stop();
        // Leaving an emergency is announced alone. No start or resume message is given for the
        // same update.
        if (wasEmergency) {
            snd.announce(MapSounds.UPDATED, "voz_emergencia_encerrada",
                    "Emergência encerrada. Aguardem o reinício da partida.");
            EmergencyActivity.refreshAll();
            return;
        }
        if (prev == null) {
            // Primeiro estado conhecido: só registra contra o que comparar a virada do minuto.
            lastRemaining = g.remainingAt(SystemClock.elapsedRealtime());
        } else if (g.running() && !prev.running()) {
            // A new baseline on start or resume keeps tick() from treating the paused interval as
            // a countdown.
            lastRemaining = g.remainingAt(SystemClock.elapsedRealtime());
            snd.announce(MapSounds.START,
                    prev.paused() ? "voz_partida_retomada" : "voz_partida_iniciada",
                    prev.paused() ? "Partida retomada." : "Partida iniciada. Boa sorte, operadores.");
        } else if (g.paused() && prev.running()) {
            snd.announce(MapSounds.PAUSE, "voz_partida_pausada",
                    "Atenção. Partida pausada.");
        } else if (g.ended() && !prev.ended()
                && !prev.overAt(SystemClock.elapsedRealtime() - 1)) {
            // Encerrada antes do fim do tempo; o fim pelo relógio é anunciado em tick().
            snd.announce(MapSounds.END, "voz_partida_encerrada",
                    "Fim de jogo. Partida encerrada.");
        } else if (g.durationMs > prev.durationMs && prev.durationMs > 0) {
            // Tempo acrescentado.
            lastRemaining = g.remainingAt(SystemClock.elapsedRealtime());
            snd.announce(MapSounds.UPDATED, "voz_tempo_acrescentado",
                    "Tempo de jogo acrescentado.");
        }
    }

    /** Anuncia os últimos minutos e o fim do tempo da partida. */
    void tick() {
        Game g = game();
        // The countdown applies only to a running game with a fixed duration.
        if (g == null || !g.running() || g.durationMs <= 0) return;
        long remaining = g.remainingAt(SystemClock.elapsedRealtime());
        long was = lastRemaining;
        lastRemaining = remaining;
        // Without a previous reading, or once time was already past zero, this only records the
        // value.
        if (was == Long.MAX_VALUE || was < 0) return;
        MapSounds snd = MapSounds.get(ctx);
        // The lowest threshold is checked first, and only one announcement is made per tick.
        if (cross(was, remaining, 0)) {
            // O tempo acabou: avisa e confirma com o site.
            snd.announce(MapSounds.END, "voz_partida_encerrada",
                    "Fim de jogo. Partida encerrada.");
            pollNow();
        } else if (cross(was, remaining, 60 * 1000)) {
            snd.announce(MapSounds.ALERT, "voz_um_minuto", "Último minuto!");
        } else if (cross(was, remaining, 5 * 60 * 1000)) {
            snd.announce(MapSounds.ALERT, "voz_cinco_minutos", "Cinco minutos restantes.");
        } else if (cross(was, remaining, 10 * 60 * 1000)) {
            snd.announce(MapSounds.ALERT, "voz_dez_minutos",
                    "Atenção. Dez minutos restantes.");
        }
    }

    /** Cruzou o limite para baixo em menos de 30 s desde a última leitura. */
    private static boolean cross(long was, long now, long threshold) {
        // Example: was 11 min and now 4 min is a 7 min gap, which is at least 30 s, so nothing is
        // announced after a long silence.
        return was > threshold && now <= threshold && was - now < 30000;
    }

    // ---- ações -----------------------------------------------------------------------------

    /** Silencia o alarme da emergência atual. */
    void silence() {
        Game g = game();
        if (g != null && g.emergency) silencedAt = g.emergencyAt;
        Alarm.get(ctx).stop();
    }

    boolean canSos() {
        return watch != null && !watch.organizer && watch.sosKey != null;
    }

    /** Envia o SOS do participante, repetindo a cada 5 s enquanto não houver resposta. */
    void sendSos(final Done done) {
        final Watch w = watch;
        if (w == null || w.sosKey == null) {
            if (done != null) done.done("Este mapa não tem o botão de emergência. Peça ao "
                    + "organizador para publicar de novo.");
            return;
        }
        sosSending = true;
        final long until = SystemClock.elapsedRealtime() + SOS_WINDOW;
        // The array holds a flag the retry closure can change, so done is reported only once
        // across all retries.
        final boolean[] reported = {false};
        net.post(new Runnable() {
            @Override public void run() {
                Game result = null;
                String err = null;
                boolean retry = false;
                try {
                    result = SiteSync.sos(ctx, w.url, w.channel, w.sosKey, w.team);
                } catch (IOException e) {
                    err = e.getMessage();
                    // An IOException is retried unless the site refused the emergency. A
                    // RuntimeException is never retried.
                    retry = err == null || !err.startsWith("Emergência não aceita");
                } catch (RuntimeException e) {
                    err = e.getMessage();
                }
                // Retries stop on success, after SOS_WINDOW (10 min), or once the watched match
                // changes.
                retry = retry && result == null && SystemClock.elapsedRealtime() < until
                        && watch == w;
                final Game got = result;
                final String error = err;
                final boolean again = retry;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (got != null) {
                            sosSending = false;
                            // Our own emergency is marked silenced before it is applied, so
                            // announceChanges() does not sound the alarm for it.
                            silencedAt = got.emergencyAt;
                            applyGame(got);
                            // Confirma por voz o envio.
                            MapSounds.get(ctx).announce(-1, "voz_emergencia_enviada",
                                    "Emergência enviada. O jogo foi pausado.");
                            EmergencyActivity.show(ctx);
                        } else if (!again) {
                            sosSending = false;
                        }
                        if (!reported[0] && done != null) {
                            reported[0] = true;
                            done.done(got != null ? null
                                    : again ? "Sem sinal. O app continua tentando enviar a cada 5 "
                                            + "segundos — avise também no rádio."
                                    : error == null ? "Sem conexão." : error);
                        }
                    }
                });
                // The same runnable is posted again. Its until and reported values carry over.
                if (result == null && again) net.postDelayed(this, 5000);
            }
        });
    }

    /** Está tentando entregar um SOS que ainda não chegou ao site. */
    boolean sosPending() {
        return sosSending;
    }

    /** Envia um comando do organizador ao site. */
    void command(final String cmd, final Map<String, Object> extra, final Done done) {
        final Watch w = watch;
        if (w == null || w.mission == null) {
            if (done != null) done.done("Abra o mapa da missão.");
            return;
        }
        net.post(new Runnable() {
            @Override public void run() {
                Game result = null;
                String err = null;
                try {
                    result = SiteSync.gameCommand(ctx, w.mission, cmd, extra);
                } catch (IOException | RuntimeException e) {
                    err = e.getMessage() == null ? "Sem conexão com o site." : e.getMessage();
                }
                final Game got = result;
                final String error = err;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (got != null && watch == w) {
                            // The organizer's own SOS is silenced the same way as a participant's.
                            if ("sos".equals(cmd)) silencedAt = got.emergencyAt;
                            applyGame(got);
                        }
                        if (done != null) done.done(error);
                        // After any command, successful or not, polling restarts to resync with
                        // the site.
                        if (watch == w) pollNow();
                    }
                });
            }
        });
    }

    // ---- formatação compartilhada -----------------------------------------------------------

    static String clock(long ms) {
        // The value rounds up to whole seconds, and negatives become 0. Examples: 1 ms gives
        // 00:01, 59,001 ms gives 01:00, and 3,600,000 ms gives 1:00:00.
        long s = (Math.max(0, ms) + 999) / 1000;
        long h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%02d:%02d", m, sec);
    }

    static String status(Game g) {
        if (g == null || !g.started()) return "Partida não iniciada";
        long now = SystemClock.elapsedRealtime();
        if (g.emergency) return "EMERGÊNCIA · jogo pausado";
        // The emergency check comes before the end check, so an emergency shows even after time is
        // over.
        if (g.overAt(now)) return "FIM DE JOGO";
        String text = g.durationMs > 0 ? clock(g.remainingAt(now)) + " restantes"
                : clock(g.elapsedAt(now)) + " de jogo";
        return (g.paused() ? "PAUSADO · " : "") + text;
    }

    /** Intent que abre o app pela atividade de entrada, ou a lista de mapas na falta dela. */
    static Intent openApp(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) i = new Intent(ctx, MissionListActivity.class);
        i.setPackage(null);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return i;
    }

    /** Resultado de uma ação (null = deu certo). */
    interface Done {
        void done(String error);
    }
}
