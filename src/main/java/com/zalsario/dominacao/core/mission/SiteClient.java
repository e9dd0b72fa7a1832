/*
 * Talks to a website over HTTP in two ways: account calls (login, games, logout) go to paths under
 * /api/app with a bearer token, while mission calls go to one function endpoint with an action in
 * the a= query parameter, the organizer password in x-admin-password and the game code in x-game.
 * Both paths end in send, which writes the body as JSON, reads at most 12582912 bytes of reply,
 * parses it as a JSON object and turns status 400 or higher into an IOException with the site's
 * error text. call and request turn timeout, unknown-host and connection failures into Portuguese
 * messages for the user. The parse helpers build Game, Board, Live, Published, Receipt and Account
 * objects from the reply maps. Each send reads the public fields game, connectTimeoutMs and
 * transferTimeoutMs, so they must be set before a call.
 */
package com.zalsario.dominacao.core.mission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cliente da funcao online do site (gab). A senha do organizador vai
 * no header x-admin-password e, para saber em qual jogo agir, no header
 * x-game. Metodo via query (?a=). Chamadas sao sincronas: rodar em
 * thread de fundo.
 */
public final class SiteClient {

    /** Estados do relogio do jogo. */
    public static final String IDLE = "idle";
    public static final String RUNNING = "running";
    public static final String PAUSED = "paused";
    public static final String ENDED = "ended";
    /**
     * Snapshot of the site's game clock; elapsed time is extended locally from receivedAt while
     * the status is running.
     */
    public static final class Game {
        /** idle | running | paused | ended no relogio do site. */
        public String status = IDLE;
        public long durationMs;
        public long elapsedMs;
        public int rev;
        /** Dados do SOS (emergencia) ativo. */
        public boolean emergency;
        public int emergencyTeam;
        public int emergencyCount;
        public String emergencyDev = "";
        public String emergencyAt = "";
        /** Relogio local aproximado quando a resposta chegou. */
        public long receivedAt;
        public boolean running() { return RUNNING.equals(status); }
        public boolean paused() { return PAUSED.equals(status); }
        public boolean ended() { return ENDED.equals(status); }
        public boolean started() { return !IDLE.equals(status); }
        public long elapsedAt(long now) {
            // Example: elapsedMs 60000 received at local 1000, asked at 6000 while running gives
            // 65000; with durationMs 62000 it is capped at 62000. Paused or ended stays at 60000,
            // and a clock going backwards adds 0.
            long live = elapsedMs + (running() ? Math.max(0, now - receivedAt) : 0);
            return durationMs > 0 ? Math.min(live, durationMs) : live;
        }
        public long remainingAt(long now) {
            // Returns -1 when durationMs is 0, meaning no time limit, and never a negative count
            // otherwise.
            return durationMs > 0 ? Math.max(0, durationMs - elapsedAt(now)) : -1;
        }
        public boolean overAt(long now) {
            // A paused game is not over even if its elapsed time reached the duration; only ended,
            // or running past a set duration, counts.
            return ended() || (running() && durationMs > 0
                    && elapsedAt(now) >= durationMs);
        }
    }

    /**
     * login accepts only a token with this prefix; isAccountToken tells such tokens apart from the
     * password games() stores.
     */
    public static final String ACCOUNT_TOKEN_PREFIX = "gabs-";

    public static final class Account {
        public String organizer;
        public String email;
        /** Token gabs do login de conta, ou a senha usada em games(). */
        public String token;
        public final List<GameInfo> games = new ArrayList<GameInfo>();
    }

    public static final class GameInfo {
        public String code, status, date, place, title;
        public boolean published() { return "published".equals(status); }
    }

    public static boolean isAccountToken(String value) {
        return value != null && value.startsWith(ACCOUNT_TOKEN_PREFIX);
    }

