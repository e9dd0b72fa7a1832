/*
 * Opens the app the way the launcher does and checks the home screen. It covers the three mode
 * cards with their status badges and version, and the non-cancelable first-access dialog that
 * creates the admin password. It also covers the password check in front of the settings, with its
 * count of wrong tries and its 30 s lock. Every test starts from newProcess, so nothing stored by
 * one test reaches the next.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: the start, the first access and the admin password. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before public void setUp() throws Exception {
        newProcess();
    }

    /**
     * Resolves the package's launch intent first, so the test fails if the launcher entry stops
     * pointing at HomeActivity.
     */
    private static HomeActivity home() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so every card click is
     * checked against its own launch.
     */
    private static String opened(HomeActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * With a password already set, no first-access dialog appears. Only domination shows EM
     * ANDAMENTO, since only MatchController was started. The loop pairs card i with mode i.
     */
    @Test public void startShowsTheThreeModesTheirStateAndVersion_andEachCardOpensItsMode() {
        store().setPassword("1234");
        MatchController.get(app()).start();
        HomeActivity a = home();
        assertNull(dialog());
        assertEquals("MODO BOMBA", text(a, R.id.titleBomb));
        assertEquals("DOMINAÇÃO", text(a, R.id.titleDomination));
        assertEquals("MISSÕES DE CAMPO", text(a, R.id.titleMission));
        assertEquals("AGUARDANDO", text(a, R.id.badgeBomb));
        assertEquals("EM ANDAMENTO", text(a, R.id.badgeDomination));
        assertEquals("AGUARDANDO", text(a, R.id.badgeMission));
        assertEquals("Versão 1.0", text(a, R.id.version));

        int[] cards = {R.id.cardBomb, R.id.cardDomination, R.id.cardMission};
        Class<?>[] modes = {BombActivity.class, MainActivity.class, MissionListActivity.class};
        for (int i = 0; i < cards.length; i++) {
            click(a, cards[i]);
            assertEquals(modes[i].getName(), opened(a));
        }
    }

    /**
     * Without a stored password the home screen shows this dialog at once. A 3-character entry is
     * refused on the first field and a different repeat on the second. Neither closes the dialog
     * or stores a password.
     */
    @Test public void firstAccessCreatesThePassword_refusingAShortOneOrADifferentRepeat() {
        home();
        AlertDialog d = dialog();
        assertEquals("Primeiro acesso", shadowOf(d).getTitle().toString());
        assertFalse(shadowOf(d).isCancelable());

        fill("abc", "abc");
        assertEquals("Mínimo de 4 caracteres", fields(d).get(0).getError().toString());
        fill("abcd", "abce");
        assertEquals("As senhas não conferem", fields(d).get(1).getError().toString());
        assertTrue(d.isShowing());
        assertFalse(store().hasPassword());

        fill("abcd", "abcd");
        assertFalse(d.isShowing());
        assertEquals(Store.PWD_OK, store().checkPassword("abcd"));
    }

    /**
     * One wrong answer is counted as 1 of 5, and the right one still opens the settings. Then five
     * wrong answers in a row close the dialog with a 30 s lock. During the lock the button only
     * shows a toast; assertSame proves no new dialog opened, because the latest dialog is still
     * the old one. After 30 s of idling the password works again.
     */
    @Test public void wrongAdminPasswordIsCounted_andFiveLockFor30Seconds() {
        store().setPassword("1234");
        HomeActivity a = home();
        click(a, R.id.btnSettings);
        AlertDialog d = fill("0000");
        assertTrue(d.isShowing());
        assertEquals("Senha incorreta (1 de 5)", fields(d).get(0).getError().toString());
        fill("1234");
        assertEquals(SettingsActivity.class.getName(), opened(a));

        click(a, R.id.btnSettings);
        for (int i = 0; i < 5; i++) d = fill("0000");
        assertFalse(d.isShowing());
        assertEquals("Senha incorreta. Bloqueado por 30 s.", ShadowToast.getTextOfLatestToast());
        click(a, R.id.btnSettings);
        assertSame(d, dialog());
        assertEquals("Muitas tentativas erradas. Aguarde 30 s.", ShadowToast.getTextOfLatestToast());

        idle(30_000);
        click(a, R.id.btnSettings);
        fill("1234");
        assertEquals(SettingsActivity.class.getName(), opened(a));
    }
}
