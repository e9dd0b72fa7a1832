package com.zalsario.dominacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.zalsario.dominacao.core.mission.Json;
import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.SiteClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import sitestub.SiteStandIn;

/** Jobs 21 and 22: the live game of a published mission on the play screen, and the SOS. */
public class LiveGameTest extends SiteTestBase {

    /**
     * The published mission carries one drawing, read from the map view's private field by
     * reflection. Robolectric only records started services, so the loop skips queued start
     * intents until it finds MapGameService's, and the test then builds that service itself so its
     * ticks run.
     */
    @Test
    public void thePlayScreenFollowsTheSiteGameAlsoWithTheScreenOff() throws Exception {
        deviceVoice();
        MissionListActivity list = listWith(mission());
        publish(list);
        Mission m = new MissionStore(app).load(ID);
        MissionPlayActivity screen = play(list);
        Field drawings = MissionMapView.class.getDeclaredField("drawings");
        drawings.setAccessible(true);
        assertEquals(1, ((List<?>) drawings.get(screen.findViewById(R.id.map))).size());
        LiveGame live = LiveGame.get(app);
        await("first state", () -> live.game() != null);
        assertEquals("Partida não iniciada", LiveGame.status(live.game()));
        Intent started;                                              // the service of the live game
        do started = shadowOf(app).getNextStartedService();
        while (!MapGameService.class.getName().equals(started.getComponent().getClassName()));
        MapGameService service = Robolectric.setupService(MapGameService.class);

        // Pausing and stopping the activity stands in for the screen going off; the game must
        // still be followed after this.
        controller(screen).pause().stop();                           // screen off
        SiteClient org = new SiteClient(EVENT, PANEL);               // the organizer, on the site
        Map<String, Object> start = Json.map();
        // 610000 ms is 10 min 10 s, so the ten-minute warning comes about 10 s after the start,
        // within the 15 s idled below.
        start.put("durationMs", 610000.0);
        org.game(m.syncChannel, "start", start, 0);
        later(61);                                                   // the idle game's round
        await("start", () -> live.game().running());
        later(2);
        assertTrue(spoken().contains("Partida iniciada. Boa sorte, operadores."));
        // While the game runs, the notification text ends with the time left; once paused, it
        // starts with PAUSADO.
        assertTrue(notice().endsWith(" restantes"));
        later(15);                                                   // the service's ticks
        assertEquals("Atenção. Dez minutos restantes.", last(spoken()));

        org.game(m.syncChannel, "pause", null, 0);
        later(21);
        await("pause", () -> live.game().paused());
        later(1);
        assertEquals("Atenção. Partida pausada.", last(spoken()));
        assertTrue(notice().startsWith("PAUSADO · "));

        menu(screen, "Sair da missão");                             // off the map screen for good
        tap("SAIR");
        controller(screen).destroy();
        // The paused game is still watched after SAIR destroys the screen. Only the end command
        // turns watching off, after which the test tears the service down by hand.
        assertTrue(live.watching());                                // the paused game is still followed
        org.game(m.syncChannel, "end", null, 0);
        later(21);
        await("end", () -> !live.watching());
        service.onDestroy();
    }

    /**
     * The sending phone marks the emergency on the site with its team, 1 for this blue copy, and
     * does not ring itself. The organizer's clear is seen only at the next polling round, hence
     * the 61 s.
     */
    @Test
    public void anOperatorsSosReachesTheSiteRingsAtTheOrganizerAndItsEndIsShown() throws Exception {
        deviceVoice();
        MissionListActivity list = listWith(mission());
        publish(list);
        Mission full = new MissionStore(app).load(ID);
        lockedCopy(list, "senha-azul");                             // this phone: a blue operator
        MissionPlayActivity screen = play(list);
        LiveGame live = LiveGame.get(app);
        await("first state", () -> live.game() != null);
        menu(screen, "EMERGÊNCIA (SOS)");
        await("sos", () -> live.game().emergency);
        SiteClient site = new SiteClient(EVENT, null);
        SiteClient.Game g = site.live(full.syncChannel, 0).game;
        assertTrue(g.emergency);
        assertEquals(1, g.emergencyTeam);
        assertFalse(Alarm.get(app).ringing());                      // the sender's phone does not ring
        later(1);
        assertTrue(spoken().contains("Emergência enviada. O jogo foi pausado."));
        shadowOf(app).clearNextStartedActivities();
        menu(screen, "Tela de emergência");
        EmergencyActivity sender = next(list, EmergencyActivity.class);
        assertEquals("EMERGÊNCIA", text(sender, "EMERG"));

        new SiteClient(EVENT, PANEL).game(full.syncChannel, "clear", null, 0);   // the organizer
        later(61);                                                  // the round set before the SOS
        await("end", () -> !live.game().emergency);
        assertEquals("EMERGÊNCIA ENCERRADA", text(sender, "EMERG"));
        later(1);
        assertEquals("Emergência encerrada. Aguardem o reinício da partida.", last(spoken()));
        tap(sender.getWindow().getDecorView(), "FECHAR");
        gone(sender);
        menu(screen, "Sair da missão");                             // leaving for good ends the watch
        tap("SAIR");
        gone(screen);
        assertFalse(live.watching());

        // After this phone left, an SOS from team 2 is posted straight to the site and this phone
        // becomes the host. Its alarm then rings, vibrates and names the yellow team and the
        // sender.
        site.sos(full.syncChannel, full.sosKey, 2, "Moto", 0);      // a yellow operator's phone
        MissionController.get(app).startHosting(full, null);        // this phone: the organizer
        MissionPlayActivity host = start(MissionPlayActivity.class, null);
        await("alarm", () -> Alarm.get(app).ringing());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        EmergencyActivity alarm = next(list, EmergencyActivity.class);
        assertTrue(text(alarm, "Acionada").startsWith("Acionada por: Equipe amarela · Moto"));
        later(2);
        assertEquals("Emergência! Cessar fogo. Jogo pausado.", last(spoken()));
        tap(alarm.getWindow().getDecorView(), "ENCERRAR EMERGÊNCIA");
        synchronized (SiteStandIn.class) {                          // the site busy with a round
            controller(host).pause().resume();
            tap("ENCERRAR");                                        // the command waits behind it
            controller(host).pause().resume();                      // and the screen comes back
        }
        await("cleared", () -> !live.game().emergency);
        assertFalse(site.live(full.syncChannel, 0).game.emergency);
        assertFalse(Alarm.get(app).ringing());
        assertEquals("EMERGÊNCIA ENCERRADA", text(alarm, "EMERG"));
    }

    /**
     * Advances the main looper's clock by whole seconds, running whatever falls due in that span.
     */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * An empty list makes get(-1) throw.
     */
    static String last(List<String> said) {
        return said.get(said.size() - 1);
    }

    /**
     * Taps the screen's MENU, then the list item whose label starts with item.
     */
    static void menu(Activity screen, String item) {
        tap(screen.getWindow().getDecorView(), "MENU");
        item(item);
    }

    /**
     * The text of the view that find locates by its leading text in the activity's window.
     */
    static String text(Activity a, String start) {
        return ((TextView) find(a.getWindow().getDecorView(), start)).getText().toString();
    }

    /** The screen finished: the lifecycle that Android runs after finish(). */
    void gone(Activity a) {
        assertTrue(a.isFinishing());
        controller(a).pause().stop().destroy();
    }

    /**
     * Reads the text of the notification posted with id 20, through the shadow of
     * NotificationManager.
     */
    String notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(20).extras.getString(Notification.EXTRA_TEXT);
    }
}
