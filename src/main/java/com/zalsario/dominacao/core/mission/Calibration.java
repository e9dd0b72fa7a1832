package com.zalsario.dominacao.core.mission;

import java.util.List;
import java.util.Locale;

/**
 * Calibração de uma imagem (satélite, planta do local, desenho livre) contra coordenadas do mundo.
 *
 * A transformação mundo→imagem é uma SEMELHANÇA no plano: u = a·east − b·y + tx,
 * v = b·east + a·y + ty, com y = −north, onde (a,b) carrega escala e ângulo ao mesmo tempo.
 * É o ajuste dos mínimos quadrados em forma fechada.
 *
 * Com dois pontos a solução é exata e não há erro medido. Com três ou mais, os quadrados
 * mínimos distribuem o erro dos cliques, e os resíduos dizem onde cada alvo caiu. O ângulo não vem
 * fixo: sai dos pontos.
 */
public final class Calibration
{
    /** Um par: onde o alvo está na imagem (u,v ∈ [0,1]) e onde ele está no mundo. */
    public static final class Point
    {
        public final double u, v;
        public final double lat, lon;

        public Point(double u, double v, double lat, double lon)
        {
            this.u = u;
            this.v = v;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private final GeoMath.Local local;
    private final double w;
    private final double h;

    /** Coeficientes, em pixels: u = ar·east − ai·y + br;  v = ai·east + ar·y + bi, com y = −north. */
    private final double ar, ai, br, bi;

    private final double rmsMeters;
    private final double maxMeters;
    private final int count;

    private Calibration(GeoMath.Local local, double w, double h,
                        double ar, double ai, double br, double bi,
                        double rmsMeters, double maxMeters, int count)
    {
        this.local = local;
        this.w = w;
        this.h = h;
        this.ar = ar;
        this.ai = ai;
        this.br = br;
        this.bi = bi;
        this.rmsMeters = rmsMeters;
        this.maxMeters = maxMeters;
        this.count = count;
    }

    /**
     * Ajusta um mapa mundo→imagem pelos quadrados mínimos.
     *
     * Devolve {@code null} com menos de dois pontos, tamanho de imagem inválido, ou pontos quase
     * coincidentes no campo ou na imagem.
     */
    public static Calibration fit(List<Point> points, int imageWidth, int imageHeight)
    {
        if (points == null || points.size() < 2 || imageWidth <= 0 || imageHeight <= 0) return null;

        Point o = points.get(0);
        // The local frame is anchored on the first point, and every east/north value is relative
        // to it.
        GeoMath.Local local = new GeoMath.Local(o.lat, o.lon);
        int n = points.size();

        // Coordenadas de cada lado: o leste cresce para a direita e o norte para cima, mas a imagem
        // conta y para BAIXO. Sem inverter o norte, a imagem sairia espelhada.
        double[] ee = new double[n], nn = new double[n], uu = new double[n], vv = new double[n];
        double mx = 0, my = 0, mu = 0, mv = 0;
        for (int i = 0; i < n; i++)
        {
            Point q = points.get(i);
            ee[i] = local.east(q.lon);
            nn[i] = -local.north(q.lat);
            // Fractions are turned into pixels so that width and height scale alike. In fractions,
            // a non-square image would break the similarity.
            uu[i] = q.u * imageWidth;
            vv[i] = q.v * imageHeight;
            mx += ee[i];
            my += nn[i];
            mu += uu[i];
            mv += vv[i];
        }
        mx /= n;
        my /= n;
        mu /= n;
        mv /= n;

        // Correlação e variância sobre os pontos já centrados, que é o que torna a solução estável.
        double sxu = 0, sxv = 0, sxx = 0, maxSpan = 0;
        for (int i = 0; i < n; i++)
        {
            double x = ee[i] - mx;
            double y = nn[i] - my;
            double u = uu[i] - mu;
            double v = vv[i] - mv;
            // With z = x + iy and w = u + iv, sxu and sxv are the real and imaginary parts of Σ
            // conj(z)·w, and sxx is Σ|z|². Their ratio is the complex factor (ar, ai).
            sxu += x * u + y * v;
            sxv += x * v - y * u;
            sxx += x * x + y * y;
            maxSpan = Math.max(maxSpan, Math.hypot(u, v));
        }
        // Rejeita pontos quase coincidentes: menos de 2,5 m de dispersão no campo, ou menos de 1%
        // do maior lado da imagem.
        if (Math.sqrt(sxx / n) < 2.5 || maxSpan < 0.01 * Math.max(imageWidth, imageHeight)) return null;

        // The spread check above keeps sxx positive, so these divisions are defined.
        double ar = sxu / sxx;
        double ai = sxv / sxx;
        // The offset makes the fit map the centroid of the world points onto the centroid of the
        // pixels.
        double br = mu - (ar * mx - ai * my);
        double bi = mv - (ai * mx + ar * my);

        // Erro em metros: pixel residual ÷ quantos pixels cabem num metro DESSA planta. Sem isso o
        // erro sairia em pixels e a faixa de "boa/ruim" (que existe em metros de campo) sumiria.
        double ppm = Math.hypot(ar, ai);
        double sq = 0, worst = 0;
        for (int i = 0; i < n; i++)
        {
            double pu = ar * ee[i] - ai * nn[i] + br;
            double pv = ai * ee[i] + ar * nn[i] + bi;
            // E.g. 12 px off on a plan with 3 px/m is 4 m.
            double err = Math.hypot(pu - uu[i], pv - vv[i]) / ppm;
            sq += err * err;
            worst = Math.max(worst, err);
        }

        // Com dois pontos o ajuste é exato por construção; reportar "0 m" passaria uma certeza que
        // não existe. Sem resíduo medido (NaN), quality() avisa em vez de afirmar.
        double rms = n >= 3 ? Math.sqrt(sq / n) : Double.NaN;
        double max = n >= 3 ? worst : Double.NaN;
        return new Calibration(local, imageWidth, imageHeight, ar, ai, br, bi, rms, max, n);
    }

    /** Mundo → frações (u,v) da imagem. O resultado não é limitado a [0,1]. */
    public double[] toImage(double lat, double lon)
    {
        double e = local.east(lon);
        double n = -local.north(lat);
        double u = ar * e - ai * n + br;
        double v = ai * e + ar * n + bi;
        // Back to fractions. Positions outside the image give values below 0 or above 1.
        return new double[]{u / w, v / h};
    }

    /** Frações (u,v) → mundo. O inverso exato da transformação direta. */
    public double[] toGeo(double u, double v)
    {
        double x = u * w - br;
        double y = v * h - bi;
        // Inverse of multiplying by (ar + i·ai): multiply by the conjugate, then divide by the
        // squared magnitude.
        double det = ar * ar + ai * ai;
        double e = (ar * x + ai * y) / det;
        double n = (ar * y - ai * x) / det;
        // North is negated back because the fit used y = −north.
        return new double[]{local.lat(-n), local.lon(e)};
    }

    /** Pixels da planta por metro de campo — a escala verdadeira do desenho. */
    public double pixelsPerMeter() { return Math.hypot(ar, ai); }

    /** Rotação embutida na imagem, em graus. */
    public double northAngle() { return Math.toDegrees(Math.atan2(ai, ar)); }

    public double rmsMeters() { return rmsMeters; }

    public double maxErrorMeters() { return maxMeters; }

    public int pointCount() { return count; }

    /** Texto curto para a UI: "3 pontos, erro médio 4 m (boa)". */
    public String quality()
    {
        // Also covers the NaN residuals that fit sets for two points.
        if (count < 3) return "2 pontos: calibração sem verificação de erro (use 3 ou mais pontos)";
        // Bands in metres of field: up to 5 m is good, and up to 15 m is fair.
        String band = rmsMeters <= 5 ? "boa" : rmsMeters <= 15 ? "razoável" : "ruim — revise os pontos";
        // A fixed locale keeps the number text the same on every device.
        return String.format(Locale.US, "%d pontos, erro médio %.0f m (%s)", count, rmsMeters, band);
    }
}
