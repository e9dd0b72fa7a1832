/*
 * Exercises the failure paths of MissionStore, ShareProvider, GpsTracker and the saved mission
 * session under Robolectric. Each test starts from reset and a new store. The checks read the
 * message, or the null or empty result, that each bad input must give. The last test rebuilds the
 * controller by clearing its static instance, so the session is loaded back from disk.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.MissionKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;

import com.zalsario.dominacao.core.mission.Mission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/** The error paths jobs 11 to 17 rest on: bad files, a locked file, GPS that cannot run. */
@RunWith(RobolectricTestRunner.class)
public class MissionStoreTest {

    private MissionStore store;

    @Before public void setUp() throws Exception {
        reset();
        store = new MissionStore(app());
    }

    @After public void tearDown() throws Exception { reset(); }

    /**
     * Writes data to a named file in the cache folder, replacing any earlier one, and returns the
     * file.
     */
    private static File file(String name, byte[] data) throws IOException {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return f;
    }

    /**
     * Returns the IOException message from an import. fail throws an AssertionError, which this
     * catch does not take, so an import that succeeds fails the test.
     */
    private String importError(Uri uri) {
        try {
            store.importFile(uri);
            fail("imported " + uri);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test public void importRefusesCorruptAndMissingFiles() throws Exception {
        Mission m = captures("lock1", "Fechada");
        byte[] whole = java.nio.file.Files.readAllBytes(store.export(m).toPath());
        // Keeps the first half of a real export, for example 500 of 1000 bytes, so the file starts
        // valid but ends early.
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length / 2);
        assertEquals("Arquivo corrompido.", importError(Uri.fromFile(file("ruim.missao", cut))));
        assertEquals("Não foi possível abrir o arquivo.",
                importError(Uri.fromFile(new File(app().getCacheDir(), "sumiu.missao"))));
        assertTrue(store.list().isEmpty());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void badOrForeignFilesLoadAsNothing() throws Exception {
        store.save(captures("boa", "Boa"));
        File dir = new File(app().getFilesDir(), "missoes");
        // A cut-off JSON file next to a good one loads as null and is left out of list, which
        // counts only the saved mission.
        try (FileOutputStream o = new FileOutputStream(new File(dir, "torta.json"))) { o.write("{\"id\":".getBytes()); }
        assertNull(store.load("torta"));
        // An id with a parent-folder step is refused even though it leads to the saved file.
        assertNull(store.load("../missoes/boa"));
        assertEquals(1, store.list().size());
        Mission noId = new Mission();
        try { store.save(noId); fail(); } catch (IOException expected) { }
        try {
            // The check goes by content: text bytes in a file named .jpg are still refused.
            store.prepareMapImage(Uri.fromFile(file("mapa.jpg", "texto".getBytes())));
            fail();
        } catch (IOException e) {
            assertEquals("O arquivo escolhido não é uma imagem.", e.getMessage());
        }
    }

    @Test public void shareProviderServesOnlyItsFolderForReading() throws Exception {
        File out = store.export(captures("s1", "Envio: 1/2"));
        // The export name is taken from the mission name with ':' and '/' turned into '_' and the
        // space kept, as in Envio: 1/2 → Envio_ 1_2.missao.
        assertEquals("Envio_ 1_2.missao", out.getName());
        Uri uri = ShareProvider.uriFor(out);
        assertEquals("application/octet-stream", app().getContentResolver().getType(uri));
        // Column 0 is the display name and column 1 is the size in bytes.
        try (android.database.Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Envio_ 1_2.missao", c.getString(0));
            assertEquals(out.length(), c.getLong(1));
        }
        try { app().getContentResolver().openFileDescriptor(uri, "w"); fail(); }
        catch (SecurityException expected) { }
        // An encoded ../ that would climb into the missions folder gives FileNotFoundException
        // instead of that file.
        Uri up = Uri.parse("content://" + Edition.SHARE_AUTHORITY + "/..%2Fmissoes%2Fs1.json");
        try { app().getContentResolver().openFileDescriptor(up, "r"); fail(); }
        catch (FileNotFoundException expected) { }
    }

    @Test public void gpsAvailabilityWithoutPermissionWithLocationOffAndCoarseOnly() throws Exception {
        GpsTracker g = new GpsTracker(app());
        assertEquals(1, g.start());
        assertFalse(g.isRunning());
        assertEquals("GPS sem permissão", g.statusText());

        ShadowLocationManager lm = gpsOn();
        lm.setLocationEnabled(false);
        assertEquals(2, g.start());
        assertTrue(g.isRunning());                  // waits for the location to come back
        assertEquals("Localização desligada", g.statusText());

        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix(lm, -20.1, -40.1, 5f);
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setLatitude(-20.2); net.setLongitude(-40.2); net.setAccuracy(30);
        net.setTime(System.currentTimeMillis());
        // Both clock fields are set to now, so the network fix is as fresh as the GPS one and only
        // its 30 m accuracy, against 5 m, sets it apart.
        net.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        lm.simulateLocation(net);
        idle();
        assertEquals(-20.1, g.lat(), 1e-9);         // a worse network fix does not replace GPS
        g.stop();

        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(4, g.availability());
        assertEquals("GPS desligado", g.statusText());
    }

    @Test public void aSessionComesBackAfterARestartADamagedOneIsDropped() throws Exception {
        Mission m = captures("s2", "Retomada");
        // A visit objective without the GPS requirement lets complete succeed, returning 0, with
        // no fix given.
        m.objectives.get(0).type = com.zalsario.dominacao.core.mission.Objective.TYPE_VISIT;
        m.objectives.get(0).requireGps = false;
        MissionController.get(app()).startSolo(m, null, "Gil", 2);
        assertEquals(0, MissionController.get(app()).complete("o1", 0, null, 2));
        // Clearing the static instance by reflection makes the next get build a new controller
        // from what was saved on disk.
        java.lang.reflect.Field f = MissionController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);                                   // the process is killed

        MissionController c = MissionController.get(app());
        assertEquals(MissionController.ROLE_OPERATOR, c.role());
        assertEquals("Retomada", c.mission().name);
        assertEquals("Gil", c.state().status("o1").by);
        assertEquals(2, c.myTeam());

        c.leave();
        f.set(null, null);
        File session = new File(app().getFilesDir(), "missao_sessao.json");
        // A truncated session file makes the controller start with no role and delete the file.
        MissionStore.writeAtomic(session, "{\"role\":1,\"mission\":".getBytes("UTF-8"));
        assertEquals(MissionController.ROLE_NONE, MissionController.get(app()).role());
        assertFalse(session.exists());
    }
}
