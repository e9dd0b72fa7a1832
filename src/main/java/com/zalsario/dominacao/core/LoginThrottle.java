package com.zalsario.dominacao.core;

/**
 * Trava anti-bruteforce de login: após {@link #MAX_FAILURES} falhas o acesso é
 * recusado por {@link #LOCK_MS}, e o contador zera no primeiro acerto. Puro
 * (sem Android/relógio real): o instante atual é sempre passado pelo chamador.
 */
public final class LoginThrottle {

    public static final int MAX_FAILURES = 5;
    public static final long LOCK_MS = 30000L;

    private int failures;
    private long lockedUntil;

    public LoginThrottle(int failures, long lockedUntil) {
        this.failures = failures;
        this.lockedUntil = lockedUntil;
    }

    /**
     * Milissegundos restantes da trava (0 = livre para tentar). Se a trava está
     * adiante de {@code now} por mais do que {@link #LOCK_MS}, o relógio foi
     * recuado: a trava é zerada.
     */
    public long lockRemaining(long now) {
        long remaining = lockedUntil - now;
        // onFailure never sets the lock more than LOCK_MS ahead, so a larger gap means the clock
        // went back. With lockedUntil 100,000 and now 60,000, the gap of 40,000 clears the lock.
        if (remaining > LOCK_MS) {
            lockedUntil = 0;
            return 0;
        }
        return Math.max(0, remaining);
    }

    /** Acerto: zera a trava e o contador. */
    public void onSuccess() {
        failures = 0;
        lockedUntil = 0;
    }

    /** Falha: soma uma e, ao bater o teto, arma a trava de {@link #LOCK_MS} a partir de {@code now}. */
    public void onFailure(long now) {
        failures++;
        // failures is not reset when the lock expires. Every later failure re-arms a full LOCK_MS.
        if (failures >= MAX_FAILURES) {
            lockedUntil = now + LOCK_MS;
        }
    }

    public int getFailures() {
        return failures;
    }

    public long getLockedUntil() {
        return lockedUntil;
    }
}
