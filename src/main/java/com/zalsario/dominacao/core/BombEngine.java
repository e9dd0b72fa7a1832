package com.zalsario.dominacao.core;

/**
 * Máquina de estados PURA (sem Android) do modo Bomba. Dois relógios: o tempo
 * da partida ({@code gameMs}) e o tempo da bomba ({@code bombMs}, que roda SÓ
 * com a bomba armada, inclusive durante o desarme).
 *
 * <p>A ação (armar ou desarmar) dura {@code actionMs}; ao fim dela o PIN é
 * pedido, com um limite opcional de tentativas. Se o tempo da partida acaba
 * com a bomba não armada, vence a defesa. Com a bomba armada, a configuração
 * decide: {@link #RULE_DEFENSE} ou {@link #RULE_ATTACK} encerram com o lado
 * indicado vencendo; {@link #RULE_CONTINUE} mantém a bomba correndo até a
 * detonação ou o desarme.
 *
 * <p>O tempo é injetado: cada chamada recebe o instante atual e
 * {@link #update} aplica os prazos vencidos. O estado é serializável via
 * {@code long[]}.
 */
public final class BombEngine {

    public static final int STATE_IDLE = 0, STATE_RUNNING = 1, STATE_PAUSED = 2, STATE_FINISHED = 3;

    public static final int RULE_CONTINUE = 0, RULE_DEFENSE = 1, RULE_ATTACK = 2;

    /** Fases. O relógio da bomba corre nas fases ARMED(3), DISARMING(4) e DISARM_PIN(5). */
    public static final int BOMB_NOT_ARMED = 0, BOMB_ARMING = 1, BOMB_ARM_PIN = 2,
            BOMB_ARMED = 3, BOMB_DISARMING = 4, BOMB_DISARM_PIN = 5,
            BOMB_DISARMED = 6, BOMB_EXPLODED = 7;

    /** Vencedor e motivo do encerramento. */
    public static final int WIN_NONE = 0, WIN_ATTACK = 1, WIN_DEFENSE = 2;
    public static final int END_NONE = 0, END_DISARMED = 1, END_EXPLODED = 2,
            END_TIME_NOT_ARMED = 3, END_TIME_ARMED_RULE = 4;

    /** Resultado de uma tentativa de PIN. */
    public static final int PIN_OK = 0, PIN_WRONG = 1, PIN_ACTION_CANCELLED = 2, PIN_REJECTED = 3;

    /** Eventos one-shot (drenados por {@link #takeEvents}). */
    public static final int EV_STARTED = 1 << 0, EV_PAUSED = 1 << 1, EV_RESUMED = 1 << 2,
            EV_ARM_STARTED = 1 << 3, EV_DISARM_STARTED = 1 << 4, EV_PIN_READY = 1 << 5,
            EV_ARMED = 1 << 6, EV_DISARMED = 1 << 7, EV_WRONG_PIN = 1 << 8,
            EV_ACTION_CANCELLED = 1 << 9, EV_ATTEMPTS_EXCEEDED = 1 << 10,
            EV_GAME_TIME_UP = 1 << 11, EV_EXPLODED = 1 << 12, EV_FINISHED = 1 << 13;

    /**
     * Sentinel for "no deadline". It always loses in Math.min and is what nextDeadline returns
     * when nothing is pending.
     */
    private static final long NEVER = Long.MAX_VALUE;

    // Configuração.
    private long gameMs, bombMs, actionMs;
    private int maxAttempts, timeUpRule;

    private int state;
    private int phase;
    private int winner;
    private int endReason;
    private boolean gameTimeUp;

    // Tempo acumulado por relógio até a âncora e início da ação corrente.
    private long baseGame, baseBomb;
    private long anchor, actionStart;

    // Estado da ação de PIN corrente.
    private int attempts;

    // Resultado da partida.
    private long armedAtGame = -1;
    private long bombLeftAtEnd = -1;
    private int totalWrong;

    private int events;

    public BombEngine(long gameTotalMs, long bombTotalMs, long pinActionMs,
                      int maxAttemptsCfg, int timeUpRuleCfg) {
        configure(gameTotalMs, bombTotalMs, pinActionMs, maxAttemptsCfg, timeUpRuleCfg);
    }

    private void configure(long gameTotalMs, long bombTotalMs, long pinActionMs,
                           int maxAttemptsCfg, int timeUpRuleCfg) {
        // maxAttempts below zero becomes 0, which means unlimited attempts.
        if (gameTotalMs <= 0 || bombTotalMs <= 0 || pinActionMs <= 0) {
            throw new IllegalArgumentException("tempos devem ser positivos");
        }
        this.gameMs = gameTotalMs;
        this.bombMs = bombTotalMs;
        this.actionMs = pinActionMs;
        this.maxAttempts = Math.max(0, maxAttemptsCfg);
        this.timeUpRule = timeUpRuleCfg;
    }

