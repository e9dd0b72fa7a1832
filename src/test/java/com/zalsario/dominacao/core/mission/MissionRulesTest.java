/*
 * Checks the mission rules without any device: MissionState.apply accepting or refusing events by
 * team and role, Score totals, Proximity's reach and leave logic, calibration fitting, GeoMath
 * helpers and drawing geometry. rules() and ev() build the small mission and the events that
 * MissionNetTest also uses.
 */
package com.zalsario.dominacao.core.mission;

import static com.zalsario.dominacao.core.mission.MissionState.*;
import static org.junit.Assert.*;

import com.zalsario.dominacao.core.PasswordHasher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MissionRulesTest {

    /** Unordered: a visit with GPS, a capture by code and a capture by the organizer. */
    static Mission rules() {
        Mission m = new Mission();
        m.id = "m";
        // v and c belong to team 0 and r to team 2; c keeps only a hash of its code.
        Objective v = MissionFilesTest.obj("v", 0, Objective.TYPE_VISIT);
        v.lat = -20.3; v.lon = -40.3;
        Objective c = MissionFilesTest.obj("c", 0, Objective.TYPE_CAPTURE);
        c.codeHash = PasswordHasher.hash("ABC123", 1000);
        c.points = 25;
        Objective r = MissionFilesTest.obj("r", 2, Objective.TYPE_CAPTURE);
        r.confirm = Objective.CONFIRM_ORGANIZER;
        m.objectives.add(v); m.objectives.add(c); m.objectives.add(r);
        return m;
    }

    static MissionEvent ev(String id, String kind, String obj) {
        MissionEvent e = new MissionEvent();
        e.id = id; e.kind = kind; e.obj = obj;
        return e;
    }

    @Test
    public void applyCompletesRequestsApprovesRefusesAndChecksCodes() {
        Mission m = rules();
        MissionState s = new MissionState();
        MissionEvent visit = ev("1", MissionEvent.COMPLETE, "v");
        // A visit needs the reached flag. The refused event is not recorded, so the same id
        // succeeds once reached is set.
        assertEquals(ERR_NEED_GPS, s.apply(m, visit, ROLE_OPERATOR, 1, "Ana"));
        visit.reached = true;
        assertEquals(OK, s.apply(m, visit, ROLE_OPERATOR, 1, "Ana"));
        // Reapplying an applied event id gives OK_DUPLICATE and leaves the version at 1.
        assertEquals(OK_DUPLICATE, s.apply(m, visit, ROLE_OPERATOR, 1, "Ana"));
        assertEquals(1, s.version());
        assertEquals(COMPLETED, s.status("v").s);
        assertEquals("Ana", s.status("v").by);

        // r belongs to team 2, so team 1 may not request it, while the team 0 objectives accept
        // team 1 events.
        assertEquals(ERR_TEAM, s.apply(m, ev("2", MissionEvent.REQUEST, "r"), ROLE_OPERATOR, 1, "Ana"));
        assertEquals(OK, s.apply(m, ev("3", MissionEvent.REQUEST, "r"), ROLE_OPERATOR, 2, "Bia"));
        assertEquals(IN_PROGRESS, s.status("r").s);
        assertEquals(ERR_NOT_ALLOWED, s.apply(m, ev("4", MissionEvent.APPROVE, "r"), ROLE_OPERATOR, 2, "Bia"));
        // Only the organizer role approves or rejects. Rejecting returns r to pending, and
        // approval records the requester and the organizer method.
        assertEquals(OK, s.apply(m, ev("5", MissionEvent.REJECT, "r"), ROLE_ORGANIZER, 0, "Org"));
        assertEquals(PENDING, s.status("r").s);
        assertEquals(OK, s.apply(m, ev("6", MissionEvent.REQUEST, "r"), ROLE_OPERATOR, 2, "Bia"));
        assertEquals(OK, s.apply(m, ev("7", MissionEvent.APPROVE, "r"), ROLE_ORGANIZER, 0, "Org"));
        assertEquals(COMPLETED, s.status("r").s);
        assertEquals("Bia", s.status("r").by);
        assertEquals(MissionEvent.M_ORGANIZER, s.status("r").method);

        MissionEvent wrong = ev("8", MissionEvent.COMPLETE, "c");
        // Codes are compared ignoring case and spaces, so " abc 123" matches ABC123 and "abc 124"
        // does not.
        wrong.method = MissionEvent.M_CODE; wrong.code = "abc 124";
        assertEquals(ERR_CODE, s.apply(m, wrong, ROLE_OPERATOR, 1, "Ana"));
        MissionEvent right = ev("9", MissionEvent.COMPLETE, "c");
        right.method = MissionEvent.M_CODE; right.code = " abc 123";
        assertEquals(OK, s.apply(m, right, ROLE_OPERATOR, 1, "Ana"));
        assertEquals(3, s.completedCount(m));
        // Six events changed the state: the visit, request, reject, request, approve and the right
        // code. Refused and duplicate events leave the version alone.
        assertEquals(6, s.version());
        // The state survives its JSON form.
        assertEquals(COMPLETED, s.copy().status("c").s);
        // The copy keeps the applied event ids, so the same event still counts as a duplicate.
        assertEquals(OK_DUPLICATE, s.copy().apply(m, right, ROLE_OPERATOR, 1, "Ana"));
    }

    @Test
    public void scoreCountsEachObjectiveOnceForTheTeamThatDidIt() {
        Mission m = rules();
        Score sc = new Score();
        // complete is true only for the first completion of an objective, and team 0 cannot take
        // one. v keeps its default of 10 points for team 1, and c gives 25 to team 2.
        assertTrue(sc.complete("v", 1, 100));
        assertFalse(sc.complete("v", 2, 200));
        assertFalse(sc.complete("c", 0, 200));
        assertTrue(sc.complete("c", 2, 50));
        assertEquals(10, sc.points(m, 1));
        assertEquals(25, sc.points(m, 2));
        assertEquals("c", sc.history(m).get(0).objectiveId);
        Score back = Score.fromJsonString(sc.toJsonString());
        assertEquals(25, back.points(m, 2));
        // startedAt holds 100, the time of the first accepted call, not the earlier 50 passed for
        // c.
        assertEquals(100, back.startedAt);
        m.objectives.remove(m.find("c"));
        // Points are summed against the current mission, so removing c also removes its 25 points.
        assertEquals(0, back.points(m, 2));
        assertTrue(Score.fromJsonString("{não").isEmpty());
    }

    @Test
    public void proximityNeedsAccurateStayToReachAndHysteresisToLeave() {
        Proximity p = new Proximity(20);
        assertEquals(Proximity.UNKNOWN, p.state(0));
        // update takes distance and accuracy in meters and a time in ms. Inside the 20 m radius
        // but with 40 m accuracy counts only as near. Accurate readings from 2000 must last until
        // 5000 to reach, and 4000 is too soon.
        assertEquals(Proximity.FAR, p.update(100, 5, 0));
        assertEquals(Proximity.NEAR, p.update(10, 40, 1000));   // inside but not accurate
        assertEquals(Proximity.NEAR, p.update(10, 5, 2000));
        assertEquals(Proximity.NEAR, p.update(10, 5, 4000));
        assertEquals(Proximity.REACHED, p.update(10, 5, 5000));
        // 27 m is past the 5 m margin: the third reading in a row leaves.
        assertEquals(Proximity.REACHED, p.update(27, 5, 6000));
        assertEquals(Proximity.REACHED, p.update(27, 5, 7000));
        // 27 m is beyond 20 + 5, and after three such readings the state is approaching rather
        // than far.
        assertEquals(Proximity.APPROACHING, p.update(27, 5, 8000));
        // After STALE_MS without an update the state is unknown again.
        assertEquals(Proximity.UNKNOWN, p.state(8000 + Proximity.STALE_MS + 1));
    }

    @Test
    public void calibrationFitRecoversScaleRotationAndInvertsExactly() {
        double lat0 = -20.3, lon0 = -40.3, k = 2, ang = Math.toRadians(30);
        double a = k * Math.cos(ang), b = k * Math.sin(ang);
        GeoMath.Local local = new GeoMath.Local(lat0, lon0);
        double[][] en = {{0, 0}, {100, 20}, {-50, 80}, {30, -60}};
        List<Calibration.Point> pts = new ArrayList<>();
        for (double[] p : en) {
            // Image y grows downward, so north is negated. Each point is rotated by 30°, scaled by
            // 2 px per meter and moved to the image centre at (400, 300), then divided by 800 and
            // 600 into image fractions.
            double y = -p[1];
            pts.add(new Calibration.Point((a * p[0] - b * y + 400) / 800, (b * p[0] + a * y + 300) / 600,
                    local.lat(p[1]), local.lon(p[0])));
        }
        Calibration c = Calibration.fit(pts, 800, 600);
        assertEquals(2, c.pixelsPerMeter(), 1e-6);
        assertEquals(30, c.northAngle(), 1e-6);
        assertTrue(c.rmsMeters() < 1e-3);
        Calibration.Point q = pts.get(2);
        assertArrayEquals(new double[]{q.u, q.v}, c.toImage(q.lat, q.lon), 1e-9);
        assertArrayEquals(new double[]{q.lat, q.lon}, c.toGeo(q.u, q.v), 1e-9);

        // Two points fit exactly and leave no error to measure, so rms is NaN. Two identical
        // points give no fit at all.
        assertTrue(Double.isNaN(Calibration.fit(pts.subList(0, 2), 800, 600).rmsMeters()));
        List<Calibration.Point> same = new ArrayList<>(pts.subList(0, 1));
        same.add(pts.get(0));
        assertNull(Calibration.fit(same, 800, 600));
    }

    @Test
    public void geoMathDistanceBearingAndText() {
        // One degree of latitude is about 111195 m, and bearings are degrees clockwise from north.
        assertEquals(111_195, GeoMath.distance(0, 0, 1, 0), 1);
        assertEquals(90, GeoMath.bearing(0, 0, 0, 1), 1e-9);
        assertEquals(270, GeoMath.bearing(0, 0, 0, -1), 1e-9);
        assertEquals("L", GeoMath.cardinal(90));
        assertEquals("SO", GeoMath.cardinal(225));
        assertEquals("N", GeoMath.cardinal(350));
        assertEquals("35 m", GeoMath.formatDistance(35.4));
        // Under a kilometre the distance is given in whole meters; above that it is given in km
        // with one decimal and a decimal comma.
        assertEquals("1,2 km", GeoMath.formatDistance(1234));
        assertEquals("-20.315512, -40.312834", GeoMath.formatCoord(-20.315512, -40.312834));
        assertArrayEquals(new double[]{-20.315512, -40.312834}, GeoMath.parseCoord(" -20.315512,-40.312834 "), 0);
        // Decimal commas are accepted when a semicolon separates the two values. Latitude 95 is
        // out of range.
        assertArrayEquals(new double[]{-20.5, 40.25}, GeoMath.parseCoord("-20,5; 40,25"), 0);
        assertNull(GeoMath.parseCoord("95, 10"));
        assertNull(GeoMath.parseCoord("perto da base"));
        GeoMath.Local l = new GeoMath.Local(-20.3, -40.3);
        // east gives meters east of the origin, and lon turns them back into a longitude.
        assertEquals(-40.2, l.lon(l.east(-40.2)), 1e-12);
        assertEquals(GeoMath.distance(-20.3, -40.3, -20.3, -40.2), l.east(-40.2), 1);
    }

    @Test
    public void drawingGeometrySimplifiesStrokesAndHitTests() {
        // An L-shaped stroke with 2-unit jitter: tolerance 3 keeps the two ends and the corner.
        float[] stroke = {0, 0, 10, 2, 20, 0, 30, -2, 40, 0, 40, 10, 42, 20, 40, 30};
        assertArrayEquals(new float[]{0, 0, 40, 0, 40, 30}, Drawing.simplify(stroke, 3), 0);
        float[] u = {0, 0, 30, 0, 30, 30, 20, 30, 20, 10, 10, 10, 10, 30, 0, 30};   // a U shape
        assertTrue(Drawing.inside(u, 15, 5));
        assertTrue(Drawing.inside(u, 25, 20));
        assertFalse(Drawing.inside(u, 15, 20));                          // in the notch
        assertFalse(Drawing.inside(u, 35, 5));
        // segDist2 gives a squared distance: 5 units straight above the segment gives 25. Beyond
        // the end the nearest point is (10, 0), giving 5² + 5² = 50.
        assertEquals(25, Drawing.segDist2(5, 5, 0, 0, 10, 0), 1e-6);     // above the middle
        assertEquals(50, Drawing.segDist2(15, 5, 0, 0, 10, 0), 1e-6);    // past the end
    }
}
