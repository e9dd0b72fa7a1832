/*
 * Robolectric tests that drive MatchController and BombController and then check what MatchService
 * and the alarm do in the background. That covers the ongoing notification with id 10, the
 * end-of-game notice with id 11, and the ELAPSED_REALTIME_WAKEUP alarm handled by
 * EndAlarmReceiver. Each test starts a match and takes the service intent the controller queued to
 * create the service. It then moves the shadow clock forward. Two tests call newProcess before
 * firing the receiver by hand, so the match or bomb must reach its end through the receiver alone,
 * with no handler of the old process running.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalsario.dominacao.core.BombEngine;
import com.zalsario.dominacao.core.MatchEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Job 9: MatchService's notifications and the end alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private MatchController ctl;
    private ShadowNotificationManager nm;

    /**
     * The 60 000 ms duration is stored before the controller is fetched; the countdown, the 01:00
     * score and the alarm time asserted below all follow from it.
     */
    @Before public void setUp() throws Exception {
        newProcess();
        store().setDuration(60_000);
        ctl = MatchController.get(app());
        nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Runs the MatchService that the controller asked to start. */
    private static MatchService startedService() {
        // getNextStartedService takes the intent off the shadow's queue, so each call needs a
        // fresh start from the controller or the receiver; startCommand makes the service post its
        // notification.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(MatchService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MatchService.class, started).create().startCommand(0, 1).get();
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String opens(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }

    @Test public void activeMatchHasAForegroundNotificationWithCountdown_andItsEndANotice() {
        ctl.start();
        MatchService svc = startedService();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(10, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("Campo neutro — partida em andamento", title(n));
        assertEquals("Azul 00:00  ·  Amarelo 00:00", text(n));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // The 5 000 ms tolerance absorbs the wall-clock time that passes between start() and this
        // check.
        assertEquals(System.currentTimeMillis() + 60_000, n.when, 5_000);   // wall clock: when it ends
        assertEquals(MainActivity.class.getName(), opens(n.contentIntent));

        // After the capture, the same notification id 10 is reposted, so the title follows the
        // dominating team.
        ctl.capture(1);
        assertEquals("Domínio AZUL — partida em andamento", title(nm.getNotification(10)));
        // Blue holds the point for the whole 60 000 ms, which gives 01:00 and 100,0% against 0,0%.
        // Once the match ends, notice 11 stays and the ongoing notification 10 is removed.
        idle(60_000);
        Notification end = nm.getNotification(11);
        assertEquals("Fim de jogo: EQUIPE AZUL VENCEU", title(end));
        assertEquals("Azul 01:00 (100,0%)  ·  Amarelo 00:00 (0,0%)", text(end));
        assertEquals(MainActivity.class.getName(), opens(end.contentIntent));
        assertNull(nm.getNotification(10));
    }

    @Test public void endAlarmEndsTheMatchOnTimeWithTheAppGoneInTheBackground() throws Exception {
        long t0 = SystemClock.elapsedRealtime();
        ctl.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The trigger is counted on elapsedRealtime from the start, t0 + 60 000, so a wall-clock
        // change does not move it.
        assertEquals(t0 + 60_000, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(EndAlarmReceiver.class.getName(),
                app().getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name);

        ShadowSystemClock.advanceBy(Duration.ofMillis(10_000));   // asleep: no handler runs
        ctl.capture(1);
        newProcess();                                             // and the process is gone
        ShadowSystemClock.advanceBy(Duration.ofMillis(50_000));
        // The receiver is called directly with the saved intent, as the alarm would deliver it.
        new EndAlarmReceiver().onReceive(app(), fired);
        MatchEngine e = MatchController.get(app()).engine();
        assertEquals(3, e.getState());
        // Blue captured at 10 000 ms and the match ended at 60 000 ms, so blue holds 50 000 ms
        // even though the process was replaced in between.
        assertEquals(50_000, e.getBlue(SystemClock.elapsedRealtime()));

        // The receiver must have started the service again for this to find a queued intent.
        startedService();                                         // it shows the pending end
        assertEquals("Fim de jogo: EQUIPE AZUL VENCEU", title(nm.getNotification(11)));
    }

    @Test public void bombAlarmDetonatesTheArmedBombWithTheAppGone() throws Exception {
        store().setBombPin(Store.PIN_SHARED, "1234");
        BombController b = BombController.get(app());
        b.start();
        b.beginArm();
        // The 8 000 ms wait covers the arming action before the PIN is accepted. The alarm is then
        // set 45 000 ms after submitPin.
        ShadowSystemClock.advanceBy(Duration.ofMillis(8_000));
        b.submitPin("1234");
        long armed = SystemClock.elapsedRealtime();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(armed + 45_000, alarm.triggerAtTime);

        newProcess();
        ShadowSystemClock.advanceBy(Duration.ofMillis(45_000));
        new EndAlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        assertEquals(BombEngine.BOMB_EXPLODED, BombController.get(app()).engine().getPhase());
        startedService();
        assertEquals("Fim de jogo: VITÓRIA DA EQUIPE AZUL (ataque)", title(nm.getNotification(11)));
    }
}