    /** Inicia a partida a partir de IDLE. {@code now} é a âncora. */
    public boolean start(long now) {
        if (state != STATE_IDLE) return false;
        state = STATE_RUNNING;
        anchor = now;
        events |= EV_STARTED;
        return true;
    }

    /** Pausa a partida e cancela a ação em curso. */
    public boolean pause(long now) {
        // Overdue deadlines are applied first. If they end the match, pause returns false.
        update(now);
        if (state != STATE_RUNNING) return false;
        // The clocks are settled up to now before the phase changes, so the new phase counts from
        // this instant.
        settle(now);
        cancelActionInternal();
        state = STATE_PAUSED;
        events |= EV_PAUSED;
        return true;
    }

    /** Retoma a partida pausada; {@code now} fixa a nova âncora (tempo pausado não conta). */
    public boolean resume(long now) {
        if (state != STATE_PAUSED) return false;
        state = STATE_RUNNING;
        anchor = now;
        events |= EV_RESUMED;
        return true;
    }

    /** Inicia a ação de armar (só com a bomba não armada e o tempo da partida correndo). */
    public boolean beginArm(long now) {
        update(now);
        if (state != STATE_RUNNING || phase != BOMB_NOT_ARMED || gameTimeUp) return false;
        settle(now);
        phase = BOMB_ARMING;
        actionStart = now;
        attempts = 0;
        events |= EV_ARM_STARTED;
        return true;
    }

    /** Inicia a ação de desarmar (só bomba já armada). */
    public boolean beginDisarm(long now) {
        update(now);
        if (state != STATE_RUNNING || phase != BOMB_ARMED) return false;
        settle(now);
        phase = BOMB_DISARMING;
        actionStart = now;
        attempts = 0;
        events |= EV_DISARM_STARTED;
        return true;
    }

    /** Desiste da ação corrente e volta à fase anterior a ela. */
    public boolean cancelAction(long now) {
        update(now);
        if (state != STATE_RUNNING) return false;
        settle(now);
        return cancelActionInternal();
    }

    /** Confirma a tentativa de PIN (a correção é checada fora). */
    public int submitPin(boolean correct, long now) {
        update(now);
        if (state != STATE_RUNNING || !(phase == BOMB_ARM_PIN || phase == BOMB_DISARM_PIN)) {
            return PIN_REJECTED;
        }
        settle(now);
        if (correct) {
            if (phase == BOMB_ARM_PIN) {
                phase = BOMB_ARMED;
                // The bomb clock starts from zero at the instant of arming. armedAtGame takes the
                // game time just settled.
                baseBomb = 0;
                armedAtGame = baseGame;
                events |= EV_ARMED;
            } else {
                // Desarme: sem explosão, a defesa vence.
                phase = BOMB_DISARMED;
                bombLeftAtEnd = bombMs - baseBomb;
                events |= EV_DISARMED;
                finish(WIN_DEFENSE, END_DISARMED);
            }
            return PIN_OK;
        }
        // attempts counts wrong PINs for the current action only. totalWrong counts them for the
        // whole match.
        attempts++;
        totalWrong++;
        events |= EV_WRONG_PIN;
        if (maxAttempts > 0 && attempts >= maxAttempts) {
            cancelActionInternal();
            events |= EV_ATTEMPTS_EXCEEDED;
            return PIN_ACTION_CANCELLED;
        }
        return PIN_WRONG;
    }

    /** Reinicia tudo e aplica nova configuração (relógios zerados, IDLE). */
    public void reset(long gameTotalMs, long bombTotalMs, long pinActionMs,
                      int maxAttemptsCfg, int timeUpRuleCfg) {
        configure(gameTotalMs, bombTotalMs, pinActionMs, maxAttemptsCfg, timeUpRuleCfg);
        state = STATE_IDLE;
        phase = BOMB_NOT_ARMED;
        winner = WIN_NONE;
        endReason = END_NONE;
        gameTimeUp = false;
        baseGame = baseBomb = 0;
        anchor = actionStart = 0;
        attempts = 0;
        totalWrong = 0;
        armedAtGame = -1;
        bombLeftAtEnd = -1;
        events = 0;
    }

    // ----- Avanço de tempo injetado ------

