/*
 * Unit tests of MatchEngine, which splits a fixed duration between the teams holding the point,
 * and of MatchResult's rounding. Every call takes the current time in ms. A capture moves time to
 * the new owner from its moment on, a pause stops all counting, and reaching the duration finishes
 * the match. toArray and fromArray restore a match in progress.
 */
package com.zalsario.dominacao.core;

import static com.zalsario.dominacao.core.MatchEngine.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MatchEngineTest {

    private static MatchEngine running(long duration, long t0) {
        MatchEngine e = new MatchEngine(duration);
        assertTrue(e.start(t0));
        return e;
    }

    @Test public void captureSwitchesOwnerAndTimeAccruesToTheHolder() {
        // Capturing needs a started match, and neither TEAM_NONE nor the current owner counts as a
        // capture.
        assertFalse(new MatchEngine(1000).capture(TEAM_BLUE, 0));
        MatchEngine e = running(60000, 1000);
        assertFalse(e.capture(TEAM_NONE, 1500));
        assertTrue(e.capture(TEAM_BLUE, 2000));
        assertFalse(e.capture(TEAM_BLUE, 3000));
        assertTrue(e.capture(TEAM_YELLOW, 5000));
        // Started at 1000, blue holds from 2000 to 5000 and yellow from 5000 to 9000, which leaves
        // 60000 - 8000 = 52000.
        assertEquals(3000, e.getBlue(9000));
        assertEquals(4000, e.getYellow(9000));
        assertEquals(52000, e.getRemaining(9000));
        assertEquals(0, e.getYellow(4000)); // reading before the anchor adds nothing
    }

    @Test public void pausedIntervalIsNeverCounted() {
        MatchEngine e = running(60000, 0);
        e.capture(TEAM_BLUE, 0);
        assertFalse(e.resume(1000));
        assertTrue(e.pause(5000));
        assertFalse(e.pause(6000));
        assertFalse(e.capture(TEAM_YELLOW, 7000));
        // Paused at 5000, blue stays at 5000 and remaining at 55000 however late they are read.
        // Resuming at 100000 adds 3000 by 103000 and moves the end to 155000.
        assertEquals(5000, e.getBlue(50000));
        assertEquals(55000, e.getRemaining(50000));
        assertTrue(e.resume(100000));
        assertEquals(8000, e.getBlue(103000));
        assertEquals(155000, e.getEndTime());
    }

    @Test public void endsAtDurationWithoutCountingPastIt() {
        MatchEngine e = running(10000, 1000);
        e.capture(TEAM_BLUE, 1000);
        // Started at 1000 with a 10000 duration, the match ends at 11000, and blue never counts
        // past it.
        assertFalse(e.update(10999));
        assertTrue(e.update(25000));
        assertEquals(STATE_FINISHED, e.getState());
        assertEquals(10000, e.getBlue(99999));
        assertEquals(0, e.getRemaining(99999));
        assertFalse(e.update(30000));
    }

    @Test public void lateCaptureOrPauseFinishesInsteadOfActing() {
        MatchEngine e = running(10000, 0);
        e.capture(TEAM_BLUE, 4000);
        // A capture past the end finishes the match instead: blue keeps the point and its time
        // from 4000 to 10000. A pause exactly at the end also finishes it.
        assertFalse(e.capture(TEAM_YELLOW, 12000));
        assertEquals(STATE_FINISHED, e.getState());
        assertEquals(TEAM_BLUE, e.getOwner());
        assertEquals(6000, e.getBlue(12000));
        MatchEngine p = running(10000, 0);
        assertFalse(p.pause(10000));
        assertEquals(STATE_FINISHED, p.getState());
    }

    @Test public void arrayRoundTripRestoresTheRunningMatch() {
        MatchEngine e = running(60000, 1000);
        e.capture(TEAM_YELLOW, 3000);
        e.pause(8000);
        e.resume(20000);
        MatchEngine r = MatchEngine.fromArray(e.toArray());
        assertArrayEquals(e.toArray(), r.toArray());
        assertEquals(STATE_RUNNING, r.getState());
        assertEquals(TEAM_YELLOW, r.getOwner());
        // Yellow held from 3000 to 8000 and from 20000 to 25000, 10000 in all, and 12000 of 60000
        // has run. Blue then takes the remaining 48000, ending exactly at 73000.
        assertEquals(10000, r.getYellow(25000));
        assertEquals(48000, r.getRemaining(25000));
        assertTrue(r.capture(TEAM_BLUE, 25000));
        assertTrue(r.update(73000));
        assertEquals(48000, r.getBlue(73000));
        // A zeroed array restores with a duration of 1 rather than 0.
        assertEquals(1, MatchEngine.fromArray(new long[7]).getDurationMs());
    }

    @Test public void durationIsLockedOnceStartedAndResetClearsAll() {
        MatchEngine e = running(60000, 0);
        e.capture(TEAM_BLUE, 0);
        assertFalse(e.setDuration(1000));
        // Reset returns to idle with the new duration and clears owner and times. setDuration
        // works again only while idle and rejects 0.
        e.reset(30000);
        assertEquals(STATE_IDLE, e.getState());
        assertEquals(TEAM_NONE, e.getOwner());
        assertEquals(0, e.getBlue(5000));
        assertEquals(30000, e.getRemaining(5000));
        assertTrue(e.setDuration(20000));
        try {
            e.setDuration(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void forcePausedAtNeverRewindsAndFinishesWhenSpent() {
        MatchEngine e = running(60000, 0);
        e.capture(TEAM_BLUE, 0);
        e.pause(20000);
        // A forced pause never lowers what is counted: blue keeps 20000 over the 5000 given,
        // yellow rises to 30000, and elapsed is lifted from 10000 to their sum.
        e.forcePausedAt(10000, 5000, 30000);
        assertEquals(STATE_PAUSED, e.getState());
        assertEquals(20000, e.getBlue(0));
        assertEquals(30000, e.getYellow(0));
        assertEquals(50000, e.getElapsed(0)); // never less than blue + yellow
        // 90000 is past the 60000 duration, so the forced pause finishes the match.
        e.forcePausedAt(90000, 0, 0);
        assertEquals(STATE_FINISHED, e.getState());
        assertEquals(0, e.getRemaining(0));
    }

    @Test public void resultPercentagesRoundHalfUpAndNeutralIsTheRest() {
        // The arguments are total, blue and yellow. 1000 of 3000 is 333.3 permille, rounded to
        // 333; 2000 of 3000 is 666.7, rounded up to 667; neutral is 3000 - 2500.
        MatchResult r = new MatchResult(3000, 1000, 1500);
        assertEquals(333, r.bluePermille);
        assertEquals(500, r.yellowPermille);
        assertEquals(500, r.neutralMs);
        assertEquals(TEAM_YELLOW, r.winner);
        assertEquals(667, new MatchResult(3000, 2000, 0).bluePermille);
        assertEquals(0, new MatchResult(0, 0, 0).bluePermille);
        // Times that overfill the total leave neutral at 0, and formatPercent writes permille as a
        // percent with a decimal comma.
        assertEquals(0, new MatchResult(1000, 700, 600).neutralMs);
        assertEquals("33,3%", MatchResult.formatPercent(333));
        assertEquals("0,5%", MatchResult.formatPercent(5));
        // A 49 ms yellow lead still gives no winner, while 30100 against 30099 makes blue the
        // winner.
        assertEquals(TEAM_NONE, new MatchResult(60000, 30050, 30099).winner);
        assertEquals(TEAM_BLUE, new MatchResult(60000, 30100, 30099).winner);
    }
}
