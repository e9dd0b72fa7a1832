package com.zalsario.dominacao.core;

/**
 * Máquina de estados da partida.
 *
 * Acumula o tempo decorrido e o tempo de posse de cada equipe; o instante atual é sempre informado
 * por quem chama, e o trecho em andamento só é consolidado nas transições.
 */
public final class MatchEngine
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FINISHED = 3;

    public static final int TEAM_NONE = 0;
    public static final int TEAM_BLUE = 1;
    public static final int TEAM_YELLOW = 2;

    private long durationMs;
    private int state = STATE_IDLE;
    private int owner = TEAM_NONE;

    private long baseElapsed;
    private long baseBlue;
    private long baseYellow;
    private long anchor; // instante em que começou o trecho ainda não consolidado

    public MatchEngine(long durationMs)
    {
        setDuration(durationMs);
    }

    public boolean setDuration(long ms)
    {
        if (state != STATE_IDLE) return false;
        if (ms <= 0) throw new IllegalArgumentException("duração deve ser positiva");
        durationMs = ms;
        return true;
    }

    public boolean start(long now)
    {
        if (state != STATE_IDLE) return false;
        state = STATE_RUNNING;
        anchor = now;
        return true;
    }

    public boolean pause(long now)
    {
        // Checks for time-out before the state test, so a pause that arrives after the clock ran
        // out finishes the match instead of pausing it.
        if (update(now)) return false;
        if (state != STATE_RUNNING) return false;
        // Settles while still RUNNING, because segment returns 0 in any other state and the
        // running stretch would be lost.
        settle(now);
        state = STATE_PAUSED;
        return true;
    }

    public boolean resume(long now)
    {
        if (state != STATE_PAUSED) return false;
        state = STATE_RUNNING;
        // A new anchor keeps the paused interval from ever being counted.
        anchor = now;
        return true;
    }

    /** Passa a posse para a equipe informada, consolidando o trecho da posse anterior. */
    public boolean capture(int team, long now)
    {
        if (team != TEAM_BLUE && team != TEAM_YELLOW) return false;
        // A capture that arrives after time ran out credits no one: update first settles up to the
        // end instant and finishes the match.
        if (update(now)) return false;
        if (state != STATE_RUNNING || owner == team) return false;
        settle(now);
        owner = team;
        return true;
    }

    public void reset(long durationMs)
    {
        state = STATE_IDLE;
        owner = TEAM_NONE;
        baseYellow = baseBlue = baseElapsed = anchor = 0;
        // Runs after state is back to IDLE, since setDuration refuses any other state. A
        // non-positive duration throws with the other fields already cleared.
        setDuration(durationMs);
    }

    /** Atualiza o estado conforme o tempo passa. Retorna true quando houve fim de tempo. */
    public boolean update(long now)
    {
        if (state != STATE_RUNNING) return false;
        long remaining = durationMs - baseElapsed;
        if (now - anchor >= remaining)
        {
            // Settles at the exact end instant, not at now, so a late update never counts time
            // past the duration. E.g. duration 60000, baseElapsed 50000, anchor 1000, now 12000:
            // settles at 11000.
            settle(anchor + remaining);
            state = STATE_FINISHED;
            return true;
        }
        return false;
    }

    /* ---------------------------------------------------------------- */

    /** Consolida o trecho decorrido até o instante informado nos acumuladores. */
    private void settle(long until)
    {
        long elapsed = segment(until);
        baseElapsed += elapsed;
        if (owner == TEAM_BLUE) baseBlue += elapsed;
        else if (owner == TEAM_YELLOW) baseYellow += elapsed;
        anchor = until;
    }

    /** Tempo decorrido desde a última consolidação, já truncado contra o tempo restante. */
    private long segment(long now)
    {
        // Outside RUNNING, every stretch is already in the base fields.
        if (state != STATE_RUNNING) return 0;
        long delta = now - anchor;
        // A clock reading earlier than the anchor counts as zero instead of subtracting time.
        if (delta < 0) delta = 0;
        long cap = durationMs - baseElapsed;
        return Math.min(delta, cap);
    }

    /* ---------------------------------------------------------------- */

    public int getState() { return state; }
    public int getOwner() { return owner; }
    public long getDurationMs() { return durationMs; }

    public long getElapsed(long now) { return baseElapsed + segment(now); }
    public long getRemaining(long now) { return durationMs - getElapsed(now); }
    public long getBlue(long now) { return baseBlue + (owner == TEAM_BLUE ? segment(now) : 0); }
    public long getYellow(long now) { return baseYellow + (owner == TEAM_YELLOW ? segment(now) : 0); }

    /** Instante em que o cronômetro chegará a zero se continuar correndo. */
    public long getEndTime() { return anchor + (durationMs - baseElapsed); }

    public long[] toArray()
    {
        // The field order must match the indexes read in fromArray.
        return new long[]{ state, durationMs, owner, baseElapsed, baseBlue, baseYellow, anchor };
    }

    public static MatchEngine fromArray(long[] data)
    {
        // Clamps the duration so the constructor does not throw. The other fields are assigned as
        // given.
        MatchEngine e = new MatchEngine(Math.max(1, data[1]));
        e.state = (int) data[0];
        e.owner = (int) data[2];
        e.baseElapsed = data[3];
        e.baseBlue = data[4];
        e.baseYellow = data[5];
        e.anchor = data[6];
        return e;
    }

    /** Pausa com os totais informados, sem reduzir os já acumulados; encerra se o tempo acabou. */
    public void forcePausedAt(long elapsed, long blue, long yellow)
    {
        if (state != STATE_RUNNING && state != STATE_PAUSED) return;
        // Elapsed is capped at the duration and never decreases.
        baseElapsed = Math.max(baseElapsed, elapsed > durationMs ? durationMs : elapsed);
        baseBlue = Math.max(baseBlue, blue);
        baseYellow = Math.max(baseYellow, yellow);
        // Mantém a coerência: o consolidado não cobre mais tempo conquistado do que decorrido.
        if (baseBlue + baseYellow > baseElapsed) baseElapsed = baseBlue + baseYellow;
        state = baseElapsed >= durationMs ? STATE_FINISHED : STATE_PAUSED;
        // The anchor only matters while RUNNING. resume sets it again.
        anchor = 0;
    }
}