    /** Aplica todos os prazos vencidos até {@code now}. */
    public boolean update(long now) {
        boolean changed = false;
        // Handles one deadline per pass, in time order, so several deadlines overdue at now are
        // applied in the sequence they happened. At equal instants, explosion beats game time-up,
        // which beats the end of the action.
        while (state == STATE_RUNNING) {
            // Remaining time is measured from the anchor. This is valid only because settle moves
            // every base up to the anchor whenever the anchor changes.
            long bombDeadline = bombRunning() ? anchor + (bombMs - baseBomb) : NEVER;
            long gameDeadline = gameTimeUp ? NEVER : anchor + (gameMs - baseGame);
            long actionDeadline = (phase == BOMB_ARMING || phase == BOMB_DISARMING)
                    ? actionStart + actionMs : NEVER;
            long next = Math.min(bombDeadline, Math.min(gameDeadline, actionDeadline));
            // A deadline exactly equal to now fires.
            if (next == NEVER || next > now) break;
            // Os relógios avançam até o prazo vencido antes de tratá-lo.
            settle(next);

            if (bombDeadline == next) {
                // Bomba explodiu: o ataque vence.
                phase = BOMB_EXPLODED;
                bombLeftAtEnd = 0;
                events |= EV_EXPLODED;
                finish(WIN_ATTACK, END_EXPLODED);
                changed = true;
            } else if (gameDeadline == next) {
                gameTimeUp = true;
                events |= EV_GAME_TIME_UP;
                // Under any rule other than DEFENSE or ATTACK (including unknown values), the
                // match keeps running. gameDeadline becomes NEVER, so the loop cannot repeat this
                // branch.
                if (bombRunning()) {
                    // Bomba armada: a regra de fim de tempo decide o vencedor.
                    if (timeUpRule == RULE_DEFENSE || timeUpRule == RULE_ATTACK) {
                        // Any disarm in progress falls back to ARMED before the match is frozen.
                        cancelActionInternal();
                        finish(timeUpRule == RULE_DEFENSE ? WIN_DEFENSE : WIN_ATTACK, END_TIME_ARMED_RULE);
                        changed = true;
                    }
                    // CONTINUE: o relógio da bomba segue vivo até a detonação.
                } else {
                    // The bomb is not running, so any arming in progress is dropped and defense
                    // wins.
                    cancelActionInternal();
                    finish(WIN_DEFENSE, END_TIME_NOT_ARMED);
                    changed = true;
                }
            } else {
                // A ação terminou: agora o PIN é aceito.
                phase = (phase == BOMB_ARMING) ? BOMB_ARM_PIN : BOMB_DISARM_PIN;
                attempts = 0;
                events |= EV_PIN_READY;
            }
        }
        return changed;
    }

    private void settle(long now) {
        if (state != STATE_RUNNING) return;
        // Never negative, so a now before the anchor cannot rewind the clocks. Each base is capped
        // at its total. The game clock freezes once time is up.
        long seg = Math.max(0, now - anchor);
        if (!gameTimeUp) baseGame = Math.min(gameMs, baseGame + seg);
        if (bombRunning()) baseBomb = Math.min(bombMs, baseBomb + seg);
        anchor = now;
    }

    private boolean bombRunning() {
        return phase == BOMB_ARMED || phase == BOMB_DISARMING || phase == BOMB_DISARM_PIN;
    }

    private boolean cancelActionInternal() {
        if (phase == BOMB_ARMING || phase == BOMB_ARM_PIN) {
            phase = BOMB_NOT_ARMED;
        } else if (phase == BOMB_DISARMING || phase == BOMB_DISARM_PIN) {
            phase = BOMB_ARMED;
        } else {
            return false;
        }
        attempts = 0;
        events |= EV_ACTION_CANCELLED;
        return true;
    }

    /** Encerra a partida: congela o vencedor (idempotente). */
    private void finish(int win, int reason) {
        // Only the first call takes effect. Later deadlines in the same update cannot change the
        // result.
        if (winner != WIN_NONE) return;
        winner = win;
        endReason = reason;
        state = STATE_FINISHED;
        events |= EV_FINISHED;
    }

    // ----- Eventos ------------------------------------------------------

    public int takeEvents() {
        // Returns the bitmask of events gathered since the last call, then clears it.
        int e = events;
        events = 0;
        return e;
    }

    // ----- Getters do snapshot ------------------------------------------

