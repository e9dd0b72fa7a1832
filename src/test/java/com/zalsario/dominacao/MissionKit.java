package com.zalsario.dominacao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsario.dominacao.core.PasswordHasher;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** What the mission screen tests share: fresh singletons, the dialogs a user answers, GPS fixes. */
final class MissionKit {
    static final String PWD = "1234";

    private MissionKit() { }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The singletons outlive a test in Robolectric's sandbox: end the mission and drop them. */
    static void reset() throws Exception {
        Field f = MissionController.class.getDeclaredField("instance");
        f.setAccessible(true);
        MissionController c = (MissionController) f.get(null);
        if (c != null) c.leave();
        for (Class<?> k : new Class<?>[]{MissionController.class, MatchController.class,
                BombController.class, Feedback.class}) {
            Field i = k.getDeclaredField("instance");
            i.setAccessible(true);
            i.set(null, null);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds: 15 s at
     * most while background threads work.
     */
    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
            if (ok.getAsBoolean()) return;
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("timed out: " + what + (d == null ? "" : " / " + title(d) + ": " + message(d)),
                    System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    static AlertDialog dialog() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return d;
    }

    static String title(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    /** Taps the item of the latest list dialog whose label starts with {@code label}. */
    static void item(String label) {
        AlertDialog d = dialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(label)) { shadowOf(d).clickOnItem(i); idle(); return; }
        }
        fail("no item " + label + " in " + title(d));
    }

    static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static List<EditText> fields(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), EditText.class, out);
        return out;
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    static AlertDialog fill(String... values) {
        AlertDialog d = dialog();
        List<EditText> f = fields(d);
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
        button(d, AlertDialog.BUTTON_POSITIVE);
        return d;
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    /** The text view showing exactly {@code part}, else the first that contains it, or null. */
    static TextView text(View root, String part) {
        List<TextView> all = new ArrayList<>();
        collect(root, TextView.class, all);
        for (TextView t : all) if (t.getText().toString().equals(part)) return t;
        for (TextView t : all) if (t.getText().toString().contains(part)) return t;
        return null;
    }

    /** Clicks the text (or the card holding it), as a finger on it would. */
    static void click(View root, String part) {
        View v = text(root, part);
        assertNotNull("no view with " + part, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void adminPassword() { new Store(app()).setPassword(PWD); }

    /** Answers the admin password dialog. */
    static void typePassword() {
        AlertDialog d = dialog();
        assertEquals(1, fields(d).size());
        fill(PWD);
    }

    static Objective objective(String id, String name, int type, double lat, double lon) {
        Objective o = new Objective();
        o.id = id; o.name = name; o.type = type; o.lat = lat; o.lon = lon;
        return o;
    }

    /** Two captures: o1 by the code ABC123, o2 by the organizer's approval. */
    static Mission captures(String id, String name) {
        Mission m = new Mission();
        m.id = id; m.name = name;
        Objective code = objective("o1", "Caixa", Objective.TYPE_CAPTURE, -20.3150, -40.3120);
        code.codeHash = PasswordHasher.hash("ABC123", 1500);
        Objective ask = objective("o2", "Rádio", Objective.TYPE_CAPTURE, -20.3160, -40.3130);
        ask.confirm = Objective.CONFIRM_ORGANIZER;
        m.objectives.add(code);
        m.objectives.add(ask);
        return m;
    }

    /** Location service on, fine permission granted. */
    static ShadowLocationManager gpsOn() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** A GPS fix one second after the last (updates are asked for once a second). */
    static void fix(ShadowLocationManager lm, double lat, double lon, float acc) {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        lm.simulateLocation(l);
        idle();
    }
}
