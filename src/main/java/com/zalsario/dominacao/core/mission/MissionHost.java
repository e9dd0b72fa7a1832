package com.zalsario.dominacao.core.mission;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MISSÃO — o host do grupo: guarda o {@link MissionState} na memória do
 * organizador e responde aos pedidos JSON dos operadores (hello, map, sync,
 * leave). Exige o código de acesso no hello e bloqueia por algum tempo quem
 * erra o código demais.
 *
 * POSIÇÕES AO VIVO: quando a missão permite, cada operador pode mandar a posição
 * no sync. Elas ficam só na memória deste host (Operator lat/lon/acc) e não
 * entram no MissionState.
 */
public final class MissionHost {

    /** Eventos aceitos por sync. */
    public static final int MAX_EVENTS_PER_SYNC = 50;
    /** Tamanho máximo de um pedido (caracteres). */
    public static final int MAX_REQUEST_CHARS = 256 * 1024;
    /** Operadores simultâneos. */
    public static final int MAX_OPERATORS = 100;
    /** Falhas de código toleradas por endereço na janela. */
    private static final int MAX_FAILS = 5;
    /**
     * Together with MAX_FAILS: 5 wrong codes within 60 s from one address lock it until 60 s after
     * the first failure of that window.
     */
    private static final long FAIL_WINDOW_MS = 60_000L;

    /** Código de acesso de 6 dígitos (com zeros à esquerda). */
    public static String newAccessCode(SecureRandom r) {
        // Zero-padded, so 42 becomes "000042"; always exactly 6 digits.
        return String.format(Locale.US, "%06d", r.nextInt(1_000_000));
    }

    /** Aviso de mudança no host. */
    public interface Listener { void onHostChanged(); }

    /** Relógio injetável. */
    public interface Clock { long now(); }

    /** O operador como o host o vê. Posição (lat/lon/acc) = último compartilhamento
     *  do GPS dele; zera quando ele para de compartilhar ou a missão acaba. */
    public static final class Operator {
        public String token, name, dev;
        public int team;
        public long lastSeen;
        public double lat = Double.NaN, lon = Double.NaN, acc = Double.NaN;
        public long posTime;                       // ms epoch do último fix
        /**
         * Field-by-field copy, so the screen gets Operator objects the host will not mutate later.
         */
        Operator copy() {
            Operator o = new Operator();
            o.token = token; o.name = name; o.dev = dev; o.team = team;
            o.lastSeen = lastSeen;
            o.lat = lat; o.lon = lon; o.acc = acc; o.posTime = posTime;
            return o;
        }
        /** Há uma posição válida. */
        public boolean hasPosition() { return GeoMath.valid(lat, lon); }
    }

    /** Resposta: JSON + bytes opcionais (o mapa, fora do JSON). */
    public static final class Response {
        public final String json;
        public final byte[] binary;          // null = só JSON
        Response(String json, byte[] binary) { this.json = json; this.binary = binary; }
    }

    private final Mission mission;
    private final MissionState state;
    private final byte[] mapBytes;
    private final String code;
    private final Clock clock;

    private final Map<String, Operator> byToken = new LinkedHashMap<>();
    /**
     * {count, start of window in ms}, keyed by the remote address passed to handle().
     */
    private final Map<String, long[]> fails = new HashMap<>();    // endereço -> {qtd, desdeMs}
    private long seq;
    private final SecureRandom rnd = new SecureRandom();
    private Listener listener;

    public MissionHost(Mission mission, MissionState state, byte[] mapBytes, String code, Clock clock) {
        this.mission = mission; this.state = state; this.mapBytes = mapBytes;
        this.code = code; this.clock = clock;
    }

    public void setListener(Listener l) { this.listener = l; }
    public String accessCode()  { return code; }
    public Mission mission()    { return mission; }

