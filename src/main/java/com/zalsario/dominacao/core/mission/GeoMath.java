package com.zalsario.dominacao.core.mission;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contas de campo em graus decimais (WGS-84 tratado como esfera): validade, distância e rumo entre
 * dois pontos, textos para a tela e um plano local em metros para desenhar e calibrar.
 */
public final class GeoMath {

    /** Raio médio da Terra (m). O mesmo valor vale para a distância e para o plano local. */
    private static final double EARTH_RADIUS = 6_371_008.8;
    /** Metros por grau de latitude. */
    private static final double M_PER_DEG = EARTH_RADIUS * Math.PI / 180;

    /** Rosa dos ventos de 8 pontas, em português (L = leste, O = oeste). */
    private static final String[] CARDINALS = {"N", "NE", "L", "SE", "S", "SO", "O", "NO"};

    /** "lat, lon" com ponto ou vírgula decimal; separados por vírgula, ponto e vírgula ou espaço. */
    private static final Pattern COORD = Pattern.compile(
            "\\s*\\(?\\s*([-+]?\\d{1,3}(?:[.,]\\d+)?)\\s*[,;\\s]\\s*([-+]?\\d{1,3}(?:[.,]\\d+)?)\\s*\\)?\\s*");

    private GeoMath() { }

    /** Latitude e longitude finitas e dentro da faixa. NaN em qualquer uma = sem posição. */
    public static boolean valid(double lat, double lon) {
        // NaN fails every comparison, so it is rejected here too.
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    /** Distância em metros pelo grande círculo (haversine). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // The min guards asin against a rounding just above 1 for antipodal points.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Rumo inicial de 1 para 2, em graus [0,360) a partir do norte, no sentido horário. */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double b = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives -180..180; e.g. -90 (due west) becomes 270.
        b = (b + 360) % 360;
        return b >= 360 ? 0 : b;
    }

    /** Ponto cardeal/colateral de um rumo: N, NE, L, SE, S, SO, O ou NO (setores de 45°). */
    public static String cardinal(double bearing) {
        if (Double.isNaN(bearing)) return "?";
        // Each sector is centred on its direction, so 22.4 is N and 22.6 is NE.
        long i = Math.round(bearing / 45) % 8;
        return CARDINALS[(int) (i < 0 ? i + 8 : i)];
    }

    /** Distância para a tela: "35 m" abaixo de 1 km, "1,2 km" até 10 km, "12 km" dali em diante. */
    public static String formatDistance(double meters) {
        if (Double.isNaN(meters) || meters < 0) return "—";
        long m = Math.round(meters);
        // 999.6 m would read "1000 m", so it goes to the km form instead.
        if (m < 1000) return m + " m";
        double km = meters / 1000;
        if (km < 9.95) return String.format(Locale.US, "%.1f km", km).replace('.', ',');
        return Math.round(km) + " km";
    }

    /** Coordenada no formato da dica do editor: "-20.315512, -40.312834" (6 casas, ponto decimal). */
    public static String formatCoord(double lat, double lon) {
        return String.format(Locale.US, "%.6f, %.6f", lat, lon);
    }

    /**
     * Lê "lat, lon" digitado ou colado (como o Google Maps copia). Aceita vírgula decimal quando
     * o separador é ponto e vírgula ou espaço ("-20,3155; -40,3128"). Devolve {lat, lon} ou null.
     */
    public static double[] parseCoord(String text) {
        if (text == null) return null;
        Matcher mt = COORD.matcher(text);
        if (!mt.matches()) return null;
        try {
            double lat = Double.parseDouble(mt.group(1).replace(',', '.'));
            double lon = Double.parseDouble(mt.group(2).replace(',', '.'));
            return valid(lat, lon) ? new double[]{lat, lon} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Plano local em metros em volta de uma origem (projeção equirretangular): leste para a
     * direita, norte para cima. Bom para a escala de um campo (alguns km); as conversões de ida e
     * volta são inversas exatas uma da outra.
     */
    public static final class Local {
        private final double lat0, lon0;
        /** Metros por grau de longitude na latitude da origem. */
        private final double mPerDegLon;

        public Local(double lat0, double lon0) {
            this.lat0 = lat0;
            this.lon0 = lon0;
            // Floored so an origin at a pole still gives a usable (if stretched) plane.
            this.mPerDegLon = M_PER_DEG * Math.max(1e-6, Math.cos(Math.toRadians(lat0)));
        }

        /** Metros a leste da origem. */
        public double east(double lon) {
            double d = lon - lon0;
            // Across the 180° meridian the short way round is taken: 179.9 to -179.9 is +0.2°.
            if (d > 180) d -= 360;
            else if (d < -180) d += 360;
            return d * mPerDegLon;
        }

        /** Metros ao norte da origem. */
        public double north(double lat) { return (lat - lat0) * M_PER_DEG; }

        /** Latitude a {@code north} metros ao norte da origem. */
        public double lat(double north) { return lat0 + north / M_PER_DEG; }

        /** Longitude a {@code east} metros a leste da origem (de volta para -180..180). */
        public double lon(double east) {
            double l = lon0 + east / mPerDegLon;
            if (l > 180) l -= 360;
            else if (l < -180) l += 360;
            return l;
        }
    }
}
