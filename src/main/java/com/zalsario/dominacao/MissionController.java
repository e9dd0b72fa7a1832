/*
 * Runs one process-wide session of the missions mode, either as organizer (a MissionHost served by
 * a MissionServer) or as operator (an OperatorSession, solo or networked). Each start method first
 * tears down any previous session, then sets the role, mission and map, and calls afterStart to
 * persist, start GPS, start the sync loop and ping MatchService. GPS fixes go through onFix into
 * per-objective Proximity trackers, which raise alerts and can auto-complete visits. Player and
 * organizer actions go through act or organizer. After each change, cached is rebuilt, the session
 * is written to a JSON file and the listener is told; restore rebuilds the session from that file
 * on first access.
 */
package com.zalsario.dominacao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsario.dominacao.core.mission.GeoMath;
import com.zalsario.dominacao.core.mission.Json;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionEvent;
import com.zalsario.dominacao.core.mission.MissionHost;
import com.zalsario.dominacao.core.mission.MissionLink;
import com.zalsario.dominacao.core.mission.MissionServer;
import com.zalsario.dominacao.core.mission.MissionState;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.OperatorSession;
import com.zalsario.dominacao.core.mission.Proximity;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controlador único do modo Missões dentro do aplicativo. Faz papel de organizador
 * (hospedando o servidor local da partida) ou de operador (conectando a um organizador),
 * sempre numa instância singleton compartilhada entre as telas e o serviço em segundo
 * plano. Restaura o estado após encerramento do processo pelo Android e mantém a
 * conexão do operador viva para receber avisos relevantes mesmo com a tela apagada.
 */
