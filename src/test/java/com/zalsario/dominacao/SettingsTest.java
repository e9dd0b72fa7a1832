/*
 * Tests SettingsActivity's duration, bomb PIN, protection and password controls through the
 * Screens helpers. It then checks their effect in a MainActivity or BombActivity opened
 * afterwards. setUp clears the singletons and stores password 1234 before each test.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8 (and the password change of job 3): SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity s;

    @Before public void setUp() throws Exception {
        newProcess();
        store().setPassword("1234");
    }

    private void open() {
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void duration(String min, String sec) {
        ((EditText) s.findViewById(R.id.editMinutes)).setText(min);
        ((EditText) s.findViewById(R.id.editSeconds)).setText(sec);
        click(s, R.id.btnSaveDuration);
    }

    @Test public void durationIsSavedAndUsedByTheNextMatch_anOutOfRangeOneRefused() {
        open();
        // 75 s is over the per-field limit and 0 min 9 s is under the 10 s total, so both are
        // refused and the stored duration stays at the default.
        duration("1", "75");
        assertEquals("Máximo 59", ((EditText) s.findViewById(R.id.editSeconds)).getError().toString());
        duration("0", "9");
        assertEquals("Mínimo de 10 segundos", ((EditText) s.findViewById(R.id.editMinutes)).getError().toString());
        assertEquals(Store.DEFAULT_DURATION, store().duration());

        // 1 min 30 s is 90 s, which the next MainActivity shows as 01:30.
        duration("1", "30");
        assertEquals("Duração salva: 1 min 30 s", ShadowToast.getTextOfLatestToast());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("01:30", text(m, R.id.mainTimer));
    }

    @Test public void bombPinIsTypedTwiceWith4To8Digits_andTheKeypadTakesItsLength() {
        open();
        click(s, R.id.btnPinShared);
        assertEquals("Definir senha única", shadowOf(dialog()).getTitle().toString());
        // A 3-digit PIN fails the length rule on the first field and a mismatch is reported on the
        // second; only two equal 5-digit entries close the dialog.
        assertEquals("Use de 4 a 8 dígitos (0–9)", fields(fill("123", "123")).get(0).getError().toString());
        assertEquals("As senhas não conferem", fields(fill("12345", "12354")).get(1).getError().toString());
        assertFalse(fill("12345", "12345").isShowing());
        assertEquals("Senha única: definida (5 dígitos)", text(s, R.id.pinStatus));

        BombActivity b = Robolectric.buildActivity(BombActivity.class).setup().get();
        click(b, R.id.btnMain);
        // Answers the dialog that the main button opens with 1234, the password setUp stored.
        fill("1234");
        click(b, R.id.btnAction);
        // After 8 s of clock the keypad asks for 5 digits, the length of the PIN saved above, with
        // no attempts used.
        idle(8_000);
        assertEquals("Digite 5 dígitos  ·  tentativas: 0 de 3", text(b, R.id.pinMessage));
    }

    @Test public void eachModesPartLocksWhileItsMatchIsActive() {
        MatchController.get(app()).start();
        open();
        assertEquals(View.VISIBLE, s.findViewById(R.id.durationLock).getVisibility());
        assertFalse(s.findViewById(R.id.editMinutes).isEnabled());
        assertEquals(View.GONE, s.findViewById(R.id.bombLock).getVisibility());
        assertTrue(s.findViewById(R.id.editBombGame).isEnabled());

        MatchController.get(app()).reset();
        store().setBombPin(Store.PIN_SHARED, "1234");
        BombController.get(app()).start();
        // Reopening makes the activity read the new state: now the bomb part is locked and the
        // duration part is free.
        open();
        assertEquals(View.GONE, s.findViewById(R.id.durationLock).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.bombLock).getVisibility());
        assertFalse(s.findViewById(R.id.editBombGame).isEnabled());
    }

    @Test public void withProtectionOffTheMatchStartsWithoutThePassword() {
        open();
        // One click turns protection off, so the main button starts the match with no password
        // dialog.
        s.findViewById(R.id.checkProtect).performClick();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m, R.id.btnMain);
        assertNull(dialog());
        assertEquals("PAUSAR", text(m, R.id.btnMain));
    }

    @Test public void passwordChangeAsksTheCurrentOne() {
        open();
        click(s, R.id.btnChangePassword);
        // A wrong current password is flagged on the first field with the attempt count, here 1 of
        // 5. The right one closes the dialog, and the new password then checks as PWD_OK.
        assertEquals("Senha atual incorreta (1 de 5)",
                fields(fill("0000", "5678", "5678")).get(0).getError().toString());
        assertFalse(fill("1234", "5678", "5678").isShowing());
        assertEquals("Senha alterada.", ShadowToast.getTextOfLatestToast());
        assertEquals(Store.PWD_OK, store().checkPassword("5678"));
    }
}
