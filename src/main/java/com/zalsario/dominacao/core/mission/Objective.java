package com.zalsario.dominacao.core.mission;

import java.util.Locale;
import java.util.Map;

/**
 * Objetivo de missão — ponto livre numa planta e/ou coordenada de campo com raio de validação.
 * A mecânica é definida por {@link #type}: marcador de navegação (não concluível), visita
 * ou captura (confirmada por código ou pelo organizador). Ordem e obrigatoriedade são regras
 * da missão ({@link Mission}).
 */
public final class Objective {

    // ---- Tipo de objetivo.
    public static final int TYPE_NAV = 0;     // exibido na navegação, não concluível
    public static final int TYPE_VISIT = 1;   // concluível pelo operador (manual ou automático ao chegar)
    public static final int TYPE_CAPTURE = 2; // concluível por código ou aprovação do organizador

    // ---- Como a conclusão de uma captura é confirmada.
    public static final int CONFIRM_CODE = 0;         // código digitado pelo operador
    public static final int CONFIRM_ORGANIZER = 1;    // aprovação pelo organizador

    // ---- Equipes.
    public static final int TEAM_ALL = 0, TEAM_BLUE = 1, TEAM_YELLOW = 2;

    public static final int MIN_RADIUS = 3, MAX_RADIUS = 500;
    /** Pontos padrão de um objetivo. */
    public static final int DEFAULT_POINTS = 10;
    /** Teto do valor por ponto. */
    public static final int MAX_POINTS = 9999;

    // ---- Símbolos (índice = id do protocolo).
    public static final int SYM_POINT = 0, SYM_FLAG = 1, SYM_SUPPLY = 2, SYM_RADIO = 3, SYM_RALLY = 4,
        SYM_TARGET = 5, SYM_INTEL = 6, SYM_DANGER = 7, SYM_HOSTAGE = 8, SYM_BOMB = 9, SYM_BASE = 10,
        SYM_EXTRACT = 11, SYM_LAPTOP = 12, SYM_VEHICLE = 13, SYM_AMMO = 14, SYM_MEDIC = 15,
        SYM_RESPAWN = 16;
    /** Rótulos dos pinos, na ordem das constantes. */
    public static final String[] SYMBOL_NAMES = {
        "Ponto", "Bandeira", "Suprimentos", "Rádio", "Ponto de encontro", "Alvo", "Documentos",
        "Perigo", "Refém", "Bomba", "Base", "Extração", "Computador", "Veículo",
        "Munição", "Médico", "Renascimento" };
    /** Letras curtas dos pinos, na ordem das constantes. */
    public static final String[] SYMBOL_LETTERS = {
        "P", "C", "S", "R", "E", "X", "I", "!", "H", "B", "Q", "Z", "PC", "V", "M", "+", "RS" };

    public String id = "", name = "", desc = "";
    public int symbol;
    public int team = TEAM_ALL;             // TEAM_ALL = comum; senão exclusivo de uma equipe
    public int type = TYPE_VISIT;
    /** Como o operador confirma a conclusão: um modo por objetivo, o organizador escolhe. */
    public int confirm = CONFIRM_CODE;
    public boolean autoComplete;            // visita concluída automaticamente ao chegar ao raio
    public boolean requireGps = true;       // conclusão manual exige estar dentro do raio
    public boolean required;                // obrigatório: bloqueia os seguintes até ser concluído
    /** Ativo por padrão; o estado da missão pode sobrescrever. */
    public boolean enabled = true;

    /** Posição em coordenadas NORMALIZADAS da planta [0,1] (independe da resolução da imagem).
     *  NaN/NaN = sem posição na planta. */
    public double x = Double.NaN, y = Double.NaN;
    /** Coordenada de campo; NaN/NaN = sem coordenada. */
    public double lat = Double.NaN, lon = Double.NaN;
    public int radius = 20;                 // raio de validação em metros [MIN..MAX]

    public int points = DEFAULT_POINTS;     // valor do ponto

    /** Hash v1 do código de confirmação; null = sem código. */
    public String codeHash;
    /** Código de confirmação de campo em texto; null = sem código de campo. */
    public String checkCode;
    /** Hash v1 do checkCode; null = sem código. */
    public String checkHash;

    /**
     * This depends on checkHash only, not on codeHash.
     */
    public boolean usesCode() { return checkHash != null; }

    public boolean hasImagePos() { return !Double.isNaN(x) && !Double.isNaN(y); }
    public boolean hasGeo() { return GeoMath.valid(lat, lon); }
    /** Propriedade do TIPO, não posse de coordenadas. */
    public boolean completable() { return type != TYPE_NAV; }

