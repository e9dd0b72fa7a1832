package com.zalsario.dominacao.core.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Marcação à mão livre sobre o mapa da missão: seta, linha tracejada ou área. Os pontos são pares
 * (x,y) NORMALIZADOS da planta [0,1], como os objetivos, então independem da resolução da imagem.
 * A equipe decide quem vê: 0 = todas; 1 ou 2 = só aquela equipe (e o organizador).
 */
public final class Drawing {

    /** Tipo área (fechada); 0 = seta, 1 = linha tracejada. */
    private static final int AREA = 2;
    /** Teto de pontos de um desenho lido de arquivo. */
    private static final int MAX_POINTS = 500;

    /** Pares x,y em [0,1]: {x0, y0, x1, y1, ...}. */
    public float[] pts = new float[0];
    public int type;                        // 0 = seta, 1 = linha tracejada, 2 = área
    public int team = Objective.TEAM_ALL;

    public int pointCount() { return pts.length / 2; }

    /** Cor do traço pela equipe (a mesma paleta dos marcadores): azul, amarela ou a de todas. */
    public int argb() {
        return team == Objective.TEAM_BLUE ? 0xFF1E78FF
                : team == Objective.TEAM_YELLOW ? 0xFFFFC400 : 0xFFE8503A;
    }

    // ---- (de)serialização.
    public Map<String, Object> toJson() {
        Map<String, Object> m = Json.map();
        m.put("type", (double) type);
        m.put("team", (double) team);
        List<Object> p = new ArrayList<>(pts.length);
        // Going through Float.toString keeps the text short (0.1, not 0.10000000149011612) and
        // still reads back to the very same float.
        for (float f : pts) p.add(Double.parseDouble(Float.toString(f)));
        m.put("pts", p);
        return m;
    }

    /**
     * Desenho lido de entrada não confiável; null se inválido: tipo ou equipe desconhecidos,
     * menos de 2 pontos (3 para área), mais de 500, coordenada que não é número.
     * Coordenadas fora de [0,1] são trazidas para a borda.
     */
    public static Drawing fromJson(Map<String, Object> m) {
        int type = Json.integer(m, "type", -1, -1, 3);
        int team = Json.integer(m, "team", -1, -1, 3);
        if (type < 0 || type > AREA || team < Objective.TEAM_ALL || team > Objective.TEAM_YELLOW) return null;
        List<Object> raw = Json.list(m, "pts");
        int n = raw.size() / 2;
        if (raw.size() % 2 != 0 || n < (type == AREA ? 3 : 2) || n > MAX_POINTS) return null;
        float[] pts = new float[raw.size()];
        for (int i = 0; i < pts.length; i++) {
            Object v = raw.get(i);
            if (!(v instanceof Number)) return null;
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d)) return null;
            pts[i] = (float) Math.max(0, Math.min(1, d));
        }
        Drawing d = new Drawing();
        d.type = type;
        d.team = team;
        d.pts = pts;
        return d;
    }

    // ---- Geometria (em qualquer unidade; a tela usa pixels).

    /**
     * Simplifica um traço (Ramer–Douglas–Peucker): tira os pontos que se afastam menos de
     * {@code tol} da linha entre os vizinhos mantidos. O primeiro e o último ficam sempre.
     */
    public static float[] simplify(float[] pts, float tol) {
        int n = pts.length / 2;
        if (n <= 2) return java.util.Arrays.copyOf(pts, n * 2);
        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        float tol2 = tol * tol;
        // An explicit stack of [from, to] ranges instead of recursion, so a long stroke cannot
        // overflow the call stack.
        int[] stack = new int[n * 2];
        int sp = 0;
        stack[sp++] = 0;
        stack[sp++] = n - 1;
        while (sp > 0) {
            int b = stack[--sp], a = stack[--sp];
            float worst = -1;
            int at = -1;
            for (int i = a + 1; i < b; i++) {
                float d = segDist2(pts[i * 2], pts[i * 2 + 1],
                        pts[a * 2], pts[a * 2 + 1], pts[b * 2], pts[b * 2 + 1]);
                if (d > worst) { worst = d; at = i; }
            }
            if (at >= 0 && worst > tol2) {
                keep[at] = true;
                stack[sp++] = a; stack[sp++] = at;
                stack[sp++] = at; stack[sp++] = b;
            }
        }
        int k = 0;
        for (boolean b : keep) if (b) k++;
        float[] out = new float[k * 2];
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (!keep[i]) continue;
            out[j++] = pts[i * 2];
            out[j++] = pts[i * 2 + 1];
        }
        return out;
    }

    /** Ponto dentro do polígono (pares x,y; fechado implicitamente), pela regra par-ímpar. */
    public static boolean inside(float[] poly, float x, float y) {
        int n = poly.length / 2;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = poly[i * 2], yi = poly[i * 2 + 1];
            float xj = poly[j * 2], yj = poly[j * 2 + 1];
            // Counts edges crossed by a ray going right from (x,y); the half-open test on y keeps
            // a vertex on the ray from counting twice.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    /** Quadrado da distância do ponto P ao segmento AB (AB degenerado = distância a A). */
    public static float segDist2(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay;
        float len2 = dx * dx + dy * dy;
        float t = len2 <= 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        // Clamped so the nearest point stays on the segment, not on the infinite line.
        t = Math.max(0, Math.min(1, t));
        float ex = ax + t * dx - px, ey = ay + t * dy - py;
        return ex * ex + ey * ey;
    }
}
