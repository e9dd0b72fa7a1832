package com.zalsario.dominacao;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the screen tests share: a fresh process, the clock, and reading and pressing views. */
final class Screens {

    private Screens() { }

    /** The singletons live as long as the process; each test starts as a new one. */
    static void newProcess() throws Exception {
        // Frames and animations take no time, so only idle(ms) moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        ValueAnimator.setDurationScale(0f);
        for (Class<?> c : new Class<?>[]{MatchController.class, BombController.class,
                MissionController.class, Feedback.class, Voice.class}) {
            clear(c, "instance");
        }
        clear(MatchService.class, "running");
        clear(MatchService.class, "pendingFinished");
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Store store() {
        return new Store(app());
    }

    /** Lets the main clock (SystemClock.elapsedRealtime) and its handlers run for {@code ms}. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles up to {@code t0 + ms}, so timed steps sit on a fixed timeline from {@code t0}. */
    static void at(long t0, long ms) {
        idle(t0 + ms - SystemClock.elapsedRealtime());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under {@code root} whose text is {@code label}. */
    static View byText(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = byText(((ViewGroup) root).getChildAt(i), label);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** From now on, the names of the clips that MediaPlayer is asked to play, in order. */
    static List<String> clipsPlayed() throws Exception {
        Map<DataSource, String> names = new HashMap<>();
        for (Field f : R.raw.class.getFields()) {
            names.put(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/"
                    + f.getInt(null)), f.getName());
        }
        List<String> out = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            out.add(names.get(ds));
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        return out;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<EditText> fields(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Types {@code values} in the fields of the latest dialog and presses its positive button. */
    static AlertDialog fill(String... values) {
        shadowOf(Looper.getMainLooper()).idle();         // lets the dialog run its onShow
        AlertDialog d = dialog();
        List<EditText> f = fields(d);
        for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }
}
