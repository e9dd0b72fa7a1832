package com.zalsario.dominacao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zalsario.dominacao.core.BombEngine;
import com.zalsario.dominacao.core.LoginThrottle;
import com.zalsario.dominacao.core.MatchEngine;
import com.zalsario.dominacao.core.PasswordHasher;

/**
 * Persistence in SharedPreferences: save/restore of matches and settings,
 * and the password.
 */
public final class Store {

    /**
     * Every key below lives in this one private preferences file.
     */
    private static final String FILE = "dominacao";

    private static final String K_PWD = "pwd_hash";
    private static final String K_FAILS = "pwd_fails";
    private static final String K_LOCK = "pwd_locked_until";

    private static final String K_DURATION = "duration_ms";
    private static final String K_SOUND = "sound_on";
    private static final String K_VOLUME = "volume";
    private static final String K_VIBRATE = "vibrate_on";
    private static final String K_PROTECT = "protect_controls";

    /**
     * Match state goes to keys match_0, match_1, …; loadMatch reads back exactly 7 of them.
     */
    private static final String K_MATCH = "match_";
    /**
     * Clock snapshots are kept under snap_e, snap_b and snap_y.
     */
    private static final String K_SNAP = "snap_";
    private static final String K_SAVED_AT = "saved_at";
    private static final String K_BOOT = "boot_wall";

    /** Duration of a match at first. */
    public static final long DEFAULT_DURATION = 30L * 60L * 1000L;
    /**
     * Duration bounds in ms: 10 000 (10 s) and 36 000 000 (10 h).
     */
    public static final long MIN_DURATION = 10L * 1000L;
    public static final long MAX_DURATION = 10L * 60L * 60L * 1000L;

    private final SharedPreferences p;