public final class MissionController implements GameSession, GpsTracker.Listener,
        MissionHost.Listener {

    /**
     * Single observer of the controller; setListener replaces any previous one, and notifyChanged
     * and message silently do nothing while it is null.
     */
    public interface Listener {
        void onMissionChanged();

        void onMissionMessage(String message);
    }

    /**
     * Role values are also persisted by save, and restore clamps the saved number to the range
     * ROLE_NONE..ROLE_OPERATOR.
     */
    public static final int ROLE_NONE = 0;
    public static final int ROLE_ORGANIZER = 1;
    public static final int ROLE_OPERATOR = 2;

    private static MissionController instance;

    /**
     * Synchronized so that concurrent first calls build one instance only. The application context
     * is kept so the long-lived instance holds no reference to the caller's context. restore runs
     * exactly once, right after construction, so a session saved before the process died resumes
     * on first access.
     */
    public static synchronized MissionController get(Context context) {
        if (instance == null) {
            instance = new MissionController(context.getApplicationContext());
            instance.restore();
        }
        return instance;
    }

    private final Context ctx;
    private final GpsTracker gps;
    private final Feedback feedback;
    private final SharedPreferences prefs;
    /**
     * Main-thread handler used for the debounced host refresh, for delivering sync results and for
     * the periodic service refresh.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Listener listener;
    private MissionServer server;
    /**
     * Null after a successful server start; holds a user-facing message when the port could not be
     * opened.
     */
    private String serverError;

    private int role = ROLE_NONE;
    private Mission mission;
    private byte[] map;
    private MissionHost host;
    private OperatorSession op;
    /**
     * Snapshot that every read of progress or availability uses; refreshState replaces it
     * wholesale instead of mutating it.
     */
    private MissionState cached = new MissionState();

    /**
     * True only when the saved preference allows it and the current mission permits location
     * sharing.
     */
    private boolean shareConsent;
    /**
     * Guards the end-of-mission feedback so it fires once per session.
     */
    private boolean endNotified;
    private boolean gpsWanted = true;
    /**
     * elapsedRealtime of the last MatchService.refresh triggered by onFix, used for the 30 s
     * throttle.
     */
    private long lastServiceRefresh;

    /**
     * Keyed by objective id; trackers are created lazily in onFix with the objective's radius and
     * are cleared when a session starts.
     */
    private final Map<String, Proximity> prox = new HashMap<>();
    /**
     * Keyed by objective id joined with the proximity state; values are elapsedRealtime timestamps
     * of the last alert.
     */
    private final Map<String, Long> lastAlert = new HashMap<>();

    /**
     * Exists only while a networked operator session is syncing; stopSync nulls both fields.
     */
    private HandlerThread syncThread;
    private Handler syncHandler;

    /**
     * Both locks are made non-reference-counted, so repeated acquire calls hold them once and a
     * single release frees them.
     */
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;

    private final File sessionFile;
    private final File mapFile;

    /**
     * Registers itself as the GPS listener so every new fix reaches onFix.
     */
    private MissionController(Context context) {
        ctx = context;
        gps = new GpsTracker(context);
        gps.setListener(this);
        feedback = Feedback.get(context);
        prefs = context.getSharedPreferences("missoes", Context.MODE_PRIVATE);
        sessionFile = new File(context.getFilesDir(), "missao_sessao.json");
        mapFile = new File(context.getFilesDir(), "missao_mapa.jpg");
    }

    public void setListener(Listener l) {
        listener = l;
    }

    // ---------------------------------------------------------------- identidade e preferências

    public String deviceId() {
        // Generated once and stored under "dev", so the id survives restarts: "d" followed by the
        // hex digits of a SecureRandom long, at most 17 characters. apply writes the preference
        // asynchronously.
        String id = prefs.getString("dev", null);
        if (id == null) {
            id = "d" + Long.toHexString(new SecureRandom().nextLong()).replace("-", "");
            prefs.edit().putString("dev", id).apply();
        }
        return id;
    }

    public String savedName() {
        return prefs.getString("nome", "");
    }

    public int savedTeam() {
        // Falls back to team 1 when no team was saved.
        return prefs.getInt("equipe", 1);
    }

    public void saveIdentity(String name, int team) {
        prefs.edit().putString("nome", name).putInt("equipe", team).apply();
    }

    // ---------------------------------------------------------------- ciclo de vida da sessão

    public void startHosting(Mission m, byte[] mapBytes) {
        // Files are kept here because afterStart immediately overwrites both of them through
        // saveMap and save.
        stopEverything(false);
        role = ROLE_ORGANIZER;
        mission = m.copy();
        map = mapBytes;
        // A new empty state and a fresh random access code; restore instead rebuilds the host from
        // the saved state and code.
        host = new MissionHost(mission, new MissionState(), map,
                MissionHost.newAccessCode(new SecureRandom()), clock());
        // The server is started before afterStart so that the first save already records the
        // host's access code.
        startServer();
        afterStart();
    }

    public void startSolo(Mission m, byte[] mapBytes, String nick, int team) {
        stopEverything(false);
        role = ROLE_OPERATOR;
        mission = m.copy();
        map = mapBytes;
        // A solo session has no network, so startSync returns early and no server or locks are
        // involved.
        op = OperatorSession.solo(mission, deviceId(), nick, team);
        afterStart();
    }

    public void startOperator(OperatorSession.JoinResult joined) {
        stopEverything(false);
        role = ROLE_OPERATOR;
        // Mission and map come from the join result as they are, not from a copy.
        op = joined.session;
        mission = op.mission;
        map = joined.map;
        afterStart();
    }

    /** Sessão solo em curso da missão indicada, se houver. */
    public OperatorSession soloSessionFor(String missionId) {
        // Returns the session only for a non-networked operator whose mission id matches;
        // organizer, networked or mismatched sessions give null.
        if (role == ROLE_OPERATOR && op != null && !op.isNetworked()
                && op.mission.id.equals(missionId)) return op;
        return null;
    }

    /**
     * Order matters here. refreshState runs before startGps because startGps checks isEndedNow,
     * which reads cached. saveMap and save run before the service is synced, so the persisted
     * files match the new session.
     */
    private void afterStart() {
        endNotified = false;
        prox.clear();
        lastAlert.clear();
        shareConsent = prefs.getBoolean("compartilhar", false)
                && mission.shareLocation;
        saveMap();
        refreshState();
        save();
        startGps();
        startSync();
        MatchService.sync(ctx, null);
        scheduleServiceRefresh();
        notifyChanged();
    }

    /** Encerra a sessão local, avisando a rede em segundo plano se houver conexão. */
    public void leave() {
        // op is captured before stopEverything nulls it. The network leave runs on its own thread
        // so the caller never waits on the network, while the local teardown happens at once.
        // Files are erased so restore does not resume a session that was left.
        final OperatorSession leaving = op;
        if (leaving != null && leaving.isNetworked()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    leaving.leave();
                }
            }).start();
        }
        stopEverything(true);
        MatchService.sync(ctx, null);
        notifyChanged();
    }

    /**
     * eraseFiles is false when a new session is about to start and rewrite the files, and true
     * only when leaving. Stopping sync first removes pending sync runs; a result already posted by
     * a run in flight is discarded because op no longer matches it.
     */
    private void stopEverything(boolean eraseFiles) {
        stopSync();
        if (server != null) server.stop();
        server = null;
        host = null;
        op = null;
        role = ROLE_NONE;
        mission = null;
        map = null;
        cached = new MissionState();
        gps.stop();
        releaseLocks();
        main.removeCallbacks(serviceRefresh);
        if (eraseFiles) {
            sessionFile.delete();
            mapFile.delete();
        }
    }

    // ---------------------------------------------------------------- organizador

    private void startServer() {
        // The host listener is set so that host changes reach onHostChanged. If the port cannot be
        // opened, the host and session stay in place and only serverError reports the failure.
        server = new MissionServer(host);
        host.setListener(this);
        acquireLocks();
        try {
            server.start(MissionServer.PORT, true);
            serverError = null;
        } catch (IOException e) {
            serverError = "Não foi possível abrir a rede da missão: " + e.getMessage();
        }
    }

    @Override
    public void onHostChanged() {
        // Debounce: each call pushes the refresh 300 ms later, so changes at 0, 100 and 250 ms
        // produce one refresh at 550 ms.
        main.removeCallbacks(hostChanged);
        main.postDelayed(hostChanged, 300);
    }

    private final Runnable hostChanged = new Runnable() {
        @Override
        public void run() {
            // Checked again because the session may have ended or switched role before the delayed
            // run.
            if (role == ROLE_ORGANIZER) {
                refreshState();
                save();
                notifyChanged();
            }
        }
    };

    public String accessCode() {
        // An empty code and port 0 mean that no organizer session or server exists.
        return host == null ? "" : host.accessCode();
    }

    public int serverPort() {
        return server == null ? 0 : server.port();
    }

    public String serverError() {
        return serverError;
    }

    public boolean discoveryActive() {
        return server != null && server.discoveryActive();
    }

    public List<MissionHost.Operator> operators() {
        // A new empty list is returned when not hosting, so callers never get null.
        return host == null ? new ArrayList<MissionHost.Operator>() : host.operators();
    }

    public List<String> localAddresses() {
        return MissionLink.localAddresses();
    }

    // ---------------------------------------------------------------- operador

    private void startSync() {
        // Only a networked operator syncs; organizer and solo sessions return without creating a
        // thread.
        if (role != ROLE_OPERATOR || op == null || !op.isNetworked()) return;
        acquireLocks();
        syncThread = new HandlerThread("missao-sync");
        syncThread.start();
        syncHandler = new Handler(syncThread.getLooper());
        syncHandler.post(syncTask);
    }

    private void stopSync() {
        if (syncThread != null) {
            // Pending syncTask runs are dropped before the looper quits. A run already executing
            // finishes, but its result is ignored through the op checks.
            syncHandler.removeCallbacksAndMessages(null);
            syncThread.quit();
        }
        syncThread = null;
        syncHandler = null;
    }

    /**
     * Removing before posting leaves exactly one pending run, which starts immediately instead of
     * waiting out the 4 s delay. Does nothing when there is no sync thread.
     */
    public void syncNow() {
        if (syncHandler != null) {
            syncHandler.removeCallbacks(syncTask);
            syncHandler.post(syncTask);
        }
    }

    private final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // The field is copied to a local because the main thread may replace or null op while
            // this run is on the sync thread.
            final OperatorSession o = op;
            if (o == null) return;
            double lat = gps.lat(), lon = gps.lon();
            double acc = gps.accuracy();
            long age = gps.ageMs();
            // A fix counts as fresh under 60 000 ms. At age 45 000 the coordinates and age are
            // sent; at 75 000, NaN coordinates and age 0 are sent. Accuracy is sent in both cases.
            boolean fresh = gps.hasFix() && age < 60_000;
            o.syncOnce(fresh ? lat : Double.NaN, fresh ? lon : Double.NaN,
                    acc, fresh ? age : 0, shareConsent);
            // State is touched only on the main thread; op != o discards the result when the
            // session was left or replaced meanwhile.
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (op != o) return;
                    for (String n : o.takeNotices()) message(n);
                    refreshState();
                    save();
                    checkEnded();
                    notifyChanged();
                }
            });
            // The 4000 ms wait counts from the end of syncOnce. The loop stops once stopSync has
            // nulled the handler or the session reports ended.
            Handler h = syncHandler;
            if (h != null && !o.ended()) h.postDelayed(this, 4000L);
        }
    };

    private void checkEnded() {
        // Fires once per session. restore presets endNotified from the current state, so a session
        // that had already ended before a restart does not replay the end feedback.
        if (!endNotified && isEndedNow()) {
            endNotified = true;
            feedback.end();
            message("A missão foi encerrada pelo organizador.");
            gps.stop();
            MatchService.sync(ctx, this);
        }
    }

    // ---------------------------------------------------------------- ações

    public int complete(String objectiveId, int method, String code, int team) {
        MissionEvent e = new MissionEvent();
        e.kind = "complete";
        e.obj = objectiveId;
        e.method = method;
        e.code = code;
        Proximity p = prox.get(objectiveId);
        long now = SystemClock.elapsedRealtime();
        // The objective counts as reached only if the proximity state is REACHED at the moment of
        // completion.
        e.reached = p != null && p.state(now) == Proximity.REACHED;
        e.accuracy = gps.accuracy();
        e.team = team;
        // Returns the result code from act, or ERR_STATE when there is no session.
        return act(e);
    }

    public int request(String objectiveId) {
        MissionEvent e = new MissionEvent();
        e.kind = "request";
        e.obj = objectiveId;
        return act(e);
    }

    public int organizer(String kind, String objectiveId, boolean value) {
        // Rejected without side effects for any role other than organizer.
        if (role != ROLE_ORGANIZER) return MissionState.ERR_NOT_ALLOWED;
        MissionEvent e = new MissionEvent();
        e.kind = kind;
        // A null objective id becomes "", so the event never carries null.
        e.obj = objectiveId == null ? "" : objectiveId;
        e.on = value;
        e.time = System.currentTimeMillis();
        int code = host.organizerEvent(e);
        // On a successful "end", GPS is stopped and endNotified is set, so checkEnded does not
        // repeat the end feedback.
        if ("end".equals(kind) && code == MissionState.OK) {
            feedback.end();
            gps.stop();
            MatchService.sync(ctx, this);
            endNotified = true;
        }
        afterAction();
        return code;
    }

    /**
     * Organizer events go straight to the host, stamped with wall-clock time. Operator events go
     * to the session, and syncNow pushes them at once when networked (a no-op for solo). With no
     * session, ERR_STATE is returned with no feedback and no save.
     */
    private int act(MissionEvent e) {
        int code;
        if (role == ROLE_ORGANIZER) {
            e.time = System.currentTimeMillis();
            code = host.organizerEvent(e);
        } else if (op != null) {
            code = op.act(e);
            syncNow();
        } else {
            return MissionState.ERR_STATE;
        }
        // Only OK is treated as success. Any other code gives failure feedback.
        if (code == MissionState.OK) {
            feedback.event("request".equals(e.kind) ? Feedback.PIN_READY : Feedback.DISARMED);
            // Android vibration pattern: no delay, 120 ms on, 80 ms off, 120 ms on.
            feedback.vibrate(new long[]{0, 120, 80, 120});
        } else {
            feedback.event(Feedback.WRONG_PIN);
        }
        afterAction();
        return code;
    }

    /**
     * Same refresh, save and notify sequence as the sync result, plus a service refresh because
     * progress may have changed.
     */
    private void afterAction() {
        refreshState();
        save();
        MatchService.refresh(ctx);
        notifyChanged();
    }

    // ---------------------------------------------------------------- localização e alcance

    public GpsTracker gps() {
        return gps;
    }

    public void setGpsWanted(boolean value) {
        // Stored under "gps", which startGps reads back on every call.
        gpsWanted = value;
        prefs.edit().putBoolean("gps", value).apply();
        if (value) startGps(); else gps.stop();
        notifyChanged();
    }

    public boolean gpsWanted() {
        return gpsWanted;
    }

    public void startGps() {
        // The flag is reloaded from preferences each time, so the persisted choice always wins
        // over the field. GPS is not started without a session, when the user turned it off, or
        // after the mission ended.
        gpsWanted = prefs.getBoolean("gps", true);
        if (role == ROLE_NONE || !gpsWanted) return;
        if (isEndedNow()) return;
        gps.start();
        notifyChanged();
        if (role != ROLE_NONE) MatchService.refresh(ctx);
    }

    @Override
    public void onFix() {
        // Fixes are ignored with no session. Only fixes younger than Proximity.STALE_MS update the
        // trackers, and objectives with no geographic position (geoOf null) are skipped.
        if (role == ROLE_NONE || mission == null) return;
        long now = SystemClock.elapsedRealtime();
        if (gps.hasFix() && gps.ageMs() < Proximity.STALE_MS) {
            int myTeam = myTeam();
            for (Objective o : mission.objectives) {
                double[] geo = mission.geoOf(o);
                if (geo == null) continue;
                Proximity p = prox.get(o.id);
                if (p == null) {
                    p = new Proximity(o.radius);
                    prox.put(o.id, p);
                }
                // The state before the update is read first, so that transitions can be detected
                // by comparing it with the new state.
                int before = p.state(now);
                int state = p.update(GeoMath.distance(gps.lat(), gps.lon(),
                        geo[0], geo[1]), gps.accuracy(), now);
                // Crossing from below NEAR straight to REACHED makes both calls with REACHED. The
                // alert key is the same, so the 60 s throttle in alert() drops the second one.
                if (state >= Proximity.NEAR && before < Proximity.NEAR) alert(o, state, myTeam);
                if (state == Proximity.REACHED && before != Proximity.REACHED) {
                    alert(o, state, myTeam);
                }
                // Conclusão automática: entrar na área com a opção marcada resolve o objetivo.
                if (role == ROLE_OPERATOR && state == Proximity.REACHED
                        && o.type == Objective.TYPE_VISIT && o.autoComplete
                        && cached.availability(mission, o, myTeam) == MissionState.AV_OK) {
                    // complete goes through act, which refreshes cached, so objectives checked
                    // later in this loop see availability that already includes this completion.
                    complete(o.id, MissionEvent.M_AUTO, null, myTeam);
                    message("Objetivo alcançado e concluído automaticamente: " + o.name);
                }
            }
        }
        // Atualiza o serviço no máximo a cada 30 s.
        if (now - lastServiceRefresh > 30_000) {
            lastServiceRefresh = now;
            MatchService.refresh(ctx);
        }
        notifyChanged();
    }

    /**
     * For organizers myTeam is 0, so availability is evaluated for team 0.
     */
    private void alert(Objective o, int state, int myTeam) {
        // Non-completable objectives alert only on reaching the area. Completable ones alert on
        // being near or reaching it, but only while available to the team.
        if (!o.completable() && state != Proximity.REACHED) return;
        // Objetivos concluíveis só alertam quando disponíveis para a equipe.
        int avail = cached.availability(mission, o, myTeam);
        if (o.completable() && avail != MissionState.AV_OK) return;
        // The key joins the id and the state, so id "a1" when near gives "a13". Each objective
        // and state pair is throttled to one alert per 60 s.
        String key = o.id + state;
        Long last = lastAlert.get(key);
        long now = SystemClock.elapsedRealtime();
        if (last != null && now - last < 60_000) return;
        lastAlert.put(key, now);
        feedback.event(Feedback.PIN_READY);
        feedback.vibrate(state == Proximity.REACHED
                ? new long[]{0, 300, 150, 300} : new long[]{0, 150});
        message((state == Proximity.REACHED ? "Objetivo alcançado: " : "Próximo de: ") + o.name);
    }

    public int proximity(String objectiveId) {
        Proximity p = prox.get(objectiveId);
        // UNKNOWN when no tracker exists yet, that is, no fresh fix was seen for this objective
        // since the session started or it has no position.
        return p == null ? Proximity.UNKNOWN : p.state(SystemClock.elapsedRealtime());
    }

    // ---------------------------------------------------------------- estado observável

    public int role() {
        return role;
    }

    public Mission mission() {
        return mission;
    }

    public byte[] map() {
        return map;
    }

    public MissionState state() {
        return cached;
    }

    public OperatorSession operatorSession() {
        return op;
    }

    public int myTeam() {
        // Organizers and an empty session report team 0.
        return role == ROLE_OPERATOR && op != null ? op.team() : 0;
    }

    public boolean shareConsent() {
        return shareConsent;
    }

    public void setShareConsent(boolean value) {
        // The stored value is the forced result: it is saved as false whenever no mission exists
        // or the mission forbids sharing. syncNow sends the new setting without waiting for the
        // next cycle.
        shareConsent = value && mission != null && mission.shareLocation;
        prefs.edit().putBoolean("compartilhar", shareConsent).apply();
        syncNow();
        notifyChanged();
    }

    /**
     * The organizer reads a copy of the host state, an operator reads the session's view, and with
     * no session an empty state is used, so cached is replaced in every branch.
     */
    private void refreshState() {
        if (role == ROLE_ORGANIZER && host != null) {
            cached = host.stateCopy();
        } else if (op != null) {
            cached = op.view();
        } else {
            cached = new MissionState();
        }
    }

    private boolean isEndedNow() {
        // The organizer relies on cached alone, so it reflects an end only after refreshState has
        // run. An operator counts as ended when either the session or the cached view says so.
        if (role == ROLE_ORGANIZER) return cached.ended();
        return op != null && (op.ended() || cached.ended());
    }

    public boolean ended() {
        return isEndedNow();
    }

    private void message(String text) {
        if (listener != null) listener.onMissionMessage(text);
    }

    private void notifyChanged() {
        if (listener != null) listener.onMissionChanged();
    }

    // ---------------------------------------------------------------- persistência

    private void save() {
        // Nothing is written without a session. Role is stored as a double and read back by
        // Json.integer with clamping in restore.
        if (role == ROLE_NONE || mission == null) return;
        Map<String, Object> root = Json.map();
        root.put("role", (double) role);
        root.put("mission", mission.toJson());
        if (role == ROLE_ORGANIZER && host != null) {
            root.put("code", host.accessCode());
            // The state JSON is parsed back into an object so that it nests in the file as an
            // object, not as a string. Integer.MAX_VALUE removes the size limit for this local
            // text.
            root.put("state", Json.parseObject(host.stateJson(), Integer.MAX_VALUE));
        } else if (op != null) {
            root.put("op", op.toJson());
        }
        try {
            // Write failures are ignored, so the in-memory session carries on unchanged.
            MissionStore.writeAtomic(sessionFile, Json.write(root).getBytes("UTF-8"));
        } catch (IOException ignore) {
        }
    }

    private void saveMap() {
        try {
            // With no map, the stale file is deleted so restore cannot pick up a previous
            // mission's map.
            if (map == null) mapFile.delete();
            else MissionStore.writeAtomic(mapFile, map);
        } catch (IOException ignore) {
        }
    }

    /** Restaura a sessão salva, se houver, ao reiniciar o processo. */
    private void restore() {
        try {
            String text = MissionStore.readText(sessionFile);
            // A null text means that there is no saved session to resume.
            if (text == null) return;
            // Limits: 4194304 bytes (4 MiB) for the session text and 8388608 bytes (8 MiB) for the
            // map. Roles are clamped to ROLE_NONE..ROLE_OPERATOR.
            Map<String, Object> root = Json.parseObject(text, 4194304);
            int savedRole = Json.integer(root, "role", ROLE_NONE, ROLE_NONE, ROLE_OPERATOR);
            Mission m = Mission.fromJson(Json.obj(root, "mission"));
            map = MissionStore.readBytes(mapFile, MissionLink.MAX_MAP_BYTES);
            if (savedRole == ROLE_ORGANIZER) {
                MissionState state = MissionState.fromJson(Json.obj(root, "state"));
                role = savedRole;
                mission = m;
                host = new MissionHost(mission, state, map,
                        Json.str(root, "code", "000000", 6), clock());
                startServer();
            } else if (savedRole == ROLE_OPERATOR) {
                role = savedRole;
                mission = m;
                op = OperatorSession.fromJson(mission, Json.obj(root, "op"));
            }
            if (role != ROLE_NONE) {
                shareConsent = prefs.getBoolean("compartilhar", false)
                        && mission.shareLocation;
                refreshState();
                // Presetting endNotified from the restored state keeps the end feedback from
                // firing again; startGps also returns early for an ended session.
                endNotified = isEndedNow();
                startGps();
                startSync();
                scheduleServiceRefresh();
            }
        } catch (IOException | Json.Error | NullPointerException e) {
            // On any read or parse failure the role is reset and the session file is deleted, so a
            // corrupt file is not retried on the next launch.
            role = ROLE_NONE;
            sessionFile.delete();
        }
    }

    /**
     * Wall-clock time source handed to the host, unlike the elapsedRealtime timings used locally
     * for proximity and alerts.
     */
    private static MissionHost.Clock clock() {
        return new MissionHost.Clock() {
            @Override
            public long now() {
                return System.currentTimeMillis();
            }
        };
    }

    // ---------------------------------------------------------------- travas de rede

    private void acquireLocks() {
        // Uses the application context's WifiManager and takes no locks when it is unavailable.
        // Locks are created once and reused; a RuntimeException such as a SecurityException is
        // swallowed, so the session runs without locks.
        WifiManager wm = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return;
        try {
            if (multicastLock == null) {
                multicastLock = wm.createMulticastLock("zalsario-missao");
                multicastLock.setReferenceCounted(false);
            }
            multicastLock.acquire();
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "zalsario-missao");
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        } catch (RuntimeException ignore) {
        }
    }

    private void releaseLocks() {
        try {
            // Each lock is released only if it is held, so calling this with no session is
            // harmless.
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (RuntimeException ignore) {
        }
    }

    // ---------------------------------------------------------------- vida do serviço

    private final Runnable serviceRefresh = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every five minutes while a session is active; the chain stops on its
            // own once the mission ends or is left.
            if (isActive()) {
                MatchService.refresh(ctx);
                main.postDelayed(this, 5 * 60_000L);
            }
        }
    };

    private void scheduleServiceRefresh() {
        // Removing first keeps a single refresh chain even when sessions restart.
        main.removeCallbacks(serviceRefresh);
        main.postDelayed(serviceRefresh, 5 * 60_000L);
    }

    // ---------------------------------------------------------------- GameSession (serviço)

    @Override
    public boolean isActive() {
        // Same condition as isRunning: a session exists and has not ended.
        return role != ROLE_NONE && !isEndedNow();
    }

    @Override
    public boolean isRunning() {
        return role != ROLE_NONE && !isEndedNow();
    }

    @Override
    public String notifTitle(long now) {
        return "Missão: " + (mission == null ? "" : mission.name);
    }

    @Override
    public String notifText(long now) {
        if (mission == null) return "";
        // With 3 of 5 completable objectives done, the text starts "3/5 objetivos", followed by
        // the GPS status.
        int done = cached.completedCount(mission);
        int total = cached.completableCount(mission);
        String s = done + "/" + total + " objetivos  ·  " + gps.statusText();
        if (role == ROLE_ORGANIZER) s += "  ·  " + operators().size() + " operador(es)";
        else if (op != null && op.pendingCount() > 0) {
            s += "  ·  " + op.pendingCount() + " a enviar";
        }
        return s;
    }

    @Override
    public int notifColor() {
        return 0xFF3DDC84;
    }

    @Override
    public long notifCountdown(long now) {
        return -1;
    }

    @Override
    public long wakeMs(long now) {
        // Constant ten minutes in milliseconds, independent of now.
        return 10 * 60_000L;
    }

    @Override
    public String endTitle(long now) {
        return "Missão encerrada: " + (mission == null ? "" : mission.name);
    }

    @Override
    public String endText(long now) {
        if (mission == null) return "";
        // Uses the last cached state, so it counts what was known when the mission ended.
        return cached.completedCount(mission) + " de " + cached.completableCount(mission)
                + " objetivos concluídos";
    }

    @Override
    public Class<?> activity() {
        return MissionPlayActivity.class;
    }

    public boolean needsLocationService() {
        // Requires an active session, a running tracker and the location permission; dropping any
        // of them makes this false.
        return isActive() && gps.isRunning() && GpsTracker.hasPermission(ctx);
    }
}
