package com.zalsario.dominacao.core.mission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * O que um operador carrega depois de entrar numa miss&atilde;o compartilhada.
 *
 * <p>Guarda a &uacute;ltima vers&atilde;o do estado vinda do organizador e os eventos do pr&oacute;prio
 * celular que ainda n&atilde;o foram confirmados; sem rede, esses eventos esperam e seguem na
 * pr&oacute;xima sincroniza&ccedil;&atilde;o.
 *
 * <p>N&atilde;o tem thread nenhuma aqui: o app chama {@link #syncOnce} de tempos em tempos, e a
 * posi&ccedil;&atilde;o vai no mesmo pacote.
 */
public final class OperatorSession {

    /**
     * Cap on pending events restored by fromJson; extra saved events beyond it are dropped. act
     * does not check it.
     */
    private static final int MAX_PENDING = 1_000;

    public final Mission mission;
    /** Identificador do celular; prefixa os ids dos eventos. */
    public final String dev;

    private String host;
    private int port;
    private String token;
    private String name;
    private int team;
    /**
     * Last number used in event ids (dev + "-" + seq). It only grows, so a new id never repeats
     * one already pending or sent.
     */
    private long seq;
    private boolean hasMap;

    /** &Uacute;ltima verdade vista do organizador. */
    private MissionState server = new MissionState();
    /** Meus eventos ainda sem confirma&ccedil;&atilde;o, reaplicados por cima do estado do servidor. */
    private final List<MissionEvent> pending = new ArrayList<>();

    private boolean ended;
    private boolean shareAllowed;
    /**
     * -1 means never synced. After a successful join or sync it is the wall-clock time in ms.
     */
    private long lastSyncOk = -1;
    private String lastError;

    private OperatorSession(Mission mission, String dev, String name, int team) {
        this.mission = mission;
        this.dev = dev;
        this.name = name;
        this.team = team;
    }

    /** Miss&atilde;o local: n&atilde;o h&aacute; servidor. */
    public static OperatorSession solo(Mission m, String dev, String name, int team) {
        return new OperatorSession(m, dev, name, team);
    }

    /** Resultado de uma tentativa de entrada. */
    public static final class JoinResult {
        public final OperatorSession session;
        public final String error;
        /** O mapa, se o organizador mandou; sen&atilde;o nulo. */
        public final byte[] map;

        JoinResult(OperatorSession s, String error, byte[] map) {
            this.session = s; this.error = error; this.map = map;
        }
    }

    /**
     * Pede entrada ao organizador com o c&oacute;digo de acesso e traz a miss&atilde;o, o estado e,
     * se houver, o mapa.
     */
    public static JoinResult join(String host, int port, String code,
                                  String dev, String name, int team, OperatorSession keepPendingFrom) {
        // Numbers go out as double because JSON has only one number type. The code is trimmed and
        // null becomes "".
        Map<String, Object> req = Json.map();
        req.put("op", "hello");
        req.put("code", code == null ? "" : code.trim());
        req.put("name", name);
        req.put("team", (double) team);
        req.put("dev", dev);
        Map<String, Object> reply;
        try {
            reply = MissionLink.request(host, port, req).json;
            if (!Json.bool(reply, "ok", false)) {
                // The server's error code is capped at 20 characters before joinError turns it
                // into a message.
                return new JoinResult(null, joinError(Json.str(reply, "err", "", 20)), null);
            }
            Map<String, Object> missionJson = Json.obj(reply, "mission");
            Map<String, Object> stateJson = Json.obj(reply, "state");
            if (missionJson == null || stateJson == null) {
                return new JoinResult(null, "Resposta inválida do organizador.", null);
            }
            Mission m = Mission.fromJson(missionJson);
            OperatorSession s = new OperatorSession(m, dev, name,
                    Json.integer(reply, "team", team, 1, 2));
            s.host = host;
            s.port = port;
            s.token = Json.str(reply, "token", "", 64);
            s.server = MissionState.fromJson(stateJson);
            s.shareAllowed = m.shareLocation;
            s.lastSyncOk = System.currentTimeMillis();
            // Reentrando na mesma missão: os eventos ainda não confirmados da sessão anterior continuam valendo.
            if (keepPendingFrom != null && keepPendingFrom.mission.id.equals(m.id)) {
                // Locks the old session so its pending list and seq are read as one consistent
                // pair. Keeping seq means new events cannot reuse the ids of the carried-over
                // ones.
                synchronized (keepPendingFrom) {
                    s.pending.addAll(keepPendingFrom.pending);
                    s.seq = keepPendingFrom.seq;
                }
            }
            byte[] mapBlob = null;
            // The map comes in a second request authenticated by the token. If that request is
            // refused, the join still succeeds, with hasMap false and no map. An IOException on
            // that request fails the whole join.
            if (Json.lng(reply, "mapLen", 0) > 0) {
                Map<String, Object> mapReq = Json.map();
                mapReq.put("op", "map");
                mapReq.put("token", s.token);
                MissionLink.Reply mr = MissionLink.request(host, port, mapReq);
                if (Json.bool(mr.json, "ok", false)) mapBlob = mr.binary;
                s.hasMap = mapBlob != null;
            }
            return new JoinResult(s, null, mapBlob);
        } catch (Json.Error e) {
            return new JoinResult(null, "Missão recebida é inválida: " + e.getMessage(), null);
        } catch (IOException e) {
            return new JoinResult(null, "Não foi possível falar com o organizador ("
                    + host + "). Confira se está na mesma rede Wi-Fi.", null);
        }
    }

    private static String joinError(String code) {
        if ("code".equals(code)) return "Código de acesso incorreto.";
        if ("locked".equals(code)) return "Muitas tentativas erradas. Aguarde 1 minuto.";
        if ("name".equals(code)) return "Informe seu nome.";
        if ("team".equals(code)) return "Escolha sua equipe.";
        if ("full".equals(code)) return "A missão atingiu o limite de operadores.";
        return "O organizador recusou a entrada (" + code + ").";
    }

    // --- ação do operador ---

    /**
     * Registra uma a&ccedil;&atilde;o do operador: aplica sobre a vis&atilde;o atual e, se aceita,
     * guarda como evento pendente at&eacute; o organizador confirmar.
     */
    public synchronized int act(MissionEvent e) {
        // Code 12 is returned without touching seq. A rejected action still consumes a seq number.
        if (ended) return MissionState.ERR_ENDED; // missão encerrada
        e.id = dev + "-" + (++seq);
        e.time = System.currentTimeMillis();
        // Applied to the current view, not to server, so it is checked against my earlier
        // unconfirmed events too. Only code 0 keeps it pending.
        int r = viewLocked().apply(mission, e, MissionState.ROLE_OPERATOR, team, name);
        if (r == MissionState.OK) pending.add(e);
        return r;
    }

    /** A verdade que a tela mostra: o &uacute;ltimo do servidor + meus eventos pendentes por cima. */
    public synchronized MissionState view() {
        return viewLocked();
    }

    private MissionState viewLocked() {
        // Rebuilt on every call from the server state plus a replay of pending in order. Each
        // replay gets a fresh copy, so whatever apply does to its event never reaches the stored
        // pending event.
        MissionState v = server.copy();
        for (MissionEvent pe : pending) {
            MissionEvent replica = copyOf(pe);
            v.apply(mission, replica, MissionState.ROLE_OPERATOR, team, name);
        }
        return v;
    }

    private static MissionEvent copyOf(MissionEvent e) {
        // Round trip through JSON to get an independent event object.
        return MissionEvent.fromJson(e.toJson(true));
    }

    /** Se a sess&atilde;o est&aacute; ligada a um organizador (e n&atilde;o &eacute; miss&atilde;o local). */
    public boolean isNetworked() {
        // A solo session, or one whose token was cleared by an "auth" refusal, counts as not
        // networked, so syncOnce and leave do nothing.
        return host != null && token != null && !token.isEmpty();
    }

    // --- sincronismo ---

    /**
     * Uma volta de sincronismo: manda os eventos pendentes, a posi&ccedil;&atilde;o e pega o
     * estado novo.
     *
     * @param lat latitude atual
     * @param lon longitude atual
     * @param acc precis&atilde;o; {@code NaN} = desconhecida
     * @param ageMs idade da posi&ccedil;&atilde;o
     * @param shareLoc se o operador quer compartilhar a posi&ccedil;&atilde;o
     * @return {@code true} se o organizador respondeu e aceitou a sincroniza&ccedil;&atilde;o.
     */
    public boolean syncOnce(double lat, double lon, double acc, long ageMs, boolean shareLoc) {
        if (!isNetworked()) return false;
        Map<String, Object> req = Json.map();
        List<MissionEvent> toSend;
        // Only the request is built under the lock. The network call runs unlocked, so act and
        // view are not blocked while it waits.
        synchronized (this) {
            toSend = new ArrayList<>(pending);
            req.put("op", "sync");
            req.put("token", token);
            // Asks only for changes after the state version already held.
            req.put("since", (double) server.version());
            List<Object> evs = new ArrayList<>();
            // At most 50 events per round; the rest stay pending for later rounds. Events added
            // during the request are not in toSend and wait too.
            for (int i = 0; i < toSend.size() && i < MissionHost.MAX_EVENTS_PER_SYNC; i++) {
                evs.add(toSend.get(i).toJson(true));
            }
            req.put("events", evs);
            // Sem pedir compartilhamento, a posição nem viaja — a escolha é da missão e do operador.
            boolean willShare = shareLoc && shareAllowed && !ended;
            req.put("share", willShare);
            if (willShare && GeoMath.valid(lat, lon)) {
                Map<String, Object> pos = Json.map();
                pos.put("lat", lat);
                pos.put("lon", lon);
                // Accuracy is left out when unknown (NaN), and a negative age is sent as 0.
                if (!Double.isNaN(acc)) pos.put("acc", acc);
                pos.put("age", (double) Math.max(0, ageMs));
                req.put("pos", pos);
            }
        }
        try {
            MissionLink.Reply r = MissionLink.request(host, port, req);
            synchronized (this) {
                Map<String, Object> reply = r.json;
                if (!Json.bool(reply, "ok", false)) {
                    String err = Json.str(reply, "err", "", 20);
                    lastError = "auth".equals(err)
                            ? "Sessão expirada: entre de novo na missão"
                            : "Organizador recusou (" + err + ")";
                    // Dropping the token makes isNetworked false, so no further syncs are tried
                    // until a new join.
                    if ("auth".equals(err)) token = null;
                    return false;
                }
                // Cada resultado confirma ou recusa um evento pendente.
                List<?> results = Json.list(reply, "results");
                for (Object o : results) {
                    if (!(o instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> res = (Map<String, Object>) o;
                    String id = Json.str(res, "id", "", 48);
                    // A result without "r" counts as 13, a refusal. Codes 0 and 1 just clear the
                    // event; any other code also leaves a notice.
                    int rc = Json.integer(res, "r", MissionState.ERR_STATE, 0, 99);
                    // Results whose id matches no pending event are ignored. Only the first match
                    // is removed.
                    for (int i = 0; i < pending.size(); i++) {
                        if (pending.get(i).id.equals(id)) {
                            MissionEvent done = pending.remove(i);
                            if (rc != MissionState.OK && rc != MissionState.OK_DUPLICATE) {
                                Objective ob = mission.find(done.obj);
                                notices.add("Recusado pelo organizador: "
                                        + (ob != null ? ob.name : done.obj)
                                        + " — " + MissionState.errorText(rc));
                            }
                            break;
                        }
                    }
                }
                Map<String, Object> st = Json.obj(reply, "state");
                if (st != null) {
                    MissionState s = MissionState.fromJson(st);
                    // An older version is ignored so an out-of-order reply cannot roll the view
                    // back. An ended state is always taken.
                    if (s.version() >= server.version() || s.ended()) server = s;
                }
                // A missing "active" field means the mission goes on. A missing "shareAllowed"
                // keeps the current value.
                ended = !Json.bool(reply, "active", true);
                shareAllowed = Json.bool(reply, "shareAllowed", shareAllowed);
                lastSyncOk = System.currentTimeMillis();
                lastError = null;
                return true;
            }
        } catch (IOException e) {
            synchronized (this) { lastError = "Sem conexão com o organizador"; }
            return false;
        }
    }

    /** Avisa o organizador que o operador saiu; falha de rede &eacute; ignorada. */
    public void leave() {
        if (!isNetworked()) return;
        Map<String, Object> req = Json.map();
        req.put("op", "leave");
        req.put("token", token);
        try { MissionLink.request(host, port, req); } catch (IOException ignored) { }
    }

    private final List<String> notices = new ArrayList<>();

    public synchronized int pendingCount() { return pending.size(); }
    public synchronized long lastSyncOk() { return lastSyncOk; }
    public synchronized String lastError() { return lastError; }
    public synchronized boolean ended() { return ended || server.ended(); }
    public synchronized boolean shareAllowed() { return shareAllowed; }
    public synchronized String name() { return name; }
    public synchronized int team() { return team; }
    public String host() { return host; }
    public int port() { return port; }
    public boolean hasMap() { return hasMap; }

    /** Avisos para a tela; a lista &eacute; esvaziada a cada leitura. */
    public synchronized List<String> takeNotices() {
        ArrayList<String> out = new ArrayList<>(notices);
        notices.clear();
        return out;
    }

    // --- persist&ecirc;ncia ---

    public synchronized Map<String, Object> toJson() {
        Map<String, Object> o = Json.map();
        o.put("dev", dev);
        o.put("name", name);
        o.put("team", (double) team);
        // Stored as double; seq values up to 2^53 survive exactly.
        o.put("seq", (double) seq);
        if (host != null) o.put("host", host);
        o.put("port", (double) port);
        if (token != null) o.put("token", token);
        o.put("hasMap", hasMap);
        o.put("server", server.toJson());
        List<Object> pend = new ArrayList<>();
        for (MissionEvent e : pending) pend.add(e.toJson(true));
        o.put("pending", pend);
        o.put("ended", ended);
        o.put("shareAllowed", shareAllowed);
        o.put("lastSync", (double) lastSyncOk);
        return o;
    }

    public static OperatorSession fromJson(Mission m, Map<String, Object> o) {
        // Defaults when fields are missing: dev "dev", name "Operador", team 1 (clamped to 1..2),
        // port MissionServer.PORT (1..65535).
        OperatorSession s = new OperatorSession(m,
                Json.str(o, "dev", "dev", 40),
                Json.str(o, "name", "Operador", 30),
                Json.integer(o, "team", 1, 1, 2));
        s.seq = Json.lng(o, "seq", 0);
        s.host = Json.str(o, "host", null, 64);
        s.port = Json.integer(o, "port", MissionServer.PORT, 1, 65535);
        s.token = Json.str(o, "token", null, 64);
        s.hasMap = Json.bool(o, "hasMap", false);
        Map<String, Object> st = Json.obj(o, "server");
        if (st != null) s.server = MissionState.fromJson(st);
        for (Object p : Json.list(o, "pending")) {
            if (p instanceof Map && s.pending.size() < MAX_PENDING) {
                @SuppressWarnings("unchecked")
                Map<String, Object> pm = (Map<String, Object>) p;
                s.pending.add(MissionEvent.fromJson(pm));
            }
        }
        s.ended = Json.bool(o, "ended", false);
        // Falls back to the mission's own shareLocation setting.
        s.shareAllowed = Json.bool(o, "shareAllowed", m.shareLocation);
        s.lastSyncOk = Json.lng(o, "lastSync", -1);
        return s;
    }
}