    /** Evento do PRÓPRIO organizador. Passa pelo mesmo apply; "end" aceito
     *  também limpa as posições do grupo. */
    public int organizerEvent(MissionEvent e) {
        int r;
        synchronized (this) {
            // An empty id gets a unique one: the sequence number plus random hex, e.g.
            // "org-3-1f2a…".
            if (e.id.isEmpty()) e.id = "org-" + (++seq) + "-" + Long.toHexString(rnd.nextLong());
            r = state.apply(mission, e, MissionState.ROLE_ORGANIZER, e.team, "Organizador");
            // Positions are cleared only when END is actually applied (result OK).
            if (MissionEvent.END.equals(e.kind) && r == MissionState.OK) {
                for (Operator o : byToken.values()) { o.lat = o.lon = o.acc = Double.NaN; }
            }
        }
        // Called outside the lock, so the listener runs without holding this host's monitor.
        notifyChanged();
        return r;
    }
    /** Estado vivo (cópia consistente para a tela). */
    public synchronized MissionState stateCopy() { return state.copy(); }

    /** Cópias dos operadores conectados. */
    public synchronized List<Operator> operators() {
        List<Operator> out = new ArrayList<>();
        for (Operator o : byToken.values()) out.add(o.copy());
        return out;
    }

    /** Estado completo em JSON. */
    public synchronized String stateJson() { return Json.write(state.toJson()); }

    public Response handle(String body, String remoteAddr) {
        Response res;
        synchronized (this) {
            try {
                Map<String, Object> req = Json.parseObject(body, MAX_REQUEST_CHARS);
                String op = Json.str(req, "op", "", 16);
                res = "hello".equals(op) ? hello(req, remoteAddr)
                        : "map".equals(op) ? mapRequest(req)
                        : "sync".equals(op) ? sync(req)
                        : "leave".equals(op) ? leave(req)
                        : err("bad");
            } catch (Json.Error e) {
                res = err("bad");
            } catch (RuntimeException e) {
                // Every failure, including malformed JSON, answers "bad" instead of propagating;
                // listeners are still notified.
                res = err("bad");
            }
        }
        notifyChanged();
        return res;
    }

    private Response hello(Map<String, Object> r, String ip) {
        long now = clock.now();
        long[] f = fails.get(ip);
        // The lock is checked before the code, so even the right code is refused while locked.
        if (f != null && f[0] >= MAX_FAILS && now - f[1] < FAIL_WINDOW_MS)
            return err("locked");
        if (!code.equals(Json.str(r, "code", "", 12))) {
            // Starts a new window on the first failure or after the old one expired; otherwise the
            // count keeps growing in the same window.
            if (f == null || now - f[1] >= FAIL_WINDOW_MS) f = new long[] {0, now};
            f[0]++;
            fails.put(ip, f);
            return err("code");
        }
        // A correct code clears the address's failure history.
        fails.remove(ip);

        String name = cleanName(Json.str(r, "name", "", 30));
        if (name.isEmpty()) return err("name");
        int team = Json.integer(r, "team", 0, 0, 2);
        if (team == Objective.TEAM_ALL) return err("team");
        String dev = Json.str(r, "dev", "", 40).replaceAll("[^A-Za-z0-9_-]", "");
        if (dev.isEmpty()) return err("bad");

        // o mesmo aparelho (dev) volta como o mesmo operador, com o mesmo token e time
        Operator o = null;
        // The operator is matched by device, and the last match wins. For a returning device the
        // requested team is ignored but must still be non-zero.
        for (Operator x : byToken.values()) if (x.dev.equals(dev)) o = x;
        if (o == null) {
            // The capacity limit applies only to new devices; reconnecting ones always get in.
            if (byToken.size() >= MAX_OPERATORS) return err("full");
            o = new Operator();
            o.dev = dev;
            o.team = team;                         // fixado no 1º hello
            o.token = token();
            byToken.put(o.token, o);
        }
        o.name = name;
        o.lastSeen = now;

        Map<String, Object> m = ok();
        m.put("token", o.token);
        m.put("team", (double) o.team);
        m.put("mission", mission.toJson());
        m.put("state", state.toWireJson());
        // 0 tells the client there is no map to request.
        m.put("mapLen", (double) (mapBytes == null ? 0 : mapBytes.length));
        return new Response(Json.write(m), null);
    }

    private Response mapRequest(Map<String, Object> r) {
        Operator op = auth(r);
        if (op == null) return err("auth");
        if (mapBytes == null) return err("nomap");
        Map<String, Object> m = ok();
        m.put("len", (double) mapBytes.length);
        return new Response(Json.write(m), mapBytes);
    }