    /**
     * Uppercases before filtering so letters survive: " ab-12c " becomes "AB12C"; null becomes "".
     */
    public static String normalizeGameCode(String value) {
        return value == null ? "" : value.toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]", "");
    }

    public static String normalizeUrl(String site) {
        String url = site == null ? "" : site.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.isEmpty() && !url.startsWith("http://")
                && !url.startsWith("https://")) url = "https://" + url;
        return url;
    }

    /**
     * Ten characters from a 31-symbol alphabet that omits i, l, o, 0 and 1, which fits the 6 to 20
     * lowercase-or-digit pattern catalog checks.
     */
    public static String newChannel(SecureRandom random) {
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    public static final class Receipt {
        public int team;
        public String objectiveId;
        public String receipt;
        public String device;
        public String at;
    }

    /**
     * Both limits, in milliseconds, are applied to every connection send opens.
     */
    public int connectTimeoutMs = 20000;
    /** Tempo limite de leitura da resposta. */
    public int transferTimeoutMs = 150000;
    /**
     * Sent as x-game only on call-based requests, because request passes no admin password.
     */
    public String game;
    /**
     * Overwritten with the event field by each catalog call.
     */
    public String catalogEvent = "";

    private final String endpoint;
    private final String base;
    private final String adminPassword;

    public SiteClient(String siteUrl, String adminPassword) {
        String url = siteUrl == null ? "" : siteUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        base = url;
        endpoint = base + "/.netlify/functions/gab";
        this.adminPassword = adminPassword;
    }

    /**
     * Goes through request, so no x-admin-password or x-game header is sent and no Authorization
     * header either.
     */
    public Account login(String email, String password, String device)
            throws IOException {
        Map<String, Object> body = Json.map();
        body.put("email", email == null ? "" : email.trim());
        body.put("senha", password == null ? "" : password);
        body.put("aparelho", device == null ? "" : device);
        Map<String, Object> root = request("POST",
                base + "/api/app/entrar", body, null);
        Account account = parseAccount(root);
        account.token = Json.str(root, "token", null, 100);
        // A missing token or one without the prefix is treated as a bad reply.
        if (!isAccountToken(account.token)) {
            throw new IOException("Resposta inválida do site.");
        }
        return account;
    }

    public Account games() throws IOException {
        // The admin password is sent as the bearer token and kept in account.token.
        Account account = parseAccount(request("GET",
                base + "/api/app/jogos", null, adminPassword));
        account.token = adminPassword;
        return account;
    }

    public void logout() throws IOException {
        request("POST", base + "/api/app/sair", Json.map(), adminPassword);
    }

    private static Account parseAccount(Map<String, Object> root) {
        Account account = new Account();
        account.organizer = Json.str(root, "organizador", "", 80);
        account.email = Json.str(root, "email", "", 190);
        for (Object value : Json.list(root, "jogos")) {
            if (!(value instanceof Map)) continue;
            Map<?, ?> raw = (Map<?, ?>) value;
            GameInfo game = new GameInfo();
            game.code = Json.str(raw, "codigo", "", 12);
            // Games whose code is not 4 to 12 uppercase letters or digits are skipped.
            if (!game.code.matches("[A-Z0-9]{4,12}")) continue;
            game.title = Json.str(raw, "titulo", "", 90);
            game.status = Json.str(raw, "situacao", "", 20);
            game.date = Json.str(raw, "data", "", 10);
            game.place = Json.str(raw, "local", "", 70);
            account.games.add(game);
        }
        return account;
    }

    /** ?a=ping. Lanca IOException em erro. */
    public void ping() throws IOException {
        call("GET", "a=ping", null);
    }

    /** ?a=publish: sobe o pacote. */
    public int publish(String channel, int team, int rev, byte[] pack)
            throws IOException {
        Map<String, Object> body = Json.map();
        body.put("c", channel);
        body.put("team", (double) team);
        body.put("rev", (double) rev);
        body.put("data", B64.encode(pack));
        Map<String, Object> map;
        try {
            // call rethrows timeouts as a new SocketTimeoutException, so this catch still fires;
            // the same body is sent once more and a second timeout propagates.
            map = call("POST", "a=publish", body);
        } catch (SocketTimeoutException pacingOrSlowLink) {
            // Tenta de novo uma vez se o tempo esgotar.
            map = call("POST", "a=publish", body);
        }
        // Returns the site's rev, or the rev sent when the reply has none.
        return (int) Json.num(map, "rev", rev);
    }

    /** ?a=receipts: recibos do canal. */
    public List<Receipt> receipts(String channel) throws IOException {
        Map<String, Object> map = call("GET",
                "a=receipts&c=" + enc(channel), null);
        ArrayList<Receipt> out = new ArrayList<Receipt>();
        for (Object value : Json.list(map, "receipts")) {
            if (!(value instanceof Map)) continue;
            Map<?, ?> raw = (Map<?, ?>) value;
            Receipt r = new Receipt();
            // Other fields are read into strings without checks; entries that are not objects are
            // skipped.
            r.team = Json.integer(raw, "team", 0, 0, 2);
            r.objectiveId = Json.str(raw, "obj", "", 24);
            r.receipt = Json.str(raw, "r", "", 12);
            r.device = Json.str(raw, "dev", "", 40);
            r.at = Json.str(raw, "at", "", 40);
            out.add(r);
        }
        return out;
    }

    /** ?a=score (POST): grava o placar da rodada. */
    public void publishScore(String channel, Map<String, Object> board, boolean live)
            throws IOException {
        Map<String, Object> body = Json.map();
        body.put("c", channel);
        body.put("board", board);
        body.put("current", live);
        call("POST", "a=score", body);
    }

    /** ?a=score (GET): o placar da rodada atual, null se ainda nao houver. */
    public Board board(String channel) throws IOException {
        Map<String, Object> map = call("GET",
                "a=score&c=" + enc(channel), null);
        // Any non-null empty field, whatever its value, means no board yet.
        if (map.get("empty") != null) return null;
        return parseBoard(map);
    }

    /** Uma chamada so para status, revisoes e placar. */
    public Live live(String channel, long nowLocal) throws IOException {
        // One request replaces separate status, revision and score calls; parts missing from the
        // reply stay null.
        Map<String, Object> root = call("GET",
                "a=live&c=" + enc(channel), null);
        Live live = new Live();
        Map<String, Object> gameMap = Json.obj(root, "game");
        if (gameMap != null) live.game = parseGame(gameMap, nowLocal);
        Map<String, Object> revs = Json.obj(root, "revs");
        if (revs != null) {
            for (int team = 0; team <= 2; team++) {
                // Each team slot 0 to 2 keeps -1 when the site gives no revision for it.
                live.revs[team] = Json.integer(revs, String.valueOf(team),
                        -1, -1, Integer.MAX_VALUE);
            }
        }
        Map<String, Object> score = Json.obj(root, "score");
        if (score != null) live.board = parseBoard(score);
        return live;
    }

    /** Comando do temporizador do jogo (cmd). */
    public Game game(String channel, String command, Map<String, Object> extra,
            long nowLocal) throws IOException {
        // A caller's extra map is changed in place by adding c and cmd.
        Map<String, Object> body = extra == null ? Json.map() : extra;
        body.put("c", channel);
        body.put("cmd", command);
        Map<String, Object> out = call("POST", "a=game", body);
        Map<String, Object> map = Json.obj(out, "game");
        // Null when the reply has no game object.
        return map == null ? null : parseGame(map, nowLocal);
    }

    /** ?a=sos: aciona o SOS de uma equipe. */
    public Game sos(String channel, String key, int team, String device, long nowLocal)
            throws IOException {
        Map<String, Object> body = Json.map();
        body.put("c", channel);
        body.put("key", key);
        body.put("team", (double) team);
        body.put("dev", device == null ? "" : device);
        Map<String, Object> out = call("POST", "a=sos", body);
        Map<String, Object> map = Json.obj(out, "game");
        return map == null ? null : parseGame(map, nowLocal);
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 key, always 64 characters; a null key ends
     * as IllegalStateException because the catch wraps every Exception.
     */
    public static String sosHash(String key) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte one : raw) out.append(String.format(Locale.ROOT,
                    "%02x", one & 0xff));
            return out.toString();
        } catch (Exception bug) {
            throw new IllegalStateException(bug);
        }
    }

    public static String newSosKey(SecureRandom rnd) {
        // Two 10-character channels plus 4 more give a 24-character key from the same alphabet.
        return newChannel(rnd) + newChannel(rnd) + newChannel(rnd).substring(0, 4);
    }

    /** receivedAt guarda o relogio local de quando a resposta chegou. */
    private static Game parseGame(Map<String, Object> map, long nowLocal) {
        Game game = new Game();
        String status = Json.str(map, "status", IDLE, 10);
        // Any unknown or missing status becomes idle, so the Game helpers see only the four known
        // states.
        game.status = RUNNING.equals(status) || PAUSED.equals(status)
                || ENDED.equals(status) ? status : IDLE;
        game.durationMs = Math.max(0, Json.lng(map, "durationMs", 0));
        game.elapsedMs = Math.max(0, Json.lng(map, "elapsedMs", 0));
        game.rev = Json.integer(map, "rev", 0, 0, Integer.MAX_VALUE);
        Map<String, Object> sos = Json.obj(map, "emergency");
        if (sos != null) {
            game.emergency = Json.bool(sos, "active", false);
            game.emergencyTeam = Json.integer(sos, "team", 0,
                    0, 2);
            // Count defaults to 1 when absent.
            game.emergencyCount = Json.integer(sos, "count", 1, 1, 1000);
            game.emergencyDev = Json.str(sos, "dev", "", 40);
            game.emergencyAt = Json.str(sos, "at", "", 40);
        }
        game.receivedAt = nowLocal;
        return game;
    }

    private static Board parseBoard(Map<String, Object> map) {
        Board out = new Board();
        List<Object> teams = Json.list(map, "teams");
        // Only the first two teams are read, into points[1] and points[2]; points[0] stays 0.
        for (int index = 0; index < teams.size() && index < 2; index++) {
            if (!(teams.get(index) instanceof Map)) continue;
            Map<?, ?> team = (Map<?, ?>) teams.get(index);
            out.points[index + 1] = Json.integer(team, "points", 0,
                    0, 1000000);
        }
        for (Object value : Json.list(map, "history")) {
            if (!(value instanceof Map)) continue;
            Map<?, ?> raw = (Map<?, ?>) value;
            // teams and oids grow together, so the same index in both lists describes one history
            // entry.
            out.teams.add(Json.integer(raw, "team", 0,
                    0, 2));
            out.oids.add(Json.str(raw, "oid", "", 24));
        }
        return out;
    }

    public static final class Board {
        public final int[] points = new int[3];
        public final List<Integer> teams = new ArrayList<Integer>();
        public final List<String> oids = new ArrayList<String>();
    }

    public static final class Live {
        public Game game;
        public Board board;
        /**
         * -1 means the site reported no revision for that team.
         */
        public final int[] revs = {-1, -1, -1};
    }

    public void unpublish(String channel) throws IOException {
        Map<String, Object> body = Json.map();
        body.put("c", channel);
        call("POST", "a=unpublish", body);
    }

    /** Um pacote do catalogo. teams: pares {team, rev}. */
    public static final class Published {
        public String channel;
        public String name;
        public final List<int[]> teams = new ArrayList<int[]>();
    }

    /** ?a=catalog: missoes publicadas. */
    public List<Published> catalog() throws IOException {
        return catalog(null);
    }

    /** ?g=JOGO consulta outro jogo sem alterar o x-game da sessao. */
    public List<Published> catalog(String gameCode) throws IOException {
        // catalog() passes null, which normalizes to "" and requests the plain a=catalog.
        String code = normalizeGameCode(gameCode);
        Map<String, Object> root = call("GET",
                code.isEmpty() ? "a=catalog" : "a=catalog&g=" + enc(code), null);
        catalogEvent = Json.str(root, "event", "", 90);
        ArrayList<Published> out = new ArrayList<Published>();
        for (Object value : Json.list(root, "missions")) {
            if (!(value instanceof Map)) continue;
            Map<?, ?> raw = (Map<?, ?>) value;
            Published mission = new Published();
            mission.channel = Json.str(raw, "c", "", 20);
            // Missions whose channel is not 6 to 20 lowercase letters or digits are dropped.
            if (!mission.channel.matches("[a-z0-9]{6,20}")) continue;
            mission.name = Json.str(raw, "name", "", 80);
            for (Object team : Json.list(raw, "teams")) {
                if (!(team instanceof Map)) continue;
                Map<?, ?> pair = (Map<?, ?>) team;
                // Pairs with a missing or out-of-range team fall to -1 and are skipped.
                int side = Json.integer(pair, "team", -1, -1, 2);
                if (side < 0) continue;
                mission.teams.add(new int[]{
                        side,
                        Json.integer(pair, "rev", 0, 0, Integer.MAX_VALUE)});
            }
            out.add(mission);
        }
        return out;
    }

    /** ?a=pkg: baixa o pacote; null quando same:true (a versao ja e a sua). */
    public byte[] fetchPackage(String channel, int team, int knownRev) throws IOException {
        Map<String, Object> map = call("GET",
                "a=pkg&c=" + enc(channel) + "&t=" + team + "&rev=" + knownRev, null);
        // Null also comes back when data is absent, so null does not always mean same:true.
        if (Json.bool(map, "same", false)) return null;
        String data = Json.str(map, "data", null, 8388608);
        return data == null ? null : B64.decode(data);
    }

    /** ?a=receipt: envia o recibo de um objetivo. */
    public void sendReceipt(String channel, int team, String objectiveId,
            String receipt, String device) throws IOException {
        Map<String, Object> body = Json.map();
        body.put("c", channel);
        body.put("team", (double) team);
        body.put("obj", objectiveId);
        body.put("r", receipt);
        body.put("dev", device == null ? "" : device);
        call("POST", "a=receipt", body);
    }

    private static String enc(String value) {
        try {
            // UTF-8 is required on every Java platform, so the fallback to the raw value is not
            // reached for a non-null value.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // ---------- conexao (GET/POST via HttpURLConnection) ----------

    private Map<String, Object> call(String method, String query,
            Map<String, Object> body) throws IOException {
        // Only these three failures are rewritten; site error messages from send and other
        // IOExceptions pass unchanged.
        try {
            return doCall(method, query, body);
        } catch (SocketTimeoutException e) {
            throw new SocketTimeoutException("O site demorou demais para "
                    + "responder (sinal fraco ou lento). Tente de novo em um "
                    + "lugar com sinal melhor.");
        } catch (UnknownHostException e) {
            throw new IOException("Sem internet no celular "
                    + "(ou endereço do site errado).");
        } catch (ConnectException e) {
            throw new IOException("Não foi possível conectar ao site. "
                    + "Confira a internet.");
        }
    }

    private Map<String, Object> doCall(String method, String query,
            Map<String, Object> body) throws IOException {
        // Mission calls carry the admin password and never a bearer token.
        return send(method, endpoint + "?" + query, body, adminPassword, null);
    }

    private Map<String, Object> request(String method, String url,
            Map<String, Object> body, String token) throws IOException {
        try {
            // Account calls carry only the bearer token, so x-admin-password and x-game are never
            // set here.
            return send(method, url, body, null, token);
        } catch (SocketTimeoutException slowLink) {
            throw new SocketTimeoutException("O site demorou demais para responder. Tente de novo com sinal melhor.");
        } catch (UnknownHostException noInternet) {
            throw new IOException("Sem internet no celular (ou endereço do site errado).");
        } catch (ConnectException offline) {
            throw new IOException("Não foi possível conectar ao site. Confira a internet.");
        }
    }

    private Map<String, Object> send(String method, String url,
            Map<String, Object> body, String adminPassword, String bearerToken)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(connectTimeoutMs);
            con.setReadTimeout(transferTimeoutMs);
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            if (adminPassword != null) {
                con.setRequestProperty("x-admin-password", adminPassword);
            }
            if (adminPassword != null && game != null && !game.isEmpty()) {
                con.setRequestProperty("x-game", game);
            }
            if (bearerToken != null) {
                con.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (body != null) {
                byte[] data = Json.write(body).getBytes("UTF-8");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                // Fixed-length mode sends the exact byte count rather than buffering or chunking
                // the body.
                con.setFixedLengthStreamingMode(data.length);
                OutputStream os = con.getOutputStream();
                try { os.write(data); } finally { os.close(); }
            }
            int code = con.getResponseCode();
            // Status 400 or higher reads the error stream, which can be null; that gives empty
            // text, an empty map and the generic error with the code.
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = is == null ? "" : read(is);
            Map<String, Object> map;
            try {
                map = text.isEmpty() ? Json.map()
                        : Json.parseObject(text, 12582912);
            } catch (RuntimeException bad) {
                // A 404 whose body is not JSON gets the specific missing-function message; other
                // bad bodies report their status code.
                if (code == 404) throw new IOException(
                        "Ponte não encontrada no site (a função gab foi publicada?).");
                throw new IOException("Resposta inválida do site (" + code + ").");
            }
            if (code >= 400) {
                String message = Json.str(map, "error", null, 300);
                // The site's error text, limited by the 300 passed to Json.str, is used when
                // present.
                throw new IOException(message == null
                        ? "Erro do site (" + code + ")." : message);
            }
            return map;
        } finally {
            // Runs after success or any exception, so every connection is released.
            con.disconnect();
        }
    }

    private static String read(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            int total = 0;
            // Stops at end of stream; the size check runs before writing, so more than 12582912
            // bytes throws without being kept.
            while ((n = is.read(buf)) > 0) {
                total += n;
                if (total > 12582912) {
                    throw new IOException("resposta grande demais");
                }
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            is.close();
        }
    }
}
