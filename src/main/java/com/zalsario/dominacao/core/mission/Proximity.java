package com.zalsario.dominacao.core.mission;

/**
 * Dist&acirc;ncia para um alvo &mdash; pura, sem android.hardware, test&aacute;vel na JVM.
 *
 * <p>Cada leitura chega com uma incerteza; tratar leitura ruidosa como verdade faria o estado
 * oscilar. Por isso a entrada exige precis&atilde;o e perman&ecirc;ncia, e a sa&iacute;da tem histerese.
 */
public final class Proximity {

    public static final int UNKNOWN = 0;
    public static final int FAR = 1;
    public static final int APPROACHING = 2;
    public static final int NEAR = 3;
    public static final int REACHED = 4;
    public static final String[] NAMES = {"sem posição", "distante",
            "aproximando-se", "próximo", "alcançado"};

    /** Precis&atilde;o m&aacute;xima (metros) para uma leitura dentro do raio contar como confi&aacute;vel. */
    public static final double MAX_RELIABLE_ACCURACY = 50;
    /** Depois disso sem leitura nova, o estado vira {@link #UNKNOWN}. */
    public static final long STALE_MS = 20_000;
    /** Tempo de perman&ecirc;ncia confi&aacute;vel dentro do raio para virar {@link #REACHED}. */
    public static final long STABLE_MS = 3_000;
    /** Leituras seguidas fora da margem para sair do alcance. */
    public static final int EXIT_READINGS = 3;
    /** Tamanho do hist&oacute;rico usado para detectar aproxima&ccedil;&atilde;o. */
    private static final int HIST = 10;

    private int radius;
    private long reliableSince = -1;
    private int reliableFixes;
    private long lastFix = -1;
    private double lastDistance = Double.NaN;
    private double lastAccuracy = Double.NaN;
    private int state = UNKNOWN;
    private boolean inside;
    private int outsideCount;

    private final double[] histDist = new double[HIST];
    private final long[] histTime = new long[HIST];
    private int histCount;
    private int histPos;

    public Proximity(int radius) { this.radius = radius; }

    public void setRadius(int radius) { this.radius = radius; }

    /**
     * Margem de sa&iacute;da: o tamanho do ru&iacute;do que o aparelho pode esconder. Cresce com o raio,
     * com piso de 5 m.
     */
    public static double margin(int radius) { return Math.max(5, radius * 0.25); }

    /**
     * Alimenta uma leitura nova e recalcula o estado.
     *
     * @param distance dist&acirc;ncia ao alvo (metros)
     * @param accuracy incerteza da leitura (metros). Se a fonte n&atilde;o souber,
     *        assume-se 30 m.
     * @param fixTime  instante da leitura (ms)
     * @return o estado resultante
     */
    public int update(double distance, double accuracy, long fixTime) {
        // A NaN or non-positive accuracy is treated as 30 m.
        if (Double.isNaN(accuracy) || accuracy <= 0) accuracy = 30; // sem informação: ruído médio
        lastFix = fixTime;
        lastDistance = distance;
        lastAccuracy = accuracy;
        // --- histórico (para a aproximação) ---
        histDist[histPos] = distance;
        histTime[histPos] = fixTime;
        // Ring buffer of HIST slots; once full, the oldest reading is overwritten.
        histPos = (histPos + 1) % HIST;
        if (histCount < HIST) histCount++;

        // Histerese: entra no raio exato; sai só muito longe ou após várias leituras fora da margem.
        if (inside) {
            double mg = margin(radius);
            // For example, radius 40 and margin 10: beyond 70 m it leaves at once. Between 50 and
            // 70 m the third reading in a row leaves. Within 50 m the count resets.
            if (distance > radius + EXIT_READINGS * mg) inside = false;     // muito longe — sai já
            else if (distance > radius + mg) inside = ++outsideCount < EXIT_READINGS;
            else outsideCount = 0;
            if (!inside) outsideCount = 0;
        } else {
            inside = distance <= radius;
        }

        if (inside) {
            // É realmente de confiança? Leitura imprecisa "dentro do raio" não prova nada.
            // Um alvo já alcançado tolera uma precisão um pouco pior.
            boolean reliable = accuracy <= radius && accuracy <= MAX_RELIABLE_ACCURACY;
            // For example, radius 20 tolerates 30 m of accuracy once reached; the 75 m limit
            // applies from radius 50 up.
            if (state == REACHED && accuracy <= Math.min(radius * 1.5, 75)) reliable = true;
            if (reliable) {
                if (reliableSince < 0) reliableSince = fixTime;
                reliableFixes++;
                // Alcança após STABLE_MS de leituras confiáveis e pelo menos duas delas;
                // quem já alcançou continua alcançado.
                state = (state == REACHED || fixTime - reliableSince >= STABLE_MS && reliableFixes >= 2)
                        ? REACHED : NEAR;
            } else {
                reliableSince = -1;
                reliableFixes = 0;
                state = NEAR;
            }
        } else {
            reliableSince = -1;
            reliableFixes = 0;
            state = approaching(fixTime, distance, accuracy) ? APPROACHING : FAR;
        }
        return state;
    }

    /**
     * Aproximando-se: a menor dist&acirc;ncia lida entre 8 e 30 s atr&aacute;s supera a atual por uma
     * folga que cresce com a incerteza.
     */
    private boolean approaching(long fixTime, double distance, double accuracy) {
        double closest = Double.NaN;
        for (int i = 0; i < histCount; i++) {
            long age = fixTime - histTime[i];
            // With 10 slots and one reading per second, only readings 8 to 10 s old fall in this
            // window.
            if (age < 8_000 || age > 30_000) continue;
            if (Double.isNaN(closest)) closest = histDist[i];
            else closest = Math.min(closest, histDist[i]);
        }
        if (Double.isNaN(closest)) return false;
        // For example, an accuracy of 30 m requires an 18 m drop; below about 6.7 m accuracy the 4
        // m minimum applies.
        return (closest - distance) >= Math.max(4, 0.6 * accuracy);
    }

    /**
     * O estado &agrave; hora da renderiza&ccedil;&atilde;o. Vira {@link #UNKNOWN} se a &uacute;ltima leitura
     * &eacute; velha demais.
     */
    public int state(long nowElapsedMs) {
        // Only the reported state goes to UNKNOWN; the stored state is kept until the next update.
        if (lastFix < 0 || nowElapsedMs - lastFix > STALE_MS) return UNKNOWN;
        return state;
    }

    /** Verdadeiro se a leitura &eacute; t&atilde;o antiga que n&atilde;o conv&eacute;m mais mostrar como atual. */
    public boolean isStale(long nowElapsedMs) {
        return lastFix < 0 || nowElapsedMs - lastFix > STALE_MS;
    }

    public double lastDistance() { return lastDistance; }
    public double lastAccuracy() { return lastAccuracy; }

    public void reset() {
        state = UNKNOWN;
        inside = false;
        outsideCount = 0;
        reliableSince = -1;
        reliableFixes = 0;
        lastFix = -1;
        // Old history values stay in the arrays but are ignored, because only histCount entries
        // are read.
        histCount = 0;
        histPos = 0;
    }
}