    private Response sync(Map<String, Object> r) {
        Operator op = auth(r);
        if (op == null) return err("auth");
        long now = clock.now();
        op.lastSeen = now;
        List<Map<String, Object>> results = new ArrayList<>();
        int n = 0;
        for (Object raw : Json.list(r, "events")) {
            // Stops at the first non-object entry or at the 51st event; the rest of the list is
            // ignored without results.
            if (!(raw instanceof Map) || n++ >= MAX_EVENTS_PER_SYNC) break;
            MissionEvent e = MissionEvent.fromJson((Map<String, Object>) raw);
            int res = state.apply(mission, e, MissionState.ROLE_OPERATOR, op.team, op.name);
            Map<String, Object> row = Json.map();
            row.put("id", e.id);
            row.put("r", (double) res);
            results.add(row);
        }
        // posição AO VIVO do operador, opt-in: sem compartilhar, sem permissão da
        // missão ou com a missão encerrada, a posição guardada é apagada.
        boolean share = Json.bool(r, "share", false);
        Map<String, Object> p = Json.obj(r, "pos");
        boolean hasPos = false;
        // With sharing allowed and the mission running but no "pos" or an invalid lat/lon, the
        // previous position is kept.
        if (mission.shareLocation && share && p != null && !state.ended()) {
            double lat = Json.num(p, "lat", Double.NaN), lon = Json.num(p, "lon", Double.NaN);
            double acc = Json.num(p, "acc", Double.NaN);
            long age = Json.lng(p, "age", 0);   // quantos ms atrás o fix foi colhido
            if (GeoMath.valid(lat, lon)) {
                op.lat = lat; op.lon = lon;
                op.acc = (acc >= 0 && acc < 10_000) ? acc : Double.NaN;
                // Age is clamped to 0..1 h. age=5000 gives posTime = now-5000; a negative age
                // counts as 0.
                op.posTime = now - Math.max(0, Math.min(age, 3_600_000L));
                hasPos = true;
            }
        } else if (!share || !mission.shareLocation || state.ended()) {
            op.lat = op.lon = op.acc = Double.NaN;
        }
        long since = Json.lng(r, "since", -1);
        Map<String, Object> m = ok();
        m.put("ver", (double) state.version());
        // The full state is sent only when the client's "since" differs from the current version
        // or events were processed.
        if (since != state.version() || !results.isEmpty()) m.put("state", state.toWireJson());
        m.put("results", results);
        m.put("active", !state.ended());
        m.put("shareAllowed", mission.shareLocation);
        if (hasPos) m.put("pos", 1.0);                  // confirma que a posição foi aceita
        return new Response(Json.write(m), null);
    }

    private Response leave(Map<String, Object> r) {
        Operator op = auth(r);
        if (op == null) return err("auth");
        // Only the operator is removed; failure counts by address are untouched.
        byToken.remove(op.token);
        return new Response(Json.write(ok()), null);
    }

    private Operator auth(Map<String, Object> r) {
        String t = Json.str(r, "token", "", 64);
        // An empty token never matches an operator.
        return t.isEmpty() ? null : byToken.get(t);
    }

    private String token() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        // 16 random bytes give 32 lowercase hex characters.
        for (byte x : b) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }

    /** Nome livre mas sem lixo de controle. */
    private static String cleanName(String s) {
        StringBuilder sb = new StringBuilder();
        // Keeps at most 24 allowed characters; trimming afterwards can shorten the result further,
        // down to empty.
        for (int i = 0; i < s.length() && sb.length() < 24; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') sb.append(c);
        }
        return sb.toString().trim();
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = Json.map();
        m.put("ok", true);
        return m;
    }

    private static Response err(String code) {
        Map<String, Object> m = Json.map();
        m.put("ok", false);
        m.put("err", code);
        return new Response(Json.write(m), null);
    }

    private void notifyChanged() {
        // Read once into a local so a concurrent setListener cannot swap it between the check and
        // the call.
        Listener l = listener;
        if (l != null) l.onHostChanged();
    }
}
