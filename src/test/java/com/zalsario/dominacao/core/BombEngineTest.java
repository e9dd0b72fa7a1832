/*
 * Unit tests of BombEngine on a 600000 ms game, a 60000 ms bomb and 5000 ms arm or disarm actions,
 * with every time passed explicitly to each call. An action starts with beginArm or beginDisarm,
 * and its PIN is accepted only once the action time has run. Results come back as a PIN code plus
 * events that takeEvents reads and clears. The tests trace arming, the wrong-PIN limit, disarm,
 * detonation, time-up under each rule, pause and resume, and restoring from the array.
 */
package com.zalsario.dominacao.core;

import static com.zalsario.dominacao.core.BombEngine.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BombEngineTest {

    private static final long GAME = 600000, BOMB = 60000, ACT = 5000;

    /**
     * As the tests show, the fifth argument caps wrong PINs per action: with 3 the third wrong PIN
     * cancels, and -1 sets no cap.
     */
    private static BombEngine eng(int rule) {
        return new BombEngine(GAME, BOMB, ACT, 3, rule);
    }

    /** Running match with the bomb armed at {@code at}. */
    private static BombEngine armed(int rule, long at) {
        BombEngine e = eng(rule);
        e.start(0);
        assertTrue(e.beginArm(at - ACT));
        assertEquals(PIN_OK, e.submitPin(true, at));
        e.takeEvents();
        return e;
    }

    private static boolean has(int events, int ev) {
        return (events & ev) != 0;
    }

    @Test public void armByPinOnlyAfterTheActionRunsOut() {
        BombEngine e = eng(RULE_CONTINUE);
        assertFalse(e.beginArm(0));
        e.start(0);
        assertTrue(e.beginArm(10000));
        // Disarm is refused while arming. Arming began at 10000, so a PIN is too early until
        // 15000, one action time later. Reaching 15000 moves the phase to PIN entry without ending
        // the game.
        assertFalse(e.beginDisarm(10000));
        assertEquals(PIN_REJECTED, e.submitPin(true, 14999));
        assertEquals(15000, e.nextDeadline());
        assertFalse(e.update(15000));
        assertEquals(BOMB_ARM_PIN, e.getPhase());
        assertTrue(has(e.takeEvents(), EV_PIN_READY));
        assertEquals(PIN_OK, e.submitPin(true, 20000));
        assertEquals(BOMB_ARMED, e.getPhase());
        assertEquals(20000, e.getArmedAtGame());
        // Armed at 20000, the bomb has 60000 - 10000 left at 30000 and goes off at 80000.
        assertEquals(50000, e.getBombRemaining(30000));
        assertEquals(80000, e.nextDeadline());
    }

    @Test public void wrongPinsAreCountedToTheLimitPerAction() {
        BombEngine e = armed(RULE_CONTINUE, 10000);
        e.beginDisarm(20000);
        // The disarm began at 20000, so PINs count from 25000. The third wrong one cancels the
        // action, but the bomb stays armed.
        assertEquals(PIN_WRONG, e.submitPin(false, 25000));
        assertEquals(PIN_WRONG, e.submitPin(false, 26000));
        assertEquals(PIN_ACTION_CANCELLED, e.submitPin(false, 27000));
        assertEquals(BOMB_ARMED, e.getPhase());
        int ev = e.takeEvents();
        assertTrue(has(ev, EV_ATTEMPTS_EXCEEDED) && has(ev, EV_ACTION_CANCELLED));
        e.beginDisarm(29000);
        assertEquals(PIN_WRONG, e.submitPin(false, 34000));
        // The new action restarts the per-action count at 1, while the total keeps all 4.
        assertEquals(1, e.getAttempts());
        assertEquals(4, e.getTotalWrong());
        assertEquals(36000, e.getBombRemaining(34000)); // bomb clock ran through the disarms

        BombEngine unlimited = new BombEngine(GAME, BOMB, ACT, -1, RULE_CONTINUE);
        unlimited.start(0);
        unlimited.beginArm(0);
        for (int i = 0; i < 10; i++) assertEquals(PIN_WRONG, unlimited.submitPin(false, ACT + i));
    }

    @Test public void disarmEndsWithDefenseAndKeepsBombLeft() {
        BombEngine e = armed(RULE_CONTINUE, 10000);
        e.beginDisarm(30000);
        // Cancelling works once; the second call finds no action.
        assertTrue(e.cancelAction(32000));
        assertFalse(e.cancelAction(32000));
        assertEquals(BOMB_ARMED, e.getPhase());
        e.beginDisarm(40000);
        assertEquals(PIN_OK, e.submitPin(true, 46000));
        assertEquals(STATE_FINISHED, e.getState());
        assertEquals(WIN_DEFENSE, e.getWinner());
        assertEquals(END_DISARMED, e.getEndReason());
        // Disarmed at 46000 after arming at 10000 leaves 60000 - 36000 = 24000 of bomb time.
        assertEquals(24000, e.getBombLeftAtEnd());
        assertTrue(has(e.takeEvents(), EV_FINISHED));
        assertEquals(Long.MAX_VALUE, e.nextDeadline());
    }

    @Test public void detonationGivesAttackEvenDuringDisarmOrAtTimeUp() {
        BombEngine e = armed(RULE_DEFENSE, 10000);
        e.beginDisarm(66000);
        // Armed at 10000, the bomb goes off at 70000, before the disarm begun at 66000 could
        // finish at 71000. Game time stops at the detonation, 70000, not at the update time.
        assertTrue(e.update(75000));
        assertEquals(BOMB_EXPLODED, e.getPhase());
        assertEquals(WIN_ATTACK, e.getWinner());
        assertEquals(END_EXPLODED, e.getEndReason());
        assertEquals(70000, e.getGameElapsed(75000));
        assertEquals(PIN_REJECTED, e.submitPin(true, 75000));
        BombEngine tie = armed(RULE_DEFENSE, GAME - BOMB); // bomb and game end together
        // Armed at 540000, the detonation coincides with game end, and attack wins even under
        // RULE_DEFENSE.
        assertTrue(tie.update(GAME));
        assertEquals(WIN_ATTACK, tie.getWinner());
    }

    @Test public void timeUpWithoutBombDropsArmingAndDefenseWins() {
        BombEngine e = eng(RULE_ATTACK);
        e.start(0);
        // Arming starts 2000 ms before time-up and never completes, so the end counts as not armed
        // and the phase falls back.
        e.beginArm(GAME - 2000);
        assertTrue(e.update(GAME + 10000));
        assertEquals(END_TIME_NOT_ARMED, e.getEndReason());
        assertEquals(WIN_DEFENSE, e.getWinner());
        assertEquals(BOMB_NOT_ARMED, e.getPhase());
        assertTrue(e.isGameTimeUp());
        assertTrue(has(e.takeEvents(), EV_GAME_TIME_UP));
    }

    @Test public void timeUpWithBombArmedFollowsTheRule() {
        for (int rule : new int[] {RULE_DEFENSE, RULE_ATTACK}) {
            // Armed at 570000, the bomb would go at 630000, but time-up at 600000 decides by the
            // rule first and freezes the bomb with 30000 left.
            BombEngine e = armed(rule, GAME - 30000);
            e.beginDisarm(GAME - 1000);
            assertTrue(e.update(GAME + BOMB)); // time-up came first, explosion never applied
            assertEquals(END_TIME_ARMED_RULE, e.getEndReason());
            assertEquals(rule == RULE_DEFENSE ? WIN_DEFENSE : WIN_ATTACK, e.getWinner());
            assertEquals(BOMB_ARMED, e.getPhase());
            assertEquals(30000, e.getBombRemaining(GAME + BOMB));
        }
        // Under RULE_CONTINUE time-up does not end the match: disarming stays allowed and the bomb
        // still explodes at 630000.
        BombEngine c = armed(RULE_CONTINUE, GAME - 30000);
        assertFalse(c.update(GAME));
        assertEquals(STATE_RUNNING, c.getState());
        assertTrue(c.beginDisarm(GAME + 1000));
        assertTrue(c.update(GAME + 30000));
        assertEquals(END_EXPLODED, c.getEndReason());
    }

    @Test public void pauseCancelsActionAndFreezesBothClocks() {
        BombEngine e = armed(RULE_CONTINUE, 10000);
        e.beginDisarm(20000);
        // Pausing during the disarm cancels it and freezes both clocks at 22000. The bomb keeps
        // 60000 - 12000 = 48000, so resuming at 500000 sets the deadline to 548000.
        assertTrue(e.pause(22000));
        assertEquals(BOMB_ARMED, e.getPhase());
        assertFalse(e.beginDisarm(23000));
        assertFalse(e.pause(23000));
        assertEquals(48000, e.getBombRemaining(500000));
        assertEquals(22000, e.getGameElapsed(500000));
        assertTrue(e.resume(500000));
        assertEquals(548000, e.nextDeadline());
        int ev = e.takeEvents();
        assertTrue(has(ev, EV_PAUSED) && has(ev, EV_ACTION_CANCELLED) && has(ev, EV_RESUMED));
        assertFalse(e.pause(600000)); // overdue detonation applies instead
        assertEquals(END_EXPLODED, e.getEndReason());
    }

    @Test public void arrayRoundTripAndRecoveryPause() {
        BombEngine e = armed(RULE_DEFENSE, 10000);
        e.beginDisarm(20000);
        e.submitPin(false, 25000);
        // The restored engine keeps the one wrong PIN of the running disarm, so two more cancel
        // it.
        BombEngine r = BombEngine.fromArray(e.toArray());
        assertArrayEquals(e.toArray(), r.toArray());
        assertEquals(PIN_WRONG, r.submitPin(false, 26000));
        assertEquals(PIN_ACTION_CANCELLED, r.submitPin(false, 27000));

        r.takeEvents();
        // The second argument is bomb time spent: 20000 leaves 40000.
        r.forcePausedAt(30000, 20000);
        assertEquals(STATE_PAUSED, r.getState());
        assertEquals(40000, r.getBombRemaining(99999));
        assertEquals(30000, r.getGameElapsed(99999));
        BombEngine x = armed(RULE_CONTINUE, 10000);
        x.beginDisarm(20000);
        // A fully spent bomb turns the forced pause into a finished explosion, with no events
        // raised.
        x.forcePausedAt(50000, BOMB);
        assertEquals(STATE_FINISHED, x.getState());
        assertEquals(END_EXPLODED, x.getEndReason());
        assertEquals(0, x.takeEvents());
    }
}