    /**
     * The copy goes through fromJson, so the same limits apply to it, such as the 24-character id
     * and the 60-character trimmed name.
     */
    public Objective copy() { return fromJson(toJson()); }

    // ---- (de)serialização.
    public Map<String, Object> toJson() {
        Map<String, Object> m = Json.map();
        m.put("id", id); m.put("name", name); m.put("desc", desc); m.put("sym", (double) symbol);
        m.put("team", (double) team); m.put("type", (double) type); m.put("confirm", (double) confirm);
        m.put("auto", autoComplete); m.put("gps", requireGps);
        m.put("req", required);
        m.put("on", enabled);
        // Absent positions are omitted, so fromJson restores them as NaN.
        if (hasImagePos()) { m.put("x", x); m.put("y", y); }
        if (hasGeo()) { m.put("lat", lat); m.put("lon", lon); }
        m.put("r", (double) radius); m.put("pts", (double) points);
        if (codeHash != null) m.put("code", codeHash);
        if (checkCode != null) m.put("ccode", checkCode);
        if (checkHash != null) m.put("chash", checkHash);
        return m;
    }

    public static Objective fromJson(Map<String, Object> m) {
        Objective o = new Objective();
        // The id is cut to 24 characters and then stripped of anything outside letters, digits,
        // '_' and '-', so "a b!c" becomes "abc".
        o.id = Json.str(m, "id", "", 24).replaceAll("[^A-Za-z0-9_-]", "");
        o.name = Json.str(m, "name", "", 60).trim();
        o.desc = Json.str(m, "desc", "", 600);
        // The symbol is clamped to the indexes of SYMBOL_NAMES, so SYMBOL_NAMES, SYMBOL_LETTERS
        // and the SYM_ constants must keep the same length (17).
        o.symbol = Json.integer(m, "sym", 0, 0, SYMBOL_NAMES.length - 1);   // limitado aos símbolos conhecidos
        o.team = Json.integer(m, "team", TEAM_ALL, TEAM_ALL, TEAM_YELLOW);
        o.type = Json.integer(m, "type", TYPE_VISIT, TYPE_NAV, TYPE_CAPTURE);
        o.confirm = Json.integer(m, "confirm", CONFIRM_CODE, CONFIRM_CODE, CONFIRM_ORGANIZER);
        o.autoComplete = Json.bool(m, "auto", false);
        o.requireGps = Json.bool(m, "gps", true);
        o.required = Json.bool(m, "req", false);
        o.enabled = Json.bool(m, "on", true);
        // Posição inválida descarta só o ponto, não o objetivo.
        double px = Json.num(m, "x", Double.NaN), py = Json.num(m, "y", Double.NaN);
        // Both plane coordinates must lie in [0,1]. Otherwise both stay NaN. A missing value is
        // NaN, and every comparison with NaN is false.
        if (px >= 0 && px <= 1 && py >= 0 && py <= 1) { o.x = px; o.y = py; }
        double la = Json.num(m, "lat", Double.NaN), lo = Json.num(m, "lon", Double.NaN);
        // Latitude and longitude are kept only as a pair.
        if (GeoMath.valid(la, lo)) { o.lat = la; o.lon = lo; }
        // The radius is clamped to [3,500] metres, with 20 when absent.
        o.radius = Json.integer(m, "r", 20, MIN_RADIUS, MAX_RADIUS);
        o.points = Json.integer(m, "pts", DEFAULT_POINTS, 0, MAX_POINTS);
        String code = Json.str(m, "code", null, 200);   // entrada não confiável: tamanho limitado
        // Only values with the "v1:" prefix are kept. Anything else becomes null, meaning the
        // objective has no code.
        o.codeHash = code != null && code.startsWith("v1:") ? code : null;
        String checkCode = Json.str(m, "ccode", null, 40);
        // The raw text is kept, but its length is measured on the Confirm.normalize form.
        o.checkCode = checkCode != null && Confirm.normalize(checkCode).length() >= 6
            ? checkCode : null;    // descarta códigos curtos demais
        String chash = Json.str(m, "chash", null, 200);
        o.checkHash = chash != null && chash.startsWith("v1:") ? chash : null;
        return o;
    }

    /** Normaliza a resposta antes de verificar contra o hash. */
    public static String normalizeCode(String raw) { return raw == null ? "" : raw.replaceAll("\\s", "").toUpperCase(Locale.ROOT); }
}