    public int getState() { return state; }
    public int getPhase() { return phase; }
    public int getWinner() { return winner; }
    public int getEndReason() { return endReason; }
    public boolean isGameTimeUp() { return gameTimeUp; }
    public int getAttempts() { return attempts; }
    public int getMaxAttempts() { return maxAttempts; }
    public int getTotalWrong() { return totalWrong; }
    public long getArmedAtGame() { return armedAtGame; }
    public long getBombLeftAtEnd() { return bombLeftAtEnd; }
    public long getGameMs() { return gameMs; }
    public long getBombMs() { return bombMs; }
    public long getActionMs() { return actionMs; }
    public int getTimeUpRule() { return timeUpRule; }

    /** Próximo prazo (relógios e fim da ação), NEVER se nenhum. */
    public long nextDeadline() {
        if (state != STATE_RUNNING) return NEVER;
        // These must stay identical to the formulas in update, so that waking at this instant
        // makes update fire the deadline.
        long bombDeadline = bombRunning() ? anchor + (bombMs - baseBomb) : NEVER;
        long gameDeadline = gameTimeUp ? NEVER : anchor + (gameMs - baseGame);
        long actionDeadline = (phase == BOMB_ARMING || phase == BOMB_DISARMING)
                ? actionStart + actionMs : NEVER;
        return Math.min(bombDeadline, Math.min(gameDeadline, actionDeadline));
    }

    public boolean isBombActive() { return bombRunning(); }

    /**
     * Zero unless running, so paused or finished readings are the frozen bases.
     */
    private long seg(long now) { return state == STATE_RUNNING ? Math.max(0, now - anchor) : 0; }

    public long getGameElapsed(long now) {
        return gameTimeUp ? gameMs : Math.min(gameMs, baseGame + seg(now));
    }
    public long getGameRemaining(long now) { return gameMs - getGameElapsed(now); }

    public long getBombElapsed(long now) {
        return !bombRunning() ? baseBomb : Math.min(bombMs, baseBomb + seg(now));
    }
    public long getBombRemaining(long now) {
        if (phase == BOMB_NOT_ARMED || phase == BOMB_ARMING || phase == BOMB_ARM_PIN) return bombMs;
        if (phase == BOMB_EXPLODED) return 0;
        return bombMs - getBombElapsed(now);
    }

    /** Tempo restante da ação (0 fora de arming/disarming). */
    public long getActionRemaining(long now) {
        if (state != STATE_RUNNING
                || (phase != BOMB_ARMING && phase != BOMB_DISARMING)) return 0;
        long rem = actionStart + actionMs - now;
        // Clamped to 0..actionMs, even if now lies before actionStart.
        return rem < 0 ? 0 : Math.min(actionMs, rem);
    }

    // ----- Serialização do estado -------

    public long[] toArray() {
        // The slot order is the format read by fromArray. Pending events are not saved.
        return new long[] {
                state, phase, winner, endReason,
                gameTimeUp ? 1 : 0,
                baseGame, baseBomb, anchor, actionStart,
                attempts, armedAtGame, bombLeftAtEnd, totalWrong,
                gameMs, bombMs, actionMs, maxAttempts, timeUpRule
        };
    }

    public static BombEngine fromArray(long[] v) {
        // The configuration slots pass through configure, so nonpositive times throw. An array
        // shorter than 18 slots fails here.
        BombEngine e = new BombEngine(v[13], v[14], v[15], (int) v[16], (int) v[17]);
        e.state = (int) v[0];
        e.phase = (int) v[1];
        e.winner = (int) v[2];
        e.endReason = (int) v[3];
        e.gameTimeUp = v[4] != 0;
        e.baseGame = v[5];
        e.baseBomb = v[6];
        e.anchor = v[7];
        e.actionStart = v[8];
        e.attempts = (int) v[9];
        e.armedAtGame = v[10];
        e.bombLeftAtEnd = v[11];
        e.totalWrong = (int) v[12];
        return e;
    }

    /** Degrada o estado recuperado a PAUSED na posição snapshotada. */
    public void forcePausedAt(long gameElapsed, long bombElapsed) {
        if (state == STATE_RUNNING || state == STATE_PAUSED) {
            // Math.max keeps the snapshot from moving a clock backwards. Math.min caps it at the
            // total.
            if (!gameTimeUp) baseGame = Math.min(gameMs, Math.max(baseGame, gameElapsed));
            if (bombRunning()) baseBomb = Math.min(bombMs, Math.max(baseBomb, bombElapsed));
            cancelActionInternal();
            // Running briefly with anchor 0 and update(0) fires any deadline the restored elapsed
            // time has already reached. For example, baseBomb equal to bombMs makes the explosion
            // due at 0.
            state = STATE_RUNNING;
            anchor = 0;
            update(0);
            if (state == STATE_RUNNING) state = STATE_PAUSED;
            // Events raised during recovery are discarded and are not announced.
            events = 0;
        }
    }
}
