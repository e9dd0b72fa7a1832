package com.zalsario.dominacao.core.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * MISSÃO — o arquivo exportado ("zalsario-missao"). Reúne num arquivo só:
 * tamanho do mapa, calibração mapa↔GPS, objetivos, desenhos, briefings, regras
 * e o canal de eventos opcional (URL + canal + chave S.O.S.).
 *
 * Fonte da verdade da área: os {@code calib} (u,v,lat,lon) mais os objetivos que
 * têm pino e GPS. A calibração é recalculada por {@link #calibration()} e
 * cacheada até algum ponto mudar.
 *
 * Versão: 1 (campo {@code v}).
 */
public final class Mission {

    // ---------- limites defensivos ----------

    public static final int MAX_JSON_CHARS = 512 * 1024;
    /**
     * Not referenced in this class; hasImage() is false while imageW/imageH are 0.
     */
    public static final int BLANK_W = 800, BLANK_H = 1000;          // mapa em branco
    public static final int MAX_CALIBRATION = 12;
    public static final int MAX_OBJECTIVES = 200;

    public String id = "", name = "", desc = "", instructions = "";
    public String briefBlue = "", briefYellow = "";

    // ===== MODO VISUALIZAÇÃO =====
    // Valores: 0 = jogo normal; 1 = visualizar o lado AZUL; 2 = o lado AMARELO;
    // 3 = os dois lados. Ausente no arquivo = 0.
    public int viewTeam = 0;
    /**
     * Highest accepted viewTeam; fromJson clamps the read value to 0..VIEW_ALL.
     */
    public static final int VIEW_ALL = 3;

    public boolean viewOnly() { return viewTeam != 0; }

    /** Time usado pra exibir briefing/mira dos objetivos: 1 ou 2 quando a
     *  visualização é de um lado só; 0 nos demais casos. */
    public int viewTeamAsObjectiveTeam() {
        // Both the normal game (0) and the view of both sides (VIEW_ALL) give 0, so no single
        // team's briefing or aim is picked.
        return viewTeam == Objective.TEAM_BLUE || viewTeam == Objective.TEAM_YELLOW
                ? viewTeam : Objective.TEAM_ALL;
    }

    // ===== canal de eventos =====
    public String syncUrl;            // https://
    public String syncChannel;        // id do canal
    public String sosKey;             // null = sem botão S.O.S.

    // ===== regras =====
    public boolean ordered;           // true = objetivos em ordem
    public boolean shareLocation;     // true = operadores podem compartilhar a localização
    public int rev = 1;

    // ===== mapa =====
    public int imageW, imageH;           // tamanho da imagem (px); 0 = sem mapa
    public boolean grid;                 // mostrar grade
    public final List<Calibration.Point> calib = new ArrayList<>();
    public final List<Objective> objectives = new ArrayList<>();
    public final List<Drawing> drawings = new ArrayList<>();

    /**
     * Both fields must be set. sosKey is only written out while this is true.
     */
    public boolean synced()   { return syncUrl != null && syncChannel != null; }
    public boolean hasImage() { return imageW > 0 && imageH > 0; }

    /** Pontos de referência = calib ∪ objetivos que têm imagem E geo. */
    public List<Calibration.Point> calibrationPoints() {
        // Explicit calib points come first, then objectives in list order. An objective counts
        // only with both a pin and GPS; one alone adds nothing.
        List<Calibration.Point> out = new ArrayList<>(calib);
        for (Objective o : objectives) {
            if (o.hasImagePos() && o.hasGeo()) {
                out.add(new Calibration.Point(o.x, o.y, o.lat, o.lon));
            }
        }
        return out;
    }
    public int objectiveReferences() {
        int n = 0;
        for (Objective o : objectives) if (o.hasImagePos() && o.hasGeo()) n++;
        return n;
    }

    /**
     * Transient, so copies and serialized forms never carry the cache; the first calibration()
     * call refits.
     */
    private transient Calibration calibCache;
    private transient String calibKey;

    /** Calibração ajustada (cacheada até os pontos ou o tamanho mudarem); null sem mapa. */
    public Calibration calibration() {
        if (!hasImage()) return null;
        List<Calibration.Point> pts = calibrationPoints();
        // The key holds the size and every point's four coordinates, e.g.
        // "800x1000;0.1,0.2,-23.5,-46.6". Any edit to the size, a calib point or an objective
        // pin/GPS changes it and forces a refit.
        StringBuilder k = new StringBuilder().append(imageW).append('x').append(imageH);
        for (Calibration.Point p : pts) k.append(';').append(p.u).append(',').append(p.v)
                .append(',').append(p.lat).append(',').append(p.lon);
        String key = k.toString();
        if (!key.equals(calibKey)) {
            calibKey = key;
            calibCache = Calibration.fit(pts, imageW, imageH);
        }
        return calibCache;
    }

    // ---------- objetivos ----------

    public Objective find(String id) {
        for (Objective o : objectives) if (o.id.equals(id)) return o;
        return null;
    }
    public int indexOf(String id) {
        for (int i = 0; i < objectives.size(); i++) if (objectives.get(i).id.equals(id)) return i;
        return -1;
    }

    /** Posição GPS de um objetivo: a própria, ou a DERIVADA do pino via calibração
     *  (null se nenhuma das duas). */
    public double[] geoOf(Objective o) {
        // The objective's own GPS always wins over the one derived from the pin.
        if (o.hasGeo()) return new double[] {o.lat, o.lon};
        Calibration c = calibration();
        if (c != null && o.hasImagePos()) return c.toGeo(o.x, o.y);
        return null;
    }

    /** True se {@link #geoOf} tem que DERIVAR do pino (não é a posição exata). */
    public boolean geoIsEstimated(Objective o) { return !o.hasGeo() && geoOf(o) != null; }

    /** Pino do objetivo no mapa: o próprio, ou o DERIVADO da posição GPS via
     *  calibração (null se nenhum dos dois). */
    public double[] imageOf(Objective o) {
        // The objective's own pin always wins over the one derived from GPS.
        if (o.hasImagePos()) return new double[] {o.x, o.y};
        Calibration c = calibration();
        if (c != null && o.hasGeo()) return c.toImage(o.lat, o.lon);
        return null;
    }

    public String newObjectiveId() {
        Set<String> used = new HashSet<>();
        for (Objective o : objectives) used.add(o.id);
        // Starts at size+1 and skips taken ids. With o1 and o3, size is 2, o3 is taken, so the
        // result is o4. At most size ids are used, so the loop ends within size+1 tries.
        for (int i = objectives.size() + 1; ; i++) {
            String cand = "o" + i;
            if (!used.contains(cand)) return cand;
        }
    }

    // ---------- JSON ----------

    public Map<String, Object> toJson() {
        Map<String, Object> m = Json.map();
        m.put("format", "zalsario-missao");
        m.put("v", 1.0);
        m.put("id", id);
        m.put("name", name);
        m.put("desc", desc);
        m.put("instr", instructions);
        m.put("briefB", briefBlue);
        m.put("briefY", briefYellow);
        // Omitted when 0; fromJson reads a missing field back as 0.
        if (viewTeam != 0) m.put("viewTeam", (double) viewTeam);   // 0 omitido
        // The sync fields are written only as a complete pair, and sosKey only alongside them.
        if (synced()) {
            m.put("syncUrl", syncUrl);
            m.put("syncCh", syncChannel);
            if (sosKey != null) m.put("sosKey", sosKey);
        }
        m.put("ordered", ordered);
        m.put("shareLoc", shareLocation);
        m.put("rev", (double) rev);
        m.put("imgW", (double) imageW);
        m.put("imgH", (double) imageH);
        m.put("grid", grid);
        List<Object> calibArr = new ArrayList<>();
        for (Calibration.Point p : calib) {
            Map<String, Object> pm = Json.map();
            pm.put("u", p.u); pm.put("v", p.v);
            pm.put("lat", p.lat); pm.put("lon", p.lon);
            calibArr.add(pm);
        }
        m.put("calib", calibArr);
        List<Object> objArr = new ArrayList<>();
        for (Objective o : objectives) objArr.add(o.toJson());
        m.put("objectives", objArr);
        List<Object> drawArr = new ArrayList<>();
        for (Drawing d : drawings) drawArr.add(d.toJson());
        m.put("draw", drawArr);
        return m;
    }

    public String toJsonString() { return Json.write(toJson()); }

    public static Mission fromJson(Map<String, Object> m) {
        if (!"zalsario-missao".equals(Json.str(m, "format", "", 40)))
            throw new Json.Error("não é um arquivo de missão");
        // A missing "v" reads as 0 and is accepted; only values above 1 are rejected.
        if (Json.integer(m, "v", 0, 0, 1000) > 1)
            throw new Json.Error("missão criada por uma versão mais nova do app");
        Mission x = new Mission();
        // Characters outside [A-Za-z0-9_-] are removed first. An id made only of such characters
        // ends up empty and is rejected.
        x.id = Json.str(m, "id", "", 40).replaceAll("[^A-Za-z0-9_-]", "");
        if (x.id.isEmpty()) throw new Json.Error("missão sem identificador");
        x.name = Json.str(m, "name", "Missão", 60).trim();
        if (x.name.isEmpty()) x.name = "Missão";
        x.desc = Json.str(m, "desc", "", 1000);
        x.instructions = Json.str(m, "instr", "", 3000);
        x.briefBlue = Json.str(m, "briefB", "", 3000);
        x.briefYellow = Json.str(m, "briefY", "", 3000);
        x.viewTeam = Json.integer(m, "viewTeam", 0, 0, VIEW_ALL);
        // canal de eventos: só aceito com https e canal/chave bem formados
        String su = Json.str(m, "syncUrl", null, 200);
        String sc = Json.str(m, "syncCh", null, 20);
        if (su != null && su.startsWith("https://") && sc != null && sc.matches("[a-z0-9]{6,20}")) {
            x.syncUrl = su; x.syncChannel = sc;
            String sk = Json.str(m, "sosKey", null, 40);
            if (sk != null && sk.matches("[a-z0-9]{16,40}")) x.sosKey = sk;
        }
        x.ordered = Json.bool(m, "ordered", false);
        x.shareLocation = Json.bool(m, "shareLoc", false);
        x.rev = Json.integer(m, "rev", 1, 1, Integer.MAX_VALUE);
        x.imageW = Json.integer(m, "imgW", 0, 0, 20000);
        x.imageH = Json.integer(m, "imgH", 0, 0, 20000);
        // If either side is 0, both become 0, so hasImage() never sees a half-set size.
        if (x.imageW == 0 || x.imageH == 0) { x.imageW = 0; x.imageH = 0; }
        x.grid = Json.bool(m, "grid", false);
        for (Object o : Json.list(m, "calib")) {
            // Uses continue, not break. Non-objects and entries beyond MAX_CALIBRATION are skipped
            // while the rest of the list is still read.
            if (!(o instanceof Map) || x.calib.size() >= MAX_CALIBRATION) continue;
            Map<String, Object> pm = (Map<String, Object>) o;
            double u = Json.num(pm, "u", -1), v = Json.num(pm, "v", -1);
            double la = Json.num(pm, "lat", Double.NaN), lo = Json.num(pm, "lon", Double.NaN);
            // u and v must lie in 0..1; a missing value defaults to -1 and fails. Points without a
            // valid lat/lon are dropped.
            if (!(u >= 0 && u <= 1 && v >= 0 && v <= 1) || !GeoMath.valid(la, lo)) continue;
            x.calib.add(new Calibration.Point(u, v, la, lo));
        }
        Set<String> seen = new HashSet<>();
        for (Object o : Json.list(m, "objectives")) {
            if (!(o instanceof Map) || x.objectives.size() >= MAX_OBJECTIVES) continue;
            Objective obj = Objective.fromJson((Map<String, Object>) o);
            // An empty or repeated id gets a fresh one. newObjectiveId only sees the objectives
            // already added, so a later entry carrying that same id is caught as a duplicate here.
            if (obj.id.isEmpty() || seen.contains(obj.id)) obj.id = x.newObjectiveId();
            // The default name follows the position in the list, e.g. the third kept objective
            // becomes "Objetivo 3".
            if (obj.name.isEmpty()) obj.name = "Objetivo " + (x.objectives.size() + 1);
            seen.add(obj.id);
            x.objectives.add(obj);
        }
        for (Object o : Json.list(m, "draw")) {
            // At most 100 drawings; entries Drawing.fromJson turns into null are dropped.
            if (!(o instanceof Map) || x.drawings.size() >= 100) continue;
            Drawing d = Drawing.fromJson((Map<String, Object>) o);
            if (d != null) x.drawings.add(d);
        }
        return x;
    }

    public static Mission fromJsonString(String s) {
        return fromJson(Json.parseObject(s, MAX_JSON_CHARS));
    }

    /**
     * The round trip applies every fromJson rule. Anything loading would drop or rewrite (e.g. a
     * non-https syncUrl) is changed in the copy, and an empty id throws.
     */
    public Mission copy() { return fromJsonString(toJsonString()); }

    public static String newId(Random r) {
        StringBuilder sb = new StringBuilder("m");
        // Lowercase alphabet without i, l, o, 0 and 1. The result is "m" plus 10 characters.
        String ab = "abcdefghjkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 10; i++) sb.append(ab.charAt(r.nextInt(ab.length())));
        return sb.toString();
    }
}
