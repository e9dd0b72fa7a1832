package com.zalsario.dominacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.ProtectedPackage;
import com.zalsario.dominacao.core.mission.SiteClient;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import sitestub.SiteStandIn;

/** Jobs 18 to 20: the share sheet of a mission, the site connection, publishing and removal. */
public class ShareSiteTest extends SiteTestBase {

    @Test
    public void lockedFileOpensOnlyToViewWithTheTeamPasswordAndThePhotoIsRendered() throws Exception {
        MissionListActivity list = listWith(mission());
        option(list, "Missão Norte", "Compartilhar");
        tap("Enviar para os operadores");
        // The team password typed here is the one unlock must match later; a wrong one only gets a
        // toast.
        fields().get(0).setText("senha-azul");
        tap("GERAR E ENVIAR");
        Uri locked = shared(list, "application/octet-stream");

        openFile(list, locked);
        unlock("senha-errada");
        assertEquals("Senha incorreta.", toast());
        openFile(list, locked);
        unlock("senha-azul");                                       // the organizer's own phone
        // The full mission is still stored, so opening the locked copy keeps it, and the next
        // check finds the stored JSON unchanged.
        assertEquals("Este celular já tem a missão \"Missão Norte\" completa; ela foi mantida.", toast());
        assertEquals(mission().toJsonString(), new MissionStore(app).load(ID).toJsonString());

        option(list, "Missão Norte", "Compartilhar");
        tap("Enviar como foto");
        tap("Todos os objetivos");
        Bitmap photo = BitmapFactory.decodeStream(
                app.getContentResolver().openInputStream(shared(list, "image/jpeg")));
        assertEquals(1600, photo.getWidth());

        new MissionStore(app).delete(ID);                           // an operator's phone
        openFile(list, locked);
        unlock("senha-azul");
        assertEquals("Missão \"Missão Norte\" salva.", toast());
        // mission() sets team to (i + 1) % 3, so o1 is team 1, o2 team 2 and o3 team 0; the blue
        // copy holds its own o1 and the common o3, marked view-only for team 1.
        Mission blue = new MissionStore(app).load(ID);
        assertEquals(1, blue.viewTeam);
        assertEquals("[o1, o3]", ids(blue));
        assertEquals("[Jogar sem rede neste celular, Excluir missão]",     // only to view
                java.util.Arrays.toString(shadowOf((android.app.AlertDialog) dialog()).getItems()));
    }

    @Test
    public void signInWithTheSiteAccountPicksTheGameAndAWrongPasswordShowsTheSiteError() throws Exception {
        MissionListActivity list = listWith(mission());
        option(list, "Missão Norte", "Compartilhar");
        tap("Publicar no site do evento");
        tap("Entrar com a conta do site");
        fields().get(0).setText("organizador@example.com");
        fields().get(1).setText("errada");
        tap("ENTRAR");
        // Sign-in completes later, so await keeps running the main looper until the site's own
        // refusal shows as a toast; a refusal must leave no site configured.
        await("refusal", () -> "E-mail ou senha incorretos.".equals(toast()));
        assertFalse(SiteSync.configured(app));

        fields().get(1).setText("conta-teste-123");
        tap("ENTRAR");
        await("games", () -> find(root(), "Jogo em Rascunho") != null);
        tap("Jogo de Teste");
        assertEquals("Conectado ao jogo Jogo de Teste.", toast());
        assertEquals("TESTE1", SiteSync.accountGame(app));
        assertTrue(SiteSync.usingAccount(app));
        assertNotNull(find(root(), "PUBLICAR"));                // back to publishing

        // Switch game and sign out from the list's SITE DO EVENTO (admin).
        dialog().dismiss();
        // SITE DO EVENTO on the list asks for the admin password first; after the switch its label
        // carries the game name and code, and after sign-out it offers to connect again.
        tap(list.getWindow().getDecorView(), "SITE DO EVENTO");
        fields().get(0).setText(ADMIN);
        tap("ENTRAR");
        tap("Trocar de jogo");
        await("games again", () -> find(root(), "Jogo em Rascunho") != null);
        tap("Jogo em Rascunho");
        assertEquals("TESTE2", SiteSync.accountGame(app));
        tap(list.getWindow().getDecorView(), "SITE DO EVENTO\nJogo em Rascunho (TESTE2)");
        fields().get(0).setText(ADMIN);
        tap("ENTRAR");
        tap("Sair da conta");
        assertEquals("Conta desconectada deste celular.", toast());
        assertFalse(SiteSync.configured(app));
        assertNotNull(find(list.getWindow().getDecorView(), "SITE DO EVENTO\nConectar para publicar"));
    }

    @Test
    public void aMissionPublishedFromTheSheetIsOnTheSiteUntilRemoved() throws Exception {
        MissionListActivity list = listWith(mission());
        publish(list);
        Mission m = new MissionStore(app).load(ID);
        // Publishing shows the mission's code on the sheet, and a fresh client on the event URL
        // finds exactly this mission in the catalog under its sync channel.
        assertNotNull(find(root(), SiteSync.missionCode(m)));
        SiteClient site = new SiteClient(EVENT, null);
        List<SiteClient.Published> listed = site.catalog();
        assertEquals(1, listed.size());
        assertEquals(m.syncChannel, listed.get(0).channel);
        assertEquals("Missão Norte", listed.get(0).name);
        // The package fetched with 2 opens with the yellow password and holds the yellow o2 and
        // the common o3.
        Mission yellow = ProtectedPackage.open(site.fetchPackage(m.syncChannel, 2, 0), "senha-amarela").mission;
        assertEquals("[o2, o3]", ids(yellow));

        SiteSync.enqueue(app, m.syncChannel, "o1", 1, "R1");      // an operator's receipts
        // R2 is queued only after some thread is inside SiteStandIn.route, so it arrives while the
        // round carrying R1 is under way; the next call sends it and returns 1.
        Thread sending = new Thread(() -> SiteSync.sendQueue(app, m.syncChannel, m));
        synchronized (SiteStandIn.class) {                          // the site busy with R1
            sending.start();
            await("R1 sent", () -> Thread.getAllStackTraces().values().stream()
                    .anyMatch(at -> Arrays.toString(at).contains("SiteStandIn.route")));
            SiteSync.enqueue(app, m.syncChannel, "o3", 1, "R2");
        }
        sending.join();
        assertEquals(1, SiteSync.pending(app, m.syncChannel));     // R2 waits for the next round
        assertEquals(1, SiteSync.sendQueue(app, m.syncChannel, m));

        option(list, "Missão Norte", "Compartilhar");
        tap("Tirar do site");
        tap("TIRAR");
        await("removal", () -> "Missão tirada do site.".equals(toast()));
        assertTrue(site.catalog().isEmpty());
    }

    /**
     * Lists objective ids in order like List.toString, for example "[o1, o3]", or "[]" when there
     * are none.
     */
    static String ids(Mission m) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < m.objectives.size(); i++) out.append(i == 0 ? "" : ", ").append(m.objectives.get(i).id);
        return "[" + out + "]";
    }
}
