/*
 * Stores the final times of a match and derives from them the neutral time, each team's share in
 * thousandths and the winner. The static permille and formatPercent helpers turn a share into
 * display text.
 */
package com.zalsario.dominacao.core;

/** Resumo imutável de uma partida encerrada. */
public final class MatchResult
{
    public final long durationMs;
    public final long blueMs;
    public final long yellowMs;
    public final long neutralMs;
    public final int bluePermille;
    public final int yellowPermille;
    public final int winner; // MatchEngine.TEAM_*

    public MatchResult(long durationMs, long blueMs, long yellowMs)
    {
        this.durationMs = durationMs;
        this.blueMs = blueMs;
        this.yellowMs = yellowMs;
        long neutral = durationMs - blueMs - yellowMs;
        // Neutral time is clamped at zero when the two team times add up to more than the
        // duration.
        this.neutralMs = neutral < 0 ? 0 : neutral;
        this.bluePermille = permille(blueMs, durationMs);
        this.yellowPermille = permille(yellowMs, durationMs);
        // O vencedor é decidido em décimos de segundo.
        long blueTenths = blueMs / 100L;
        // Example: 12,349 ms and 12,301 ms both give 123 tenths, so the match ends as a draw.
        long yellowTenths = yellowMs / 100L;
        if (blueTenths > yellowTenths) winner = MatchEngine.TEAM_BLUE;
        else if (yellowTenths > blueTenths) winner = MatchEngine.TEAM_YELLOW;
        else winner = MatchEngine.TEAM_NONE;
    }

    static int permille(long part, long total)
    {
        if (total <= 0) return 0;
        // Adding half the total rounds to the nearest value: for 2 of 3, (2000 + 1) / 3 = 667.
        return (int) ((part * 1000 + total / 2) / total);
    }

    /** Formata uma fração em permille como percentual, sem depender de Locale. */
    public static String formatPercent(int permille)
    {
        // Example: 125 permille prints as "12,5%".
        return permille / 10 + "," + permille % 10 + "%";
    }
}
