/*
 * Round-trip checks for mission storage: a sample mission with fields set away from their defaults
 * is copied, written to a zip package and read back, then sealed with a password for one team.
 * assertSameFields walks public fields by reflection, so every public field of the mission types
 * is compared without listing them. Files that are not missions must fail with IOException.
 */
package com.zalsario.dominacao.core.mission;

import static org.junit.Assert.*;

import com.zalsario.dominacao.core.PasswordHasher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class MissionFilesTest {

    /** A mission with every field away from its default: common, blue and yellow parts. */
    static Mission sample() {
        Mission m = new Mission();
        m.id = "m1abc"; m.name = "Operação Teste"; m.desc = "linha 1\n\"linha\" 2";
        m.instructions = "instr"; m.briefBlue = "azul"; m.briefYellow = "amarelo";
        m.syncUrl = "https://site.test/api"; m.syncChannel = "canal123"; m.sosKey = "abcdefghij012345";
        m.viewTeam = 2; m.ordered = true; m.shareLocation = true; m.rev = 7; m.imageW = 800; m.imageH = 600; m.grid = true;
        m.calib.add(new Calibration.Point(0.1, 0.2, -20.3, -40.3));
        m.objectives.add(obj("o1", 0, Objective.TYPE_VISIT));
        Objective blue = obj("o2", 1, Objective.TYPE_CAPTURE);
        blue.codeHash = PasswordHasher.hash("ABC123", 1000);
        // The check code is stored with a dash, and the copy test later accepts it written with a
        // space, so that separator does not matter.
        Confirm.setCode(blue, "xy12-zw34");
        blue.x = 0.25; blue.y = 0.75; blue.lat = -20.301; blue.lon = -40.302;
        blue.symbol = 3; blue.radius = 35; blue.points = 25; blue.required = true; blue.autoComplete = true;
        blue.requireGps = false; blue.enabled = false; blue.confirm = Objective.CONFIRM_ORGANIZER; blue.desc = "d";
        m.objectives.add(blue);
        m.objectives.add(obj("o3", 2, Objective.TYPE_NAV));
        // Drawings are built through the JSON reader: a two-point one for team 0 and a three-point
        // one for team 2.
        m.drawings.add(drawing(0, 0, 0.1f, 0.2f, 0.3f, 0.4f));
        m.drawings.add(drawing(2, 2, 0.5f, 0.5f, 0.6f, 0.5f, 0.55f, 0.7f));
        return m;
    }

    static Objective obj(String id, int team, int type) {
        Objective o = new Objective();
        o.id = id; o.name = "Objetivo " + id; o.team = team; o.type = type;
        return o;
    }

    /**
     * Builds the drawing the way parsed JSON holds it, with every number a Double, and reads it
     * back with Drawing.fromJson. The reader's checks therefore apply, and a rejected drawing
     * comes back as null.
     */
    static Drawing drawing(int type, int team, float... pts) {
        Map<String, Object> j = Json.map();
        j.put("type", (double) type); j.put("team", (double) team);
        Double[] p = new Double[pts.length];
        for (int i = 0; i < pts.length; i++) p[i] = (double) pts[i];
        j.put("pts", Arrays.asList((Object[]) p));
        return Drawing.fromJson(j);
    }

    /**
     * Seeded with 1, so every call gives the same bytes; the first two bytes are then set to the
     * JPEG start marker.
     */
    static byte[] jpeg(int size) {
        byte[] b = new byte[size];
        new java.util.Random(1).nextBytes(b);
        b[0] = (byte) 0xFF; b[1] = (byte) 0xD8;
        return b;
    }

    /** Every public field equal, down through the lists (calibration, objectives, drawings). */
    static void assertSameFields(String path, Object a, Object b) throws IllegalAccessException {
        // Lists compare by size, then item by item. Nulls, strings, numbers, booleans and arrays
        // compare by content through deepEquals. Anything else recurses into its public non-static
        // fields, reading the same Field from b, so b must be of a class that has those fields.
        if (a instanceof List) {
            assertEquals(path, ((List<?>) a).size(), ((List<?>) b).size());
            for (int i = 0; i < ((List<?>) a).size(); i++)
                assertSameFields(path + "[" + i + "]", ((List<?>) a).get(i), ((List<?>) b).get(i));
        } else if (a == null || a instanceof String || a instanceof Number || a instanceof Boolean
                || a.getClass().isArray()) {
            assertTrue(path, Objects.deepEquals(a, b));
        } else {
            for (Field f : a.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers()))
                    assertSameFields(path + "." + f.getName(), f.get(a), f.get(b));
        }
    }

    @Test
    public void copyKeepsEveryFieldObjectivesAndDrawings() throws Exception {
        Mission m = sample();
        Mission c = m.copy();
        assertSameFields("mission", m, c);
        assertTrue(Confirm.check(c.find("o2"), "xy12 zw34"));
        // Drawings the reader cannot trust are dropped: one point, or an unknown team.
        assertNull(drawing(1, 0, 0.5f, 0.5f));
        assertNull(drawing(1, 7, 0.5f, 0.5f, 0.6f, 0.6f));
    }

    @Test
    public void packageWritesAndReadsBackMissionAndMap() throws Exception {
        Mission m = sample();
        byte[] map = jpeg(40_000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MissionPackage.write(m, map, out);
        MissionPackage.Content c = MissionPackage.read(new ByteArrayInputStream(out.toByteArray()));
        assertSameFields("mission", m, c.mission);
        assertArrayEquals(map, c.map);

        // Declared image but no map.jpg: the mission goes on without a map.
        out.reset();
        // Without map bytes the reader drops the declared image and its calibration, whose points
        // hold image positions.
        MissionPackage.write(m, null, out);
        c = MissionPackage.read(new ByteArrayInputStream(out.toByteArray()));
        assertNull(c.map);
        assertFalse(c.mission.hasImage());
        assertTrue(c.mission.calib.isEmpty());
    }

    @Test
    public void fileThatIsNotAMissionIsRefused() throws IOException {
        // Plain text that is not a zip, a zip without mission.json, a mission.json with another
        // format tag and one with cut-off JSON must all be refused.
        byte[][] files = {
            "só texto".getBytes("UTF-8"),
            zip("notes.txt", "{}"),
            zip("mission.json", "{\"format\":\"outro\",\"id\":\"x\"}"),
            zip("mission.json", "{\"format\":\"zalsario-missao\""),
        };
        for (byte[] f : files) {
            try { MissionPackage.read(new ByteArrayInputStream(f)); fail(); } catch (IOException expected) { }
        }
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the end of the zip, so the bytes are taken only after
        // the try block.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    @Test
    public void protectedPackageOpensOnlyWithItsPasswordAndOnlyForItsTeam() throws IOException {
        Mission m = sample();
        byte[] map = jpeg(5_000);
        // The password is sealed with surrounding spaces and opened without them, so the spaces
        // are trimmed. peek reads the team and the name without any password.
        byte[] sealed = ProtectedPackage.seal(m, map, 1, " senha1 ", new SecureRandom());
        assertTrue(ProtectedPackage.isProtected(sealed));
        assertEquals(1, ProtectedPackage.peek(sealed).team);
        assertEquals(m.name, ProtectedPackage.peek(sealed).name);

        MissionPackage.Content c = ProtectedPackage.open(sealed, "senha1");
        Mission got = c.mission;
        assertNotNull(got.find("o1"));
        assertNotNull(got.find("o2"));
        // Opening for team 1 keeps the neutral and blue objectives but drops the yellow one and
        // its drawing. It also strips the codes, empties the yellow briefing and fixes the view to
        // team 1.
        assertNull(got.find("o3"));                          // yellow objective
        assertEquals(1, got.drawings.size());                // yellow area gone
        assertNull(got.find("o2").codeHash);
        assertNull(got.find("o2").checkCode);
        assertEquals("", got.briefYellow);
        assertEquals("azul", got.briefBlue);
        assertEquals(1, got.viewTeam);
        assertTrue(got.calib.isEmpty());
        assertArrayEquals(map, c.map);

        try { ProtectedPackage.open(sealed, "senha2"); fail(); }
        catch (ProtectedPackage.WrongPassword expected) { }
        // A single flipped ciphertext bit fails the same way as a wrong password, so the caller
        // cannot tell the two apart.
        sealed[sealed.length - 40] ^= 1;                     // tampered ciphertext
        try { ProtectedPackage.open(sealed, "senha1"); fail(); }
        catch (ProtectedPackage.WrongPassword expected) { }
        // A password of only three characters after trimming is refused at sealing time.
        try { ProtectedPackage.seal(m, map, 1, " abc ", new SecureRandom()); fail(); }
        catch (IOException expected) { }
    }
}
