/*
 * SiteStandIn: a stand-in for the event site, for tests and local runs.
 *
 * The real site is a game's server with sign-in and is not rebuilt here. This is a plain
 * stand-in written from the app's callers (core.mission.SiteClient and SiteSync, LiveGame,
 * Alarm): the account calls under /api/app (entrar, jogos, sair) and the function endpoint
 * /.netlify/functions/gab?a=... (ping, publish, game, sos, live, score, receipts, receipt,
 * unpublish, catalog, pkg). Everything the app sends is kept in memory only.
 *
 * HTTPS on 127.0.0.1 with the self-signed certificate in stubs/site.p12 (password "dominacao";
 * names portal.example, evento.example, localhost, 127.0.0.1). The account and the event panel
 * password come from stubs/site-data.properties. The folder is "stubs" under the working
 * directory, or the system property sitestub.dir.
 *
 *   java stubs/java/sitestub/SiteStandIn.java [port]      (port 443 by default)
 *   tests: SiteStandIn.start(443); ... SiteStandIn.stop();
 *
 * JDK only; a tiny JSON reader/writer is at the end of the file.
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStandIn {

    static final String PASSWORD = "dominacao";
    static final int MAX_BODY = 12582912;
    static final String GONE = "Acesso desconectado deste aparelho. Entre de novo na conta.";

    private static HttpsServer server;
    private static ExecutorService pool;
    private static boolean verbose;
    private static Properties data;
    private static final Map<String, String> tokens = new LinkedHashMap<>();     // token -> device
    private static final Map<String, Channel> channels = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** One published mission (channel) and its live game. */
    static final class Channel {
        final String scope;                 // "" = the event site, else the account game code
        String name = "", sosHash = "";
        final TreeMap<Integer, Object[]> packs = new TreeMap<>();   // team -> {rev, base64}
        String status = "idle";
        long durationMs, elapsedMs, since;
        int rev, sosTeam, sosCount;
        boolean sosActive;
        String sosDev = "", sosAt = "";
        final List<Object> receipts = new ArrayList<>();
        Object board;
        Channel(String scope) { this.scope = scope; }
    }

    /**
     * An answer with status >= 400 and {"error": text}, the shape SiteClient reads. Refused
     * credentials answer 403, not 401: the JDK's HttpURLConnection drops the body of a 401 to a
     * streamed POST, which would hide the text from SiteClient in tests.
     */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        verbose = true;
        start(port);
        System.err.println("Site stand-in: https://127.0.0.1:" + port
                + " (portal.example, evento.example). Ctrl+C stops it.");
        Thread.currentThread().join();
    }

    public static void start(int port) throws IOException {
        start(port, Paths.get(System.getProperty("sitestub.dir", "stubs")));
    }

    /** Starts (or restarts) with empty memory; dir holds site.p12 and site-data.properties. */
    public static synchronized void start(int port, Path dir) throws IOException {
        stop();
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(dir.resolve("site-data.properties"))) {
            props.load(in);
        }
        try (InputStream in = Files.newInputStream(dir.resolve("site.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
        data = props;
        tokens.clear();
        channels.clear();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", SiteStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    // ---------- HTTP ----------

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            out = route(ex);
        } catch (Fail f) {
            code = f.code;
            out = obj("error", f.getMessage());
        } catch (RuntimeException | IOException e) {
            code = 500;
            out = obj("error", "Erro do site de teste: " + e);
        }
        byte[] bytes = write(out).getBytes(StandardCharsets.UTF_8);
        if (verbose) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Map<String, Object> body = readBody(ex);
        synchronized (SiteStandIn.class) {
            switch (path) {
                case "/api/app/entrar": need(method, "POST"); return login(body);
                case "/api/app/jogos": need(method, "GET"); bearer(ex); return account();
                case "/api/app/sair": need(method, "POST"); tokens.remove(bearer(ex)); return obj("ok", true);
                case "/.netlify/functions/gab": return gab(ex, method, q, body);
                default: throw new Fail(404, "Não encontrado: " + path);
            }
        }
    }

    /** The function endpoint. Organizer calls go through scope(); anonymous ones find the channel alone. */
    private static Object gab(HttpExchange ex, String method, Map<String, String> q, Map<String, Object> body) {
        String action = q.getOrDefault("a", "");
        boolean post = "POST".equals(method);
        String channelCode = post ? str(body, "c") : q.getOrDefault("c", "");
        if (!action.equals("score")) need(method, Set.of("publish", "game", "sos", "receipt", "unpublish").contains(action) ? "POST" : "GET");
        switch (action) {
            case "ping":
                scope(ex, false);
                return obj("ok", true, "event", data.getProperty("event.name", ""));
            case "publish": {
                Channel ch = own(channelCode, scope(ex, true), true);
                int team = (int) num(body, "team", -1, 0, 2), rev = (int) num(body, "rev", 0, 0, Integer.MAX_VALUE);
                String pack = str(body, "data");
                try {
                    if (Base64.getDecoder().decode(pack).length == 0) throw new IllegalArgumentException();
                } catch (IllegalArgumentException bad) {
                    throw new Fail(400, "Pacote inválido.");
                }
                ch.packs.put(team, new Object[]{rev, pack});
                return obj("ok", true, "rev", rev);
            }
            case "game": {
                Channel ch = own(channelCode, scope(ex, true), false);
                command(ch, str(body, "cmd"), body);
                return obj("ok", true, "game", game(ch));
            }
            case "sos": {
                Channel ch = channels.get(channelCode);
                if (ch == null) throw new Fail(404, "Emergência não aceita: missão não encontrada no site.");
                if (ch.sosHash.isEmpty() || !ch.sosHash.equals(sha256(str(body, "key")))) {
                    throw new Fail(403, "Emergência não aceita: chave de emergência inválida.");
                }
                emergency(ch, (int) num(body, "team", 0, 0, 2), str(body, "dev"));
                return obj("ok", true, "game", game(ch));
            }
            case "live": {
                Channel ch = find(channelCode);
                Map<String, Object> revs = new LinkedHashMap<>();
                ch.packs.forEach((team, p) -> revs.put(String.valueOf(team), p[0]));
                Map<String, Object> out = obj("game", game(ch), "revs", revs);
                if (ch.board != null) out.put("score", ch.board);
                return out;
            }
            case "score": {
                if (!post) {
                    need(method, "GET");
                    Channel ch = find(channelCode);
                    return ch.board == null ? obj("empty", true) : ch.board;
                }
                Channel ch = own(channelCode, scope(ex, true), false);
                if (!(body.get("board") instanceof Map)) throw new Fail(400, "Placar inválido.");
                ch.board = body.get("board");      // "current" is accepted and not used
                return obj("ok", true);
            }
            case "receipts":
                return obj("receipts", own(channelCode, scope(ex, true), false).receipts);
            case "receipt": {
                Channel ch = find(channelCode);
                int team = (int) num(body, "team", -1, 0, 2);
                String oid = str(body, "obj"), r = str(body, "r");
                if (oid.isEmpty() || oid.length() > 24 || r.isEmpty() || r.length() > 12) {
                    throw new Fail(400, "Comprovante inválido.");
                }
                Map<String, Object> one = obj("team", team, "obj", oid, "r", r, "dev", cut(str(body, "dev"), 40), "at", now());
                for (Object o : ch.receipts) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    if (m.get("team").equals(team) && m.get("obj").equals(oid) && m.get("r").equals(r)) return obj("ok", true);
                }
                ch.receipts.add(one);
                return obj("ok", true);
            }
            case "unpublish": {
                String scope = scope(ex, true);
                Channel ch = channels.get(channelCode);
                if (ch != null && !ch.scope.equals(scope)) throw new Fail(403, "Esta missão pertence a outro jogo.");
                channels.remove(channelCode);
                return obj("ok", true);
            }
            case "catalog": {
                String g = q.getOrDefault("g", Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("x-game"), ""));
                g = g.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
                if (!g.isEmpty() && !games().contains(g)) throw new Fail(404, "Jogo não encontrado: " + g + ".");
                String event = g.isEmpty() ? data.getProperty("event.name", "") : data.getProperty("game." + g + ".title", g);
                List<Object> missions = new ArrayList<>();
                for (Map.Entry<String, Channel> e : channels.entrySet()) {
                    Channel ch = e.getValue();
                    if (!ch.scope.equals(g) || ch.packs.isEmpty()) continue;
                    List<Object> teams = new ArrayList<>();
                    ch.packs.forEach((team, p) -> teams.add(obj("team", team, "rev", p[0])));
                    missions.add(obj("c", e.getKey(), "name", ch.name, "teams", teams));
                }
                return obj("event", event, "missions", missions);
            }
            case "pkg": {
                Object[] p = find(channelCode).packs.get(toInt(q.get("t")));
                if (p == null) throw new Fail(404, "Pacote desta equipe não publicado.");
                return p[0].equals(toInt(q.get("rev"))) ? obj("same", true, "rev", p[0]) : obj("rev", p[0], "data", p[1]);
            }
            default:
                throw new Fail(400, "Ação desconhecida: " + action + ".");
        }
    }

    // ---------- account and passwords ----------

    private static List<String> games() {
        List<String> out = new ArrayList<>();
        for (String code : data.getProperty("account.games", "").split(",")) {
            if (!code.isBlank()) out.add(code.trim());
        }
        return out;
    }

    private static Map<String, Object> account() {
        List<Object> list = new ArrayList<>();
        for (String code : games()) {
            String k = "game." + code + ".";
            list.add(obj("codigo", code, "titulo", data.getProperty(k + "title", code),
                    "situacao", data.getProperty(k + "situation", "draft"),
                    "data", data.getProperty(k + "date", ""), "local", data.getProperty(k + "place", "")));
        }
        return obj("organizador", data.getProperty("account.organizer", ""),
                "email", data.getProperty("account.email", ""), "jogos", list);
    }

    private static Object login(Map<String, Object> body) {
        if (!str(body, "email").trim().equalsIgnoreCase(data.getProperty("account.email", "").trim())
                || !str(body, "senha").equals(data.getProperty("account.password"))) {
            throw new Fail(403, "E-mail ou senha incorretos.");
        }
        byte[] raw = new byte[18];
        random.nextBytes(raw);
        String token = "gabs-" + Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.put(token, cut(str(body, "aparelho"), 80));
        Map<String, Object> out = account();
        out.put("token", token);
        return out;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String token = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        if (!tokens.containsKey(token)) throw new Fail(403, GONE);
        return token;
    }

    /** The organizer's scope: "" for the event panel password, else the account's game (x-game). */
    private static String scope(HttpExchange ex, boolean needGame) {
        String pw = ex.getRequestHeaders().getFirst("x-admin-password");
        if (pw == null || pw.isEmpty()) throw new Fail(403, "Senha do painel não informada.");
        if (pw.equals(data.getProperty("event.password"))) return "";
        if (!tokens.containsKey(pw)) throw new Fail(403, pw.startsWith("gabs-") ? GONE : "Senha do painel incorreta.");
        String game = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("x-game"), "");
        if (game.isEmpty() && needGame) throw new Fail(400, "Escolha o jogo no app (x-game ausente).");
        if (!game.isEmpty() && !games().contains(game)) throw new Fail(403, "Este jogo não é da sua conta.");
        return game;
    }

    private static Channel own(String c, String scope, boolean create) {
        if (!c.matches("[a-z0-9]{6,20}")) throw new Fail(400, "Código de missão inválido.");
        Channel ch = channels.get(c);
        if (ch == null && !create) throw new Fail(404, "Missão não publicada neste site.");
        if (ch == null) channels.put(c, ch = new Channel(scope));
        if (!ch.scope.equals(scope)) throw new Fail(403, "Esta missão pertence a outro jogo.");
        return ch;
    }

    private static Channel find(String c) {
        Channel ch = channels.get(c);
        if (ch == null) throw new Fail(404, "Missão não encontrada no site.");
        return ch;
    }

    // ---------- the game clock and its emergency ----------

    private static long elapsed(Channel ch) {
        long e = ch.elapsedMs + ("running".equals(ch.status) ? System.currentTimeMillis() - ch.since : 0);
        return ch.durationMs > 0 ? Math.min(e, ch.durationMs) : e;
    }

    /** Folds the running time into elapsedMs, then moves to status; every change raises rev. */
    private static void set(Channel ch, String status) {
        ch.elapsedMs = elapsed(ch);
        ch.since = System.currentTimeMillis();
        ch.status = status;
        ch.rev++;
    }

    private static Map<String, Object> game(Channel ch) {
        if ("running".equals(ch.status) && ch.durationMs > 0 && elapsed(ch) >= ch.durationMs) set(ch, "ended");
        Map<String, Object> g = obj("status", ch.status, "durationMs", ch.durationMs, "elapsedMs", elapsed(ch), "rev", ch.rev);
        if (!ch.sosAt.isEmpty()) {
            g.put("emergency", obj("active", ch.sosActive, "team", ch.sosTeam, "count", ch.sosCount,
                    "dev", ch.sosDev, "at", ch.sosAt));
        }
        return g;
    }

    /** An SOS pauses a running game; a repeated one while active raises the count. */
    private static void emergency(Channel ch, int team, String dev) {
        set(ch, "running".equals(ch.status) ? "paused" : ch.status);
        ch.sosCount = ch.sosActive ? ch.sosCount + 1 : 1;
        ch.sosActive = true;
        ch.sosTeam = team;
        ch.sosDev = cut(dev, 40);
        ch.sosAt = now();
    }

    private static void command(Channel ch, String cmd, Map<String, Object> body) {
        if (body.get("name") instanceof String) ch.name = cut((String) body.get("name"), 80);
        if (body.get("sosHash") instanceof String) {
            String h = ((String) body.get("sosHash")).toLowerCase(Locale.ROOT);
            if (!h.matches("[0-9a-f]{64}")) throw new Fail(400, "sosHash inválido.");
            ch.sosHash = h;
        }
        game(ch);   // settles a clock that ran out
        long duration = num(body, "durationMs", ch.durationMs, 0, Long.MAX_VALUE);
        switch (cmd) {
            case "key": case "status":
                return;
            case "start":
                if (ch.sosActive) throw new Fail(409, "Encerre a emergência antes de iniciar.");
                ch.status = "idle";
                ch.elapsedMs = 0;
                ch.durationMs = duration;
                set(ch, "running");
                return;
            case "pause":
                if (!"running".equals(ch.status)) throw new Fail(409, "A partida não está rodando.");
                set(ch, "paused");
                return;
            case "resume":
                if (ch.sosActive) throw new Fail(409, "Encerre a emergência antes de retomar.");
                if (!"paused".equals(ch.status)) throw new Fail(409, "A partida não está pausada.");
                set(ch, "running");
                return;
            case "end":
                set(ch, "ended");
                return;
            case "reset":
                set(ch, "idle");
                ch.elapsedMs = 0;
                ch.durationMs = duration;
                ch.sosActive = false;
                ch.sosAt = "";
                return;
            case "time":    // durationMs sets the duration, addMs adds to it
                set(ch, ch.status);
                ch.durationMs = duration + num(body, "addMs", 0, 0, Long.MAX_VALUE);
                return;
            case "sos":     // the organizer's own SOS: no key needed
                emergency(ch, (int) num(body, "team", 0, 0, 2), str(body, "dev"));
                return;
            case "clear":   // ends the emergency and keeps its time; the game stays paused
                if (ch.sosActive) set(ch, ch.status);
                ch.sosActive = false;
                return;
            default:
                throw new Fail(400, "Comando desconhecido: " + cmd + ".");
        }
    }

    // ---------- small helpers ----------

    private static void need(String method, String wanted) {
        if (!wanted.equals(method)) throw new Fail(405, "Método não permitido.");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[16384];
            for (int n; (n = in.read(chunk)) > 0; ) {
                if (buf.size() + n > MAX_BODY) throw new Fail(413, "Envio grande demais.");
                buf.write(chunk, 0, n);
            }
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        if (text.isBlank()) return new LinkedHashMap<>();
        Object v;
        try {
            v = new Json(text).value();
        } catch (RuntimeException bad) {
            v = null;
        }
        if (!(v instanceof Map)) throw new Fail(400, "JSON inválido.");
        return (Map<String, Object>) v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> m, String k) {
        return m.get(k) instanceof String ? (String) m.get(k) : "";
    }

    /** A whole number from the body: missing gives def (a 400 when def < min), out of range a 400. */
    private static long num(Map<String, Object> m, String k, long def, long min, long max) {
        Object v = m.get(k);
        if (v == null && def >= min) return def;
        if (!(v instanceof Number) || ((Number) v).doubleValue() < min || ((Number) v).doubleValue() > max) {
            throw new Fail(400, "Campo " + k + (v == null ? " ausente." : " inválido."));
        }
        return ((Number) v).longValue();
    }

    private static Integer toInt(String s) {
        try { return Integer.valueOf(s); } catch (RuntimeException e) { return -1; }
    }

    private static String cut(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------- tiny JSON ----------

    static String write(Object v) {
        StringBuilder out = new StringBuilder();
        write(v, out);
        return out.toString();
    }

    private static void write(Object v, StringBuilder out) {
        if (v instanceof Map || v instanceof List) {
            boolean map = v instanceof Map;
            out.append(map ? '{' : '[');
            int n = 0;
            for (Object one : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                if (n++ > 0) out.append(',');
                if (!map) { write(one, out); continue; }
                write(String.valueOf(((Map.Entry<?, ?>) one).getKey()), out);
                write(((Map.Entry<?, ?>) one).getValue(), out.append(':'));
            }
            out.append(map ? '}' : ']');
        } else if (v instanceof Double) {
            double d = (Double) v;
            out.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d)
                    : Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            out.append(v);
        } else {
            out.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    /** Reads one JSON value: objects become LinkedHashMap, arrays ArrayList, numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = read();
            if (!s.substring(i).isBlank()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;    // IndexOutOfBounds at the end
            return s.charAt(i);
        }

        private boolean take(char c) {
            if (next() != c) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        private Object read() {
            if (take('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    String k = string();
                    expect(':');
                    m.put(k, read());
                } while (take(','));
                expect('}');
                return m;
            }
            if (take('[')) {
                List<Object> l = new ArrayList<>();
                if (take(']')) return l;
                do l.add(read()); while (take(','));
                expect(']');
                return l;
            }
            if (next() == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));     // NumberFormatException if none
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(i++);
                int at = "btnfr".indexOf(e);
                if (e == 'u') { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else out.append(at >= 0 ? "\b\t\n\f\r".charAt(at) : e);
            }
            return out.toString();
        }
    }
}
