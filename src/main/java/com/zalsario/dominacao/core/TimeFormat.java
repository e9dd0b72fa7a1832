package com.zalsario.dominacao.core;

/** Formatação determinística para não depender do Locale do aparelho. */
public final class TimeFormat
{
    private TimeFormat() {}

    /** Relógio visível: H:MM:SS, ou MM:SS abaixo de uma hora. */
    public static String clock(long ms)
    {
        if (ms < 0) ms = 0;
        long total = ms / 1000;
        long h = total / 3600;
        // Minutes wrap at 60. Hours do not wrap: 100 h shows as 100:00:00.
        long m = (total / 60) % 60;
        long s = total % 60;
        StringBuilder sb = new StringBuilder(8);
        // Hours are not zero-padded and appear only from one hour up.
        if (h > 0) sb.append(h).append(':');
        appendTwoDigits(sb, m);
        sb.append(':');
        appendTwoDigits(sb, s);
        return sb.toString();
    }

    /**
     * Contagem regressiva: arredonda para cima, então só mostra 00:00 quando o tempo acabou.
     */
    public static String countdown(long ms)
    {
        if (ms < 0) ms = 0;
        // Rounds up: 1 ms shows 00:01 and 59001 ms shows 01:00.
        long total = (ms + 999) / 1000;
        return clock(total * 1000);
    }

    /** Tempo com décimos de segundo, como "01:23,4". */
    public static String precise(long ms)
    {
        if (ms < 0) ms = 0;
        long tenths = ms / 100;
        // Truncates to tenths: 83499 ms gives "01:23,4".
        return clock(tenths / 10 * 1000) + "," + (tenths % 10);
    }

    /** Texto por extenso, como "1 h 30 min 0 s". */
    public static String words(long ms)
    {
        if (ms < 0) ms = 0;
        long total = ms / 1000;
        long h = total / 3600;
        long m = (total / 60) % 60;
        long s = total % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append(" h ");
        // Minutes are shown whenever hours are, even at zero: 3600000 ms gives "1 h 0 min 0 s".
        if (h > 0 || m > 0) sb.append(m).append(" min ");
        sb.append(s).append(" s");
        return sb.toString();
    }

    private static void appendTwoDigits(StringBuilder sb, long v)
    {
        if (v < 10) sb.append('0');
        sb.append(v);
    }
}
