/*
 * Tests the mission editor on a mission stored as nova1 in setUp. It names the mission, adds
 * objectives by typed coordinates or at the current GPS fix, saves, discards on back, and checks
 * the list card that reflects the saved data. A third test feeds touch events to the map view,
 * telling a lone tap from a double tap and checking that a drawn stroke comes back in world
 * coordinates. Singletons are cleared before and after each test, so a mission left running cannot
 * reach the next one.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.MissionKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 11: the editor, from a mission the list just created to the card that shows it saved. */
@RunWith(RobolectricTestRunner.class)
public class MissionEditTest {

    /**
     * Read again after each save to check what reached storage, not only what the screen shows.
     */
    private MissionStore store;

    /**
     * The editor opens a mission by id, so nova1 must be stored before any test builds the screen.
     */
    @Before public void setUp() throws Exception {
        reset();
        store = new MissionStore(app());
        Mission m = new Mission();
        m.id = "nova1"; m.name = "Nova missão";
        store.save(m);
    }

    @After public void tearDown() throws Exception { reset(); }

    private Activity editor() {
        Intent it = new Intent(app(), MissionEditActivity.class).putExtra("id", "nova1");
        return Robolectric.buildActivity(MissionEditActivity.class, it).setup().get();
    }

    private static View root(Activity a) { return a.findViewById(android.R.id.content); }

    @Test public void job11_typedObjectiveAndDataAreSavedAndListed() throws Exception {
        Activity ed = editor();
        View r = root(ed);
        // DADOS opens a dialog whose first field fill sets as the mission name.
        click(r, "DADOS");
        fill("Operação Noturna");
        click(r, "+ POR COORDENADA");
        // Text that is not a coordinate keeps the dialog open with an error; the valid pair then
        // leads to the objective dialog.
        AlertDialog coord = fill("abc");
        assertNotNull(fields(coord).get(0).getError());          // stays open, says the format
        fill("-20.315512, -40.312834");
        assertEquals("Novo objetivo", title(dialog()));
        AlertDialog obj = dialog();
        fields(obj).get(0).setText("Ponte");
        button(obj, AlertDialog.BUTTON_POSITIVE);
        assertFalse(obj.isShowing());
        // The title with " *" marks edits not yet saved.
        assertNotNull(text(r, "Operação Noturna *"));           // unsaved changes

        click(r, "SALVAR");
        assertEquals("Missão salva.", ShadowToast.getTextOfLatestToast());
        Mission saved = store.load("nova1");
        assertEquals("Operação Noturna", saved.name);
        Objective o = saved.objectives.get(0);
        assertEquals("Ponte", o.name);
        assertEquals(-20.315512, o.lat, 1e-9);
        assertEquals(-40.312834, o.lon, 1e-9);

        // A name is typed but not saved, then back is pressed; the discard answer must leave the
        // stored name unchanged.
        click(r, "DADOS");
        fill("Rascunho");
        ed.onBackPressed();
        assertEquals("Salvar alterações?", title(dialog()));
        button(dialog(), AlertDialog.BUTTON_NEGATIVE);          // DESCARTAR
        assertTrue(ed.isFinishing());
        assertEquals("Operação Noturna", store.load("nova1").name);

        Activity list = Robolectric.buildActivity(MissionListActivity.class).setup().get();
        assertNotNull(text(root(list), "Operação Noturna"));
        assertNotNull(text(root(list), "1 objetivo(s), 1 a cumprir · mapa GPS"));
    }

    @Test public void job11_objectiveAtMyGpsPosition() throws Exception {
        ShadowLocationManager lm = gpsOn();
        Activity ed = editor();
        // The fix arrives after the editor is built. The screen shows its accuracy as ±4 m, and
        // the objective dialog carries the fix's coordinates to six decimals.
        fix(lm, -20.3001, -40.3002, 4f);
        View r = root(ed);
        assertNotNull(text(r, "GPS ±4 m"));
        click(r, "+ OBJETIVO AQUI (GPS)");
        AlertDialog obj = dialog();
        assertEquals("Novo objetivo", title(obj));
        assertTrue(text(obj.getWindow().getDecorView(), "LOCALIZAÇÃO").getText().toString()
                .contains("GPS: -20.300100, -40.300200"));
        // The radius is the last field of the objective dialog.
        EditText radius = fields(obj).get(fields(obj).size() - 1);
        radius.setText("2");
        button(obj, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(radius.getError());                        // 3 to 500 m
        radius.setText("15");
        button(obj, AlertDialog.BUTTON_POSITIVE);
        click(r, "SALVAR");
        Objective o = store.load("nova1").objectives.get(0);
        assertEquals(-20.3001, o.lat, 1e-9);
        assertEquals(-40.3002, o.lon, 1e-9);
        assertEquals(15, o.radius);
    }

    /** A finger on the map: down, the moves, up, each event 50 ms after the one before. */
    private static void finger(View map, float y, float... xs) {
        // All events share the down time t and are stamped 50 ms apart, but the clock itself moves
        // only with the 100 ms idle at the end. With two x values the gesture is just a down and
        // an up, which is a tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first event is a down, the last an up, and any between are moves; a single x
            // value gives only a down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 50L * i, action, xs[i], y, 0);
            map.dispatchTouchEvent(e);
            // Recycling returns the event to the pool once it has been dispatched.
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * x and y are the view's centre. Each finger call starts from the clock the previous one left
     * 100 ms on, so the second tap follows the first closely enough to count as a double tap. No
     * toast shows after 500 ms, while a third lone tap, after the pause, gives the hint to
     * register an objective first.
     */
    @Test public void job11_aDoubleTapIsNoTapAndAStrokeKeepsTheGeoAreasCoordinates() {
        MissionMapView map = editor().findViewById(R.id.map);
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        finger(map, y, x, x);
        finger(map, y, x, x);                                    // the second tap of a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ShadowToast.getTextOfLatestToast());
        finger(map, y, x, x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registre o primeiro objetivo"));

        float[][] stroke = new float[1][];
        map.setDrawListener(new MissionMapView.DrawListener() {
            @Override public void onStroke(float[] pointsWorld) { stroke[0] = pointsWorld; }
            @Override public void onDrawingTap(int index) { }
        });
        map.setDrawMode(true, 0, 0xFFFF0000);
        // Three x values give a down, a move and an up at 20%, 50% and 80% of half the width, all
        // left of the centre. The check reads the first value and the one at length minus 2 as the
        // first and last x, and both must be negative.
        finger(map, y, x * 0.2f, x * 0.5f, x * 0.8f);            // west of the area's centre
        assertTrue(stroke[0][0] < -10 && stroke[0][stroke[0].length - 2] < 0);
    }
}
