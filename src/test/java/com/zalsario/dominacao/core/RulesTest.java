/*
 * Unit checks for the game's rule helpers: when the next countdown announcement falls, how marks
 * are parsed and spoken, the login throttle, password hashes, PIN entry, time formats and bomb
 * result clips. Each test drives static helpers or small objects with fixed millisecond instants,
 * so no real clock is read.
 */
package com.zalsario.dominacao.core;

import static com.zalsario.dominacao.core.Announcements.*;
import static com.zalsario.dominacao.core.BombEngine.*;
import static com.zalsario.dominacao.core.BombVoice.*;
import static com.zalsario.dominacao.core.PasswordHasher.verify;
import static com.zalsario.dominacao.core.PinEntry.isValidPin;
import static com.zalsario.dominacao.core.TimeFormat.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

/** Announcements, login throttle, password hash, PIN entry, time formats and bomb voice. */
public class RulesTest {

    /**
     * One minute and one hour in milliseconds; every instant below is built from them.
     */
    private static final long M = 60000, H = 3600000;

    /**
     * With end at 150 min, the marks fall at 140 and 145 min and the hourly period falls at 60 and
     * 120 min. From 0 the earliest later one is 60 min, from 120 min it is 140 min, and from 145
     * min none is left, so the result is -1.
     */
    @Test public void nextAnnouncementIsTheEarliestStrictlyFutureMark() {
        long end = 150 * M;
        long[] marks = {10 * M, 5 * M};
        assertEquals(H, next(0, end, H, marks));
        assertEquals(2 * H, next(H, end, H, marks));
        assertEquals(end - 10 * M, next(2 * H, end, H, marks));
        assertEquals(-1, next(end - 5 * M, end, H, marks));
        assertEquals(30 * M, next(0, end, H, new long[] {120 * M}));
        assertEquals(-1, next(0, H, H, null)); // the end instant itself is no mark
        // Period 0 adds no marks. Mark 0 lands on the end and mark H lands on now itself, so only
        // mark 1 counts, giving H - 1.
        assertEquals(H - 1, next(0, H, 0, new long[] {0, H, 1}));
    }

    @Test public void marksAreParsedUniqueDescendingWithinOneTo600Minutes() {
        assertArrayEquals(new long[] {15 * M, 10 * M, 5 * M}, parseMarks("5, 10 15"));
        // Any non-digit splits the text, as the semicolon and the x do. 0, 601 and 99999 fall
        // outside 1 to 600, and the second 1 and 00001 repeat the first, leaving 600 and 1.
        assertArrayEquals(new long[] {600 * M, M}, parseMarks(" 1;1,0,601 x600 99999 00001"));
        assertEquals(0, parseMarks(null).length);
        assertEquals("15, 10, 5", formatMarks(parseMarks("15,5 10")));
    }

    /**
     * Below 55 s the time rounds up to tens of seconds, so 3 s becomes 10. From 55 s on it is
     * spoken in rounded minutes.
     */
    @Test public void spokenTimeUsesTensOfSecondsBelow55sThenRoundedMinutes() {
        assertEquals(asList("voz_seg_10"), timeClips(3000));
        assertEquals(asList("voz_seg_40"), timeClips(35000));
        assertEquals(asList("voz_min_1"), timeClips(55000));
        assertEquals(asList("voz_min_2"), timeClips(90000));
        assertEquals(asList("voz_hora_1"), timeClips(H));
        assertEquals(asList("voz_hora_1", "voz_e_min_30", "voz_amarelo"), periodicClips(90 * M, 2));
        assertEquals("Faltam 30 segundos. ", timeText(30000));
        assertEquals("Falta um minuto. ", timeText(M));
        assertEquals("Falta uma hora e 5 minutos. ", timeText(65 * M));
        assertEquals("Faltam 2 horas e um minuto. Campo neutro.", periodicText(121 * M, 0));
    }

    @Test public void fiveFailuresLockFor30sAndSuccessClears() {
        LoginThrottle t = new LoginThrottle(0, 0);
        for (int i = 0; i < 4; i++) t.onFailure(1000);
        assertEquals(0, t.lockRemaining(1000));
        t.onFailure(2000);
        assertEquals(30000, t.lockRemaining(2000));
        // The fifth failure locks for 30000 ms counted from that failure, so one millisecond is
        // left at 31999.
        assertEquals(1, t.lockRemaining(31999));
        assertEquals(0, t.lockRemaining(32000));
        // The failure count survives the expired lock, so a single further failure locks again at
        // once; only onSuccess resets it.
        t.onFailure(40000);
        assertEquals(30000, t.lockRemaining(40000));
        t.onSuccess();
        assertEquals(0, t.lockRemaining(40000));
        t.onFailure(50000);
        assertEquals(0, t.lockRemaining(50000));
    }