    public Store(Context context) {
        p = context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ----------------------------------------------------------------- password

    public boolean hasPassword() {
        return p.contains(K_PWD);
    }

    /**
     * commit writes synchronously. It also resets the failure count and the lock, so a new
     * password starts unlocked.
     */
    public void setPassword(String password) {
        p.edit()
                .putString(K_PWD, PasswordHasher.hash(password))
                .putInt(K_FAILS, 0)
                .putLong(K_LOCK, 0L)
                .commit();
    }

    /**
     * Check the password respecting the {@link LoginThrottle}.
     */
    public int checkPassword(String typed) {
        // Lock deadlines are measured on elapsedRealtime, so changing the wall clock does not
        // shorten or extend them.
        long now = SystemClock.elapsedRealtime();
        LoginThrottle t = throttle();
        int result;
        // While locked, the typed text is not checked and no failure is counted.
        if (t.lockRemaining(now) > 0L) {
            result = PWD_LOCKED;
        } else if (PasswordHasher.verify(typed, p.getString(K_PWD, null))) {
            t.onSuccess();
            saveThrottle(t);
            result = PWD_OK;
        } else {
            // The failure is recorded with the current time so the throttle can compute a lock
            // deadline from it.
            t.onFailure(now);
            saveThrottle(t);
            result = PWD_WRONG;
        }
        return result;
    }

    /** Milliseconds remaining of a lock in progress (0 if free). */
    public long lockRemaining() {
        return throttle().lockRemaining(SystemClock.elapsedRealtime());
    }

    public int failures() {
        return p.getInt(K_FAILS, 0);
    }

    /**
     * The throttle is rebuilt from the stored values on every call; nothing is kept in memory
     * between checks.
     */
    private LoginThrottle throttle() {
        return new LoginThrottle(p.getInt(K_FAILS, 0), p.getLong(K_LOCK, 0L));
    }

    private void saveThrottle(LoginThrottle t) {
        // apply writes in the background; the new values are visible to later reads at once.
        p.edit()
                .putInt(K_FAILS, t.getFailures())
                .putLong(K_LOCK, t.getLockedUntil())
                .apply();
    }

    /**
     * Result codes returned by checkPassword.
     */
    public static final int PWD_OK = 0;
    public static final int PWD_WRONG = 1;
    public static final int PWD_LOCKED = 2;

    // ----------------------------------------------------------------- settings

    public long duration() {
        return p.getLong(K_DURATION, DEFAULT_DURATION);
    }

    public void setDuration(long ms) {
        p.edit().putLong(K_DURATION, ms).apply();
    }

    public boolean soundOn() {
        return p.getBoolean(K_SOUND, true);
    }

    public void setSoundOn(boolean on) {
        p.edit().putBoolean(K_SOUND, on).apply();
    }

    public int volume() {
        return p.getInt(K_VOLUME, 100);
    }

    public void setVolume(int percent) {
        p.edit().putInt(K_VOLUME, percent).apply();
    }

    public boolean vibrateOn() {
        return p.getBoolean(K_VIBRATE, true);
    }

    public void setVibrateOn(boolean on) {
        p.edit().putBoolean(K_VIBRATE, on).apply();
    }

    /** Whether the match controls are protected by the password. */
    public boolean protectControls() {
        return p.getBoolean(K_PROTECT, true);
    }

    public void setProtectControls(boolean on) {
        p.edit().putBoolean(K_PROTECT, on).apply();
    }

    // ------------------------------------------------------------------- voice

    public boolean voiceOnCapture() {
        return p.getBoolean("voice_capture", true);
    }

    public void setVoiceOnCapture(boolean on) {
        p.edit().putBoolean("voice_capture", on).apply();
    }

    /** Repeated announcement interval in minutes. */
    public int voiceIntervalMin() {
        return p.getInt("voice_interval", 5);
    }

    public void setVoiceIntervalMin(int minutes) {
        p.edit().putInt("voice_interval", minutes).apply();
    }

    /** Minutes remaining at which to announce, comma separated. */
    public String voiceMarks() {
        return p.getString("voice_marks", "10, 5, 1");
    }

    public void setVoiceMarks(String marks) {
        p.edit().putString("voice_marks", marks).apply();
    }

    /** 0 = recorded voice, 1 = device voice. */
    public int voiceEngine() {
        return p.getInt("voice_engine", 0);
    }

    public void setVoiceEngine(int engine) {
        p.edit().putInt("voice_engine", engine).apply();
    }

    /** Moment of the last spoken announcement. */
    public long lastAnnounced() {
        return p.getLong("voice_last", 0L);
    }

    public void setLastAnnounced(long gameElapsedMs) {
        p.edit().putLong("voice_last", gameElapsedMs).apply();
    }

    // ------------------------------------------------------------------ match

    /** Wall time computed for the current boot. */
    private static long bootWall() {
        // Example: wall clock 1 000 000 and uptime 300 000 give 700 000. This stays constant
        // within a boot unless the wall clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Persist the match, together with a snapshot of its clocks, the boot
     * reference and whether the end was already announced.
     */
    public void saveMatch(MatchEngine match, boolean endAnnounced) {
        // One `now` is used for every snapshot so the three clocks agree.
        long now = SystemClock.elapsedRealtime();
        long[] state = match.toArray();
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < state.length; i++) {
            e.putLong(K_MATCH + i, state[i]);
        }
        // Snapshot at the moment of saving, used when the saved
        // elapsedRealtime no longer belongs to the current boot.
        e.putLong(K_SNAP + "e", match.getElapsed(now));
        e.putLong(K_SNAP + "b", match.getBlue(now));
        e.putLong(K_SNAP + "y", match.getYellow(now));
        // saved_at and boot_wall are what loadMatch compares to detect a reboot.
        e.putLong(K_SAVED_AT, now);
        e.putLong(K_BOOT, bootWall());
        e.putBoolean("end_announced", endAnnounced);
        e.apply();
    }

    /** Whether the end of this match was announced. */
    public boolean endAnnounced() {
        return p.getBoolean("end_announced", false);
    }

    /** The saved state code, without validating it. */
    public int savedState() {
        // Index 0 of the state array is the state code. It is stored as a long and narrowed here,
        // and is 0 when nothing was saved.
        return (int) p.getLong(K_MATCH + 0, 0L);
    }

    /**
     * Restore the saved match, preserving the pause even across
     * reboots (elapsedRealtime is relative to the boot).
     */
    public MatchEngine loadMatch() {
        MatchEngine match;
        // The presence of match_0 marks a saved match. Without it, a fresh match is built with the
        // configured duration.
        if (!p.contains(K_MATCH + 0)) {
            match = new MatchEngine(duration());
        } else {
            long[] state = new long[7];
            for (int i = 0; i < state.length; i++) {
                state[i] = p.getLong(K_MATCH + i, 0L);
            }
            try {
                match = MatchEngine.fromArray(state);
            } catch (RuntimeException corrupted) {
                // Unreadable save: discard and fall back to a clean match.
                return new MatchEngine(duration());
            }

            long now = SystemClock.elapsedRealtime();
            // A reboot is detected when uptime is below the saved moment, or the boot reference
            // moved by more than 300 000 ms (5 min). A wall-clock change over 5 min also counts. A
            // missing boot_wall defaults to the current value, leaving only the first test.
            boolean rebooted = now < p.getLong(K_SAVED_AT, 0L)
                    || Math.abs(bootWall() - p.getLong(K_BOOT, bootWall())) > 5 * 60L * 1000L;

            // Saved elapsedRealtime values are meaningless after a reboot. The match resumes
            // paused at the snapshot instead.
            if (rebooted) {
                match.forcePausedAt(
                        p.getLong(K_SNAP + "e", 0L),
                        p.getLong(K_SNAP + "b", 0L),
                        p.getLong(K_SNAP + "y", 0L));
            }
        }
        return match;
    }

    // ------------------------------------------------------------------ bomb

    public static final long BOMB_DEFAULT_GAME = 20L * 60L * 1000L;
    public static final long BOMB_DEFAULT_TIMER = 45L * 1000L;
    public static final long BOMB_DEFAULT_ACTION = 8L * 1000L;

    /** PIN slot 0 is the only one in the shared mode; in the team mode, one per team. */
    public static final int PIN_SHARED = 0;
    public static final int PIN_BLUE = 1;
    public static final int PIN_YELLOW = 2;

    public long bombGameMs() {
        return p.getLong("bomb_game", BOMB_DEFAULT_GAME);
    }

    public void setBombGameMs(long ms) {
        p.edit().putLong("bomb_game", ms).apply();
    }

    public long bombTimerMs() {
        return p.getLong("bomb_timer", BOMB_DEFAULT_TIMER);
    }

    public void setBombTimerMs(long ms) {
        p.edit().putLong("bomb_timer", ms).apply();
    }

    public long bombActionMs() {
        return p.getLong("bomb_action", BOMB_DEFAULT_ACTION);
    }

    public void setBombActionMs(long ms) {
        p.edit().putLong("bomb_action", ms).apply();
    }

    /** The configured attacking team. */
    public int bombAttackTeam() {
        return p.getInt("bomb_attack", 1);
    }

    public void setBombAttackTeam(int team) {
        p.edit().putInt("bomb_attack", team).apply();
    }

    /** Maximum quantity of tries with a wrong code. */
    public int bombMaxAttempts() {
        return p.getInt("bomb_max_attempts", 3);
    }

    public void setBombMaxAttempts(int attempts) {
        p.edit().putInt("bomb_max_attempts", attempts).apply();
    }

    /** What happens when the game time runs out with the bomb armed. */
    public int bombTimeUpRule() {
        return p.getInt("bomb_rule", 0);
    }

    public void setBombTimeUpRule(int rule) {
        p.edit().putInt("bomb_rule", rule).apply();
    }

    /** The team attacking now; defaults to the configured attacking team. */
    public int bombCurrentAttack() {
        // Falls back to the configured attacking team until a current one is stored.
        return p.getInt("bomb_cur_attack", bombAttackTeam());
    }

    public void setBombCurrentAttack(int team) {
        p.edit().putInt("bomb_cur_attack", team).apply();
    }

    /** Whether pausing the bomb match is allowed. */
    public boolean bombAllowPause() {
        return p.getBoolean("bomb_pause", true);
    }

    public void setBombAllowPause(boolean on) {
        p.edit().putBoolean("bomb_pause", on).apply();
    }

    /** Whether the bomb timer beeps as it ticks. */
    public boolean bombTickBeep() {
        return p.getBoolean("bomb_tick", true);
    }

    public void setBombTickBeep(boolean on) {
        p.edit().putBoolean("bomb_tick", on).apply();
    }

    /** One PIN per team instead of a single one for everyone. */
    public boolean bombSeparatePins() {
        return p.getBoolean("bomb_pin_separate", false);
    }

    public void setBombSeparatePins(boolean on) {
        p.edit().putBoolean("bomb_pin_separate", on).apply();
    }

    /** Hash iterations for the bomb PINs. */
    private static final int PIN_ITERATIONS = 1500;

    /**
     * The PIN length is stored beside the hash so the keypad knows how many digits to expect.
     */
    public void setBombPin(int slot, String pin) {
        // commit (synchronous) so the PIN hash is persisted before returning.
        p.edit()
                .putString("bomb_pin_" + slot, PasswordHasher.hash(pin, PIN_ITERATIONS))
                .putInt("bomb_pin_len_" + slot, pin.length())
                .commit();
    }

    public boolean hasBombPin(int slot) {
        return p.contains("bomb_pin_" + slot);
    }

    /** Length of the PIN of the slot — 4 if never set. */
    public int bombPinLength(int slot) {
        return p.getInt("bomb_pin_len_" + slot, 4);
    }

    public boolean checkBombPin(int slot, String typed) {
        return PasswordHasher.verify(typed, p.getString("bomb_pin_" + slot, null));
    }

    /** Which PIN slot a given team's keypad uses. */
    public int pinSlotFor(int team) {
        // Any team other than 2 maps to the blue slot when PINs are separate.
        return !bombSeparatePins() ? PIN_SHARED
                : (team == 2 ? PIN_YELLOW : PIN_BLUE);
    }

    /** Whether all keypads already have a code to arm and disarm with. */
    public boolean bombPinsReady() {
        return bombSeparatePins() ? (hasBombPin(PIN_BLUE) && hasBombPin(PIN_YELLOW))
                : hasBombPin(PIN_SHARED);
    }

    public void saveBomb(BombEngine bomb, boolean endAnnounced, long lastAnnouncedElapsed) {
        long now = SystemClock.elapsedRealtime();
        long[] state = bomb.toArray();
        SharedPreferences.Editor e = p.edit();
        // The array length is stored too; loadBomb accepts only 18.
        e.putInt("bomb_n", state.length);
        for (int i = 0; i < state.length; i++) {
            e.putLong("bomb_s" + i, state[i]);
        }
        // Snapshots for restoring paused after a reboot, as in saveMatch.
        e.putLong("bomb_snap_g", bomb.getGameElapsed(now));
        e.putLong("bomb_snap_b", bomb.getBombElapsed(now));
        e.putLong("bomb_saved_at", now);
        e.putLong("bomb_boot", bootWall());
        e.putBoolean("bomb_end_announced", endAnnounced);
        e.putLong("bomb_last_ann", lastAnnouncedElapsed);
        e.apply();
    }

    public boolean bombEndAnnounced() {
        return p.getBoolean("bomb_end_announced", false);
    }

    public long bombLastAnnounced() {
        return p.getLong("bomb_last_ann", 0L);
    }

    /** A new bomb match, with the configured settings. */
    public BombEngine newBombEngine() {
        return new BombEngine(
                bombGameMs(), bombTimerMs(), bombActionMs(),
                bombMaxAttempts(), bombTimeUpRule());
    }

    /** The saved bomb match, preserving the pauses across reboots. */
    public BombEngine loadBomb() {
        int n = p.getInt("bomb_n", 0);
        BombEngine bomb;
        // Any other count, including 0 when never saved, gives a new engine from the current
        // settings.
        if (n != 18) {
            bomb = newBombEngine();
        } else {
            long[] state = new long[n];
            for (int i = 0; i < state.length; i++) {
                state[i] = p.getLong("bomb_s" + i, 0L);
            }
            try {
                bomb = BombEngine.fromArray(state);
            } catch (RuntimeException corrupted) {
                return newBombEngine();
            }
            long now = SystemClock.elapsedRealtime();
            // Same reboot test as loadMatch, using the bomb's own keys.
            boolean rebooted = now < p.getLong("bomb_saved_at", 0L)
                    || Math.abs(bootWall() - p.getLong("bomb_boot", bootWall()))
                    > 5 * 60L * 1000L;
            if (rebooted) {
                bomb.forcePausedAt(
                        p.getLong("bomb_snap_g", 0L),
                        p.getLong("bomb_snap_b", 0L));
            }
        }
        return bomb;
    }
}
