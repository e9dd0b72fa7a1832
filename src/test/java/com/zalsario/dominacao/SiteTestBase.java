package com.zalsario.dominacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsario.dominacao.core.mission.Drawing;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.Objective;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import sitestub.SiteStandIn;

/**
 * The site stand-in on 443 for each test, the process singletons made afresh, and the few
 * steps a user takes on the mission list, its dialogs and the sheets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestBase {
    static final String EVENT = "https://evento.example", PANEL = "painel-teste-123", ADMIN = "1234";
    static final String ID = "mnorte23456";

    Application app;
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // App classes keep their statics from test to test under Robolectric.
        for (Class<?> c : new Class<?>[]{LiveGame.class, Alarm.class, Voice.class, MapSounds.class,
                MissionController.class}) {
            set(c, "instance", null);
        }
        set(MapGameService.class, "running", null);
        ((List<?>) get(EmergencyActivity.class, "open")).clear();
        app = RuntimeEnvironment.getApplication();
        new Store(app).setPassword(ADMIN);
        for (int i = 0; ; i++) {
            try {
                SiteStandIn.start(443);
                break;
            } catch (BindException busy) {      // another test run holds 443 for a moment
                if (i > 150) throw busy;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() {
        LiveGame.get(app).stop();
        MissionController.get(app).leave();
        SiteStandIn.stop();
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Blue, yellow and common objectives, and one drawing. */
    static Mission mission() {
        Mission m = new Mission();
        m.id = ID;
        m.name = "Missão Norte";
        String[] names = {"Ponte", "Torre", "Base"};
        for (int i = 0; i < 3; i++) {
            Objective o = new Objective();
            o.id = "o" + (i + 1);
            o.name = names[i];
            o.team = (i + 1) % 3;
            o.lat = -23.5 + i * 0.001;
            o.lon = -46.6;
            m.objectives.add(o);
        }
        Drawing d = new Drawing();
        d.pts = new float[]{0.1f, 0.1f, 0.6f, 0.5f};
        m.drawings.add(d);
        return m;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    ActivityController<?> controller(Activity a) {
        for (ActivityController<?> c : screens) if (c.get() == a) return c;
        throw new AssertionError(a);
    }

    MissionListActivity listWith(Mission m) throws Exception {
        new MissionStore(app).save(m);
        return start(MissionListActivity.class, null);
    }

    /** The next screen that a started intent asks for, opened as Android would. */
    <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] it = new Intent[1];
        await("start " + type.getSimpleName(), () -> (it[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(it[0].getComponent().getClassName()));
        return start(type, it[0]);
    }

    /** A mission's option on the list that asks for the admin password. */
    void option(MissionListActivity list, String name, String item) {
        tap(list.getWindow().getDecorView(), name);
        item(item);
        fields().get(0).setText(ADMIN);
        tap("ENTRAR");
    }

    /**
     * Picks a shared file through ABRIR ARQUIVO DE MISSÃO, as its file: closing a provider's
     * stream fails under Robolectric on JDK 17 (java.io is not opened to it).
     */
    void openFile(MissionListActivity list, Uri shared) throws InterruptedException {
        tap(list.getWindow().getDecorView(), "ABRIR ARQUIVO DE MISSÃO (.missao)");
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        File file = new File(new File(app.getCacheDir(), ShareProvider.DIR), shared.getLastPathSegment());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await("file read", () -> !(dialog() instanceof android.app.ProgressDialog));
    }

    /** The file or photo that the share sheet hands to the system chooser. */
    Uri shared(Activity from, String type) throws InterruptedException {
        Intent[] it = new Intent[1];
        await("chooser", () -> (it[0] = shadowOf(from).getNextStartedActivity()) != null
                && it[0].getParcelableExtra(Intent.EXTRA_INTENT) instanceof Intent
                && Intent.ACTION_SEND.equals(((Intent) it[0].getParcelableExtra(Intent.EXTRA_INTENT)).getAction()));
        Intent send = it[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The team's locked file from the share sheet, opened with password as on an operator's phone. */
    void lockedCopy(MissionListActivity list, String pw) throws InterruptedException {
        option(list, "Missão Norte", "Compartilhar");
        tap("Enviar para os operadores");
        fields().get(0).setText(pw);
        tap("GERAR E ENVIAR");
        Uri locked = shared(list, "application/octet-stream");
        new MissionStore(app).delete(ID);                  // an operator's phone holds no full copy
        openFile(list, locked);
        unlock(pw);
    }

    /** Types the password of a locked file and waits while it is opened. */
    static void unlock(String pw) throws InterruptedException {
        fields().get(0).setText(pw);
        tap("ABRIR");
        await("unlocked", () -> !(dialog() instanceof android.app.ProgressDialog && dialog().isShowing()));
    }

    /** Publishes from the share sheet through the event site and its panel password. */
    void publish(MissionListActivity list) throws InterruptedException {
        option(list, "Missão Norte", "Compartilhar");
        tap("Publicar no site do evento");
        tap("Outro site (senha do painel)");
        fields().get(1).setText(PANEL);
        tap("TESTAR E SALVAR");
        await("publish sheet", () -> find(root(), "PUBLICAR") != null);
        fields().get(0).setText("senha-azul");
        fields().get(1).setText("senha-amarela");
        tap("PUBLICAR");
        await("code", () -> find(root(), "COPIAR CÓDIGO") != null);
    }

    /** Plays a mission of the list on this phone alone, as operator Ana. */
    MissionPlayActivity play(MissionListActivity list) throws InterruptedException {
        tap(list.getWindow().getDecorView(), "Missão Norte");
        item("Jogar sem rede");
        fields().get(0).setText("Ana");
        tap("CONTINUAR");
        return next(list, MissionPlayActivity.class);
    }

    /** Voice answers through the device engine (the Android TTS under Robolectric). */
    void deviceVoice() {
        new Store(app).setVoiceEngine(Voice.ENGINE_DEVICE);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        Voice.get(app);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
    }

    List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    // ---- looper, dialogs and views ---------------------------------------------------------

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until ok holds; work on other threads gets up to 20 s. */
    static void await(String what, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static View root() {
        return dialog().getWindow().getDecorView();
    }

    static void tap(String text) {
        tap(root(), text);
    }

    /** Clicks the view that shows text, or the clickable row that holds it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && !(v instanceof EditText) && v.isShown()
                && ((TextView) v).getText().toString().startsWith(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    static List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Picks the item that starts with text in the latest list dialog. */
    static void item(String text) {
        AlertDialog d = (AlertDialog) dialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(text)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no item " + text);
    }
}
