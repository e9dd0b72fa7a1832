/*
 * Drives the domination screen through Robolectric as a player would: the start, team captures, a
 * pause, the end of time, the result screen, a reset, the refusal while a bomb match runs, and the
 * voice clips. Each test starts from the state setUp builds, with a password of 1234 and a 60 s
 * match. The tests move the clock by hand, so the shown times can be checked to the second. The
 * protected buttons open a password dialog that fill answers, so such an action takes effect when
 * the password is given, not at the click.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 6: a domination match on MainActivity and its result. */
@RunWith(RobolectricTestRunner.class)
public class DominationTest {

    /**
     * newProcess comes first so the password and duration go into the fresh store; the 60_000 ms
     * match is why a new screen shows 01:00.
     */
    @Before public void setUp() throws Exception {
        newProcess();
        store().setPassword("1234");
        store().setDuration(60_000);
    }

    /**
     * Trace of the numbers: neutral from 0 to 10 s, blue from 10 to 20 s, yellow from 20 to 30 s,
     * a pause from 30 to 90 s, then yellow again from 90 to 120 s, when the 60 s of play run out.
     * Yellow holds 40 of 60 s, which is 66.7%. Blue holds 10 s, which is 16.7%. The field is
     * neutral for the remaining 10 s.
     */
    @Test public void matchCapturedByEachTeamRunsOutToTheResult_andNewMatchResetsIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("01:00", text(a, R.id.mainTimer));
        assertEquals("INICIAR", text(a, R.id.btnMain));

        click(a, R.id.btnMain);
        // t0 is read before the password is typed, and every later clock mark is measured from
        // this moment.
        long t0 = SystemClock.elapsedRealtime();
        fill("1234");                                    // the protected start asks the password
        assertEquals("PAUSAR", text(a, R.id.btnMain));
        at(t0, 10_000);
        assertEquals("00:50", text(a, R.id.mainTimer));
        assertEquals("CAMPO NEUTRO", text(a, R.id.indicator));

        click(a, R.id.btnBlue);                          // the team buttons never ask
        assertEquals("DOMÍNIO AZUL", text(a, R.id.indicator));
        at(t0, 20_000);
        click(a, R.id.btnYellow);
        assertEquals("DOMÍNIO AMARELO", text(a, R.id.indicator));
        assertEquals("00:10", text(a, R.id.blueTime));

        // The click at 20 s only opens the password dialog; the match pauses when the password is
        // typed at 30 s, which is why yellow shows 00:10 at 89 s.
        click(a, R.id.btnMain);
        at(t0, 30_000);
        fill("1234");
        assertEquals("RETOMAR", text(a, R.id.btnMain));
        at(t0, 89_000);                                  // a pause counts for no one
        assertEquals("00:30", text(a, R.id.mainTimer));
        assertEquals("00:10", text(a, R.id.yellowTime));
        click(a, R.id.btnMain);
        at(t0, 90_000);
        fill("1234");

        at(t0, 121_000);
        assertEquals("00:00", text(a, R.id.mainTimer));
        assertEquals("ENCERRADA", text(a, R.id.btnMain));
        assertEquals("NOVA PARTIDA", text(a, R.id.btnReset));

        // The result screen is started for a result; the test builds it itself from the recorded
        // intent, because Robolectric only records the launch.
        ShadowActivity.IntentForResult shown = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ResultActivity.class.getName(), shown.intent.getComponent().getClassName());
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class, shown.intent).setup().get();
        assertEquals("EQUIPE AMARELA VENCEU", text(r, R.id.winner));
        assertEquals("com 66,7% do tempo de partida em domínio", text(r, R.id.winnerDetail));
        assertEquals("00:10,0", text(r, R.id.blueTime));
        assertEquals("16,7%", text(r, R.id.bluePct));
        assertEquals("00:40,0", text(r, R.id.yellowTime));
        assertEquals("66,7%", text(r, R.id.yellowPct));
        assertTrue(text(r, R.id.summary).contains("Campo neutro (sem dono): 10 s"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());   // opened once

        // NOVA PARTIDA finishes the result screen. receiveResult hands its result code back to
        // MainActivity, which asks the password before showing the fresh 01:00.
        click(r, R.id.btnNewMatch);
        assertTrue(r.isFinishing());
        shadowOf(a).receiveResult(shown.intent, shadowOf(r).getResultCode(), null);
        fill("1234");
        assertEquals("INICIAR", text(a, R.id.btnMain));
        assertEquals("01:00", text(a, R.id.mainTimer));
        assertEquals("CAMPO NEUTRO", text(a, R.id.indicator));
    }

    /**
     * After 5 s of play, reset first shows a yes/no confirmation, answered by fill with no values,
     * and only then the password dialog.
     */
    @Test public void resetCancelsARunningMatchAfterItsConfirmationAndThePassword() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.btnMain);
        fill("1234");
        idle(5_000);
        click(a, R.id.btnReset);
        assertEquals("Reiniciar partida?", shadowOf(dialog()).getTitle().toString());
        fill();
        assertEquals("Reiniciar partida", shadowOf(dialog()).getTitle().toString());
        fill("1234");
        assertEquals("INICIAR", text(a, R.id.btnMain));
        assertEquals("01:00", text(a, R.id.mainTimer));
    }

    /**
     * A bomb match started through BombController blocks the domination start with a toast. No
     * dialog opens and the engine state stays 0.
     */
    @Test public void startIsRefusedWhileABombMatchRuns() {
        store().setBombPin(Store.PIN_SHARED, "1234");
        assertTrue(BombController.get(app()).start());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.btnMain);
        assertEquals("Encerre a partida do Modo Bomba antes de iniciar a Dominação.",
                ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        assertEquals(0, MatchController.get(app()).engine().getState());
    }

    /**
     * Trace over a 5 min match. Blue at 10 s gives voz_azul. Mark 4 speaks at 1 min, and the 2 min
     * interval speaks at 2 and 4 min. Yellow at 130 s gives voz_amarelo. The expected list shows
     * each time clip followed by the current owner's clip again.
     */
    @Test public void voiceTellsEachCaptureAndTheTimeLeftAtTheMarksAndTheInterval() throws Exception {
        store().setDuration(300_000);
        store().setVoiceIntervalMin(2);                  // at 2 and 4 min: 3 and 1 min left
        store().setVoiceMarks("4");                      // at 1 min
        List<String> clips = clipsPlayed();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.btnMain);
        long t0 = SystemClock.elapsedRealtime();
        fill("1234");
        at(t0, 10_000);
        click(a, R.id.btnBlue);
        at(t0, 130_000);
        click(a, R.id.btnYellow);
        at(t0, 250_000);
        assertEquals(Arrays.asList("voz_azul", "voz_min_4", "voz_azul", "voz_min_3", "voz_azul",
                "voz_amarelo", "voz_min_1", "voz_amarelo"), clips);
    }
}
