/*
 * Robolectric tests that play a bomb match through BombActivity's widgets. Each test presses
 * INICIAR, holds the action for the 8 s action time, types the PIN on the on-screen keypad and
 * then reads status labels, result texts and the voice clips played. A shared PIN of "1234" is
 * stored before the activity is built. Times are set with at(t0, ms) relative to the
 * elapsedRealtime taken just before INICIAR, so every offset below is counted from the match
 * start.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Job 7: a bomb match on BombActivity (action 8 s, bomb 45 s, 3 attempts by default). */
@RunWith(RobolectricTestRunner.class)
public class BombTest {

    private BombActivity a;
    /**
     * Taken right before INICIAR; each at(t0, …) offset counts from it.
     */
    private long t0;

    @Before public void setUp() throws Exception {
        newProcess();
    }

    private void startMatch() {
        // The PIN must exist before starting, since the last test shows that INICIAR without one
        // only opens a dialog.
        store().setBombPin(Store.PIN_SHARED, "1234");
        a = Robolectric.buildActivity(BombActivity.class).setup().get();
        assertEquals("Toque em INICIAR para começar a partida.", text(a, R.id.actionHint));
        t0 = SystemClock.elapsedRealtime();
        click(a, R.id.btnMain);
        assertEquals("EM ANDAMENTO", text(a, R.id.status));
    }

    /** Presses the digits on the keypad and CONFIRMAR. */
    private void type(String pin) {
        View grid = a.findViewById(R.id.keyGrid);
        // Digits are found by their button text inside keyGrid, so the keypad labels must stay
        // plain digits.
        for (char c : pin.toCharArray()) byText(grid, String.valueOf(c)).performClick();
        click(a, R.id.btnConfirm);
    }

    private void arm() {
        click(a, R.id.btnAction);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelProgress).getVisibility());
        assertEquals("ARMANDO A BOMBA… (AZUL)", text(a, R.id.progressTitle));
        // The keypad only appears once the 8 000 ms action time has run.
        at(t0, 8_000);
        assertEquals("SENHA PARA ARMAR · EQUIPE AZUL", text(a, R.id.keypadTitle));
        type("1234");
        assertEquals("BOMBA ARMADA", text(a, R.id.bombState));
    }

    @Test public void armedAndDefusedThroughTheKeypad_aWrongPinCounted() throws Exception {
        // The list is fetched before the match starts, so it records every clip from the first
        // action on.
        List<String> clips = clipsPlayed();
        startMatch();
        click(a, R.id.btnAction);
        at(t0, 8_000);
        type("9999");
        assertEquals("SENHA INCORRETA  ·  tentativas: 1 de 3", text(a, R.id.pinMessage));
        at(t0, 9_000);
        type("1234");
        assertEquals("BOMBA ARMADA", text(a, R.id.bombState));
        at(t0, 10_000);
        // The bomb was armed at 9 000 ms, so at 10 000 ms there are 44 s left of 45 s, shown as
        // 00:44.
        assertEquals("00:44", text(a, R.id.bombTimer));

        assertEquals("DESARMAR BOMBA", text(a, R.id.btnAction));
        click(a, R.id.btnAction);
        // Defusing starts at 10 000 ms and reaches the keypad at 18 000 ms. The bomb would
        // detonate at 54 000 ms, so 36 s remain, shown as 00:36,0.
        at(t0, 18_000);
        assertEquals("SENHA PARA DESARMAR · EQUIPE AMARELA", text(a, R.id.keypadTitle));
        type("1234");
        assertEquals("ENCERRADA", text(a, R.id.status));
        assertEquals("BOMBA DESARMADA", text(a, R.id.bombState));
        assertEquals("VITÓRIA DA EQUIPE AMARELA\n(DEFESA)", text(a, R.id.resultWinner));
        assertEquals("Bomba desarmada com 00:36,0 restantes.", text(a, R.id.resultReason));
        String stats = text(a, R.id.resultStats);
        assertTrue(stats, stats.contains("Bomba armada aos 00:09 de partida"));
        assertTrue(stats, stats.endsWith("Senhas incorretas: 1"));
        // Idling lets the queued clips play so the final clip is in the list before the order is
        // compared.
        idle(5_000);
        assertEquals(Arrays.asList("voz_bomba_armando", "voz_senha_incorreta", "voz_bomba_armada",
                "voz_bomba_desarmando", "voz_bomba_desarmada", "voz_vence_amarelo"), clips);
    }

    @Test public void armedBombDetonatesWhenItsTimeRunsOut() {
        startMatch();
        arm();
        // Arming finishes at 8 000 ms. One millisecond before the 45 000 ms mark the bomb is still
        // armed, and at exactly that mark it detonates.
        at(t0, 8_000 + 44_999);
        assertEquals("BOMBA ARMADA", text(a, R.id.bombState));
        at(t0, 8_000 + 45_000);
        assertEquals("BOMBA DETONADA", text(a, R.id.bombState));
        assertEquals("VITÓRIA DA EQUIPE AZUL\n(ATAQUE)", text(a, R.id.resultWinner));
        assertEquals("A bomba detonou antes de ser desarmada.", text(a, R.id.resultReason));
        assertFalse(BombController.get(app()).isActive());

        click(a, R.id.btnNewMatch);
        assertEquals("Nova partida?", shadowOf(dialog()).getTitle().toString());
        // Confirming the dialog resets the screen to the waiting state with the arm action again.
        fill();
        assertEquals("AGUARDANDO INÍCIO", text(a, R.id.status));
        assertEquals("ARMAR BOMBA", text(a, R.id.btnAction));
    }

    @Test public void gameTimeOutWithTheBombArmedEndsByTheRuleChosenInSettings() {
        // The game time is set to "1" and the bomb time to "60". With the bomb armed at 8 000 ms,
        // the game's end at 60 000 ms comes before detonation, so the chosen defense rule decides
        // the winner.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.editBombGame)).setText("1");
        ((EditText) s.findViewById(R.id.editBombTimer)).setText("60");
        click(s, R.id.btnSaveBombTimes);
        ((RadioButton) s.findViewById(R.id.radioRuleDefense)).setChecked(true);
        startMatch();
        arm();
        at(t0, 59_999);
        assertEquals("BOMBA ARMADA", text(a, R.id.bombState));
        at(t0, 60_000);
        assertEquals("VITÓRIA DA EQUIPE AMARELA\n(DEFESA)", text(a, R.id.resultWinner));
        assertEquals("O tempo da partida acabou com a bomba armada (regra: defesa vence).",
                text(a, R.id.resultReason));
    }

    @Test public void startWithoutAPinAsksTheAdminToSetIt() {
        a = Robolectric.buildActivity(BombActivity.class).setup().get();
        click(a, R.id.btnMain);
        assertEquals("Senha da bomba não cadastrada", shadowOf(dialog()).getTitle().toString());
        // Engine state stays 0 because the start was refused.
        assertEquals(0, BombController.get(app()).engine().getState());
    }
}