    @Test public void lockFartherAheadThanLockMsMeansTheClockWentBack() {
        LoginThrottle t = new LoginThrottle(5, 100000);
        // The constructor restores five failures and a lock ending at 100000. At 70000 that end is
        // exactly one lock, 30000, ahead, so it holds.
        assertEquals(30000, t.lockRemaining(70000));
        // At 60000 the stored end is 40000 ahead, longer than any lock, so it is taken as a clock
        // that went back and is dropped; the check at 70000 shows it stays dropped.
        assertEquals(0, t.lockRemaining(60000));
        assertEquals(0, t.lockRemaining(70000));
    }

    @Test public void hashVerifiesOnlyTheRightPassword() {
        String h = PasswordHasher.hash("segredo");
        // The stored text holds a version tag, the iteration count, the salt and the digest. The
        // random salt makes two hashes of one password differ.
        assertTrue(h.startsWith("v1:6000:"));
        assertTrue(verify("segredo", h));
        assertFalse(verify("Segredo", h));
        assertNotEquals(h, PasswordHasher.hash("segredo"));
        // RFC 6070 vector: PBKDF2-HMAC-SHA1("password", "salt", 1, 20)
        assertTrue(verify("password", "v1:1:73616c74:0c60c80f961f0e71f3a9b524af6012062fe037a6"));
    }

    @Test public void malformedStoredHashIsRejected() {
        String h = PasswordHasher.hash("1234", 1000);
        String[] p = h.split(":");
        assertFalse(verify(null, h));
        // Each entry breaks one part of a valid 1000-iteration hash: null, the version, the count,
        // an extra field, a digest shortened by one or two hex digits, or a non-hex salt. Each
        // must give false without throwing.
        for (String bad : new String[] {null, "v2:1000:" + p[2] + ":" + p[3], "v1:x:" + p[2] + ":" + p[3],
                "v1:2000:" + p[2] + ":" + p[3], h + ":00", h.substring(0, h.length() - 1),
                h.substring(0, h.length() - 2), "v1:1000:zz:" + p[3]}) {
            assertFalse(bad, verify("1234", bad));
        }
    }

    @Test public void pinEntryTakesDigitsUpToItsClampedLength() {
        // A length of 2 is clamped up to 4, so the fifth digit is dropped and the entry is already
        // complete; a letter is refused.
        PinEntry p = new PinEntry(2);
        assertFalse(p.press('a'));
        for (char c : "12345".toCharArray()) p.press(c);
        assertEquals("1234", p.value());
        assertTrue(p.isComplete());
        p.backspace();
        assertEquals("● ● ● ○", p.masked());
        p.setLength(12);
        // 12 is clamped down to 8. The later shrink to 5 cuts the eight digits entered to five.
        assertEquals(8, p.length());
        for (char c : "45678".toCharArray()) assertTrue(p.press(c));
        p.setLength(5);
        assertEquals("12345", p.value());
        assertTrue(p.isComplete());
        p.clear();
        p.backspace();
        assertEquals("", p.value());
    }

    @Test public void validPinIsFourToEightAsciiDigits() {
        assertTrue(isValidPin("0000") && isValidPin("12345678"));
        // Arabic-Indic digits are Unicode digits but not ASCII, so they fail like letters.
        for (String bad : new String[] {"123", "123456789", "12a4", "\u0661\u0662\u0663\u0664", null}) {
            assertFalse(bad, isValidPin(bad));
        }
    }

    @Test public void timeFormats() {
        assertEquals("00:00", clock(-5));
        // clock truncates to whole seconds and shows hours unpadded. countdown rounds 59001 up to
        // a full minute. precise truncates to tenths, so 83499 ms shows ,4 and not ,5.
        assertEquals("01:05", clock(65999));
        assertEquals("1:00:00", clock(H));
        assertEquals("01:00", countdown(59001));
        assertEquals("01:23,4", precise(83499));
        assertEquals("1:00:00,0", precise(H + 99));
        assertEquals("0 s", words(999));
        assertEquals("1 min 5 s", words(65000));
        assertEquals("1 h 0 min 0 s", words(H));
    }

    @Test public void bombResultClipsNameTheEndAndTheWinningTeam() {
        assertEquals(asList(DISARMED, "voz_vence_amarelo"), resultClips(END_DISARMED, 2));
        assertEquals(asList(EXPLODED, "voz_vence_azul"), resultClips(END_EXPLODED, 1));
        assertEquals(asList(TIME_UP, "voz_vence_amarelo"), resultClips(END_TIME_ARMED_RULE, 2));
        assertEquals("Bomba detonada. Vitória da equipe azul!", text(resultClips(END_EXPLODED, 1)));
        for (String c : all()) assertFalse(c, text(c).isEmpty());
        // A clip name with no text of its own, as here, maps to an empty string.
        assertEquals("", text("voz_azul"));
    }
}
