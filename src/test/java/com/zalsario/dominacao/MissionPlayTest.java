/*
 * Drives the mission play screen with Robolectric's simulated location manager. Each test starts a
 * one-objective solo mission through the shared MissionController, opens MissionPlayActivity and
 * feeds it GPS fixes. One test walks a fix from 100 m away onto the objective until the objective
 * completes by itself, then starts MatchService by hand to read its notification. The other
 * follows the permission ask and grant until GPS runs.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.MissionKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionState;
import com.zalsario.dominacao.core.mission.Objective;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 and 17: the play screen fed by the location service. */
@RunWith(RobolectricTestRunner.class)
public class MissionPlayTest {

    private static final double LAT = -20.3000, LON = -40.3000;
    private MissionController ctl;

    @Before public void setUp() throws Exception {
        reset();
        ctl = MissionController.get(app());
    }

    @After public void tearDown() throws Exception { reset(); }

    /**
     * Starts a solo mission with one visit objective at LAT, LON, on team 1; the objective is
     * allowed to complete without a tap.
     */
    private void solo() {
        Mission m = new Mission();
        m.id = "trilha"; m.name = "Trilha";
        Objective v = objective("v1", "Torre", Objective.TYPE_VISIT, LAT, LON);
        v.autoComplete = true;
        m.objectives.add(v);
        ctl.startSolo(m, null, "Eva", 1);
    }

    private static View root(Activity a) { return a.findViewById(android.R.id.content); }

    @Test public void job16_17_fixesGiveDistanceDirectionAndAutoCompleteInTheBackground() throws Exception {
        ShadowLocationManager lm = gpsOn();
        solo();
        View r = root(Robolectric.buildActivity(MissionPlayActivity.class).setup().get());
        assertTrue(ctl.gps().isRunning());
        // One degree of latitude is about 111,195 m, so subtracting 100 / 111,195 degrees puts the
        // fix 100 m due south, which is why the screen reads N 0°.
        fix(lm, LAT - 100 / 111_195.0, LON, 5f);                // 100 m south of the tower
        click(r, "OBJETIVOS");
        assertTrue(shadowOf(dialog()).getItems()[0].toString().contains("Torre · ~100 m"));
        item("1. [");
        assertEquals("~100 m · N 0° · DISTANTE · GPS ±5 m", text(r, "~100 m").getText().toString());

        fix(lm, LAT, LON, 4f);
        assertEquals("Próximo de: Torre", ShadowToast.getTextOfLatestToast());
        // The first fix at the tower only gives the nearness toast; completion comes from a fix
        // taken after the main clock has moved on 3.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(3500, TimeUnit.MILLISECONDS);
        fix(lm, LAT, LON, 4f);
        assertEquals("Objetivo alcançado e concluído automaticamente: Torre",
                ShadowToast.getTextOfLatestToast());
        MissionState.Status s = ctl.state().status("v1");
        assertEquals(MissionState.COMPLETED, s.s);
        assertEquals(2, s.method);

        // In the background: the mission's notification, with the location type while GPS runs.
        Intent svc = shadowOf(app()).getNextStartedService();
        assertEquals(MatchService.class.getName(), svc.getComponent().getClassName());
        // The service is built and started by hand from the intent the controller queued, with
        // flags 0 and start id 1, so its foreground notification can be read.
        MatchService service = Robolectric.buildService(MatchService.class, svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Missão: Trilha", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("1/1 objetivos"));
        // needsLocationService follows the GPS wish: it is true while GPS is wanted and false
        // right after setGpsWanted(false).
        assertTrue(ctl.needsLocationService());
        ctl.setGpsWanted(false);
        assertFalse(ctl.needsLocationService());
        service.onDestroy();
    }

    @Test public void job16_withoutPermissionTheScreenAsksThenStartsGps() throws Exception {
        ShadowLocationManager lm = gpsOn();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        solo();
        Activity play = Robolectric.buildActivity(MissionPlayActivity.class).setup().get();
        // With both location permissions denied, the screen does not start GPS; it shows a banner
        // and a dialog asking for the permission.
        assertFalse(ctl.gps().isRunning());
        assertNotNull(text(root(play), "Sem permissão de localização"));
        AlertDialog ask = dialog();
        assertEquals("Localização (GPS)", title(ask));
        button(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(play).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant result is delivered by hand with 0, PackageManager.PERMISSION_GRANTED, for the
        // request code the activity used, and this is what makes it start GPS.
        play.onRequestPermissionsResult(shadowOf(play).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(ctl.gps().isRunning());
        // The first fix replaces the banner with the accuracy line, and the fix's accuracy of 3
        // gives ±3 m.
        fix(lm, LAT, LON, 3f);
        assertNull(text(root(play), "Sem permissão"));
        assertNotNull(text(root(play), "GPS ±3 m"));
    }
}
