package com.zalsario.dominacao;

import com.zalsario.dominacao.core.mission.Mission;

/**
 * Static hand-off of the opened mission and its map bytes between screens
 * of the same process.
 */
final class ViewerSession {

    private ViewerSession() {
    }

    /**
     * These fields last only as long as the process; clear() empties them.
     */
    static Mission mission;
    static byte[] map;
    static boolean preview;

    /** Locked ID of the session, if any. */
    static String lockedId;

    /** Password given with the session, if any. */
    static String password;

    static void set(Mission mission, byte[] map, boolean preview) {
        set(mission, map, preview, null);
    }

    /**
     * The four-argument set resets password to null, so the password must be assigned after it.
     */
    static void set(Mission mission, byte[] map, boolean preview, String lockedId, String password) {
        set(mission, map, preview, lockedId);
        ViewerSession.password = password;
    }

    static void set(Mission mission, byte[] map, boolean preview, String lockedId) {
        // A set without a password drops any earlier one.
        password = null;
        ViewerSession.mission = mission;
        ViewerSession.map = map;
        ViewerSession.preview = preview;
        ViewerSession.lockedId = lockedId;
    }

    static void clear() {
        mission = null;
        map = null;
        preview = false;
        lockedId = null;
        password = null;
    }
}
