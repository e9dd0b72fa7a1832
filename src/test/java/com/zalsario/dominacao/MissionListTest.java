/*
 * Works the mission list as a user would, then checks the results in storage and in the mission
 * core classes. It covers the list's summaries and admin menu, export and import of a .missao
 * file, hosting as organizer with an operator session on loopback, joining a separately started
 * MissionServer by typed address, and solo play. The admin password is set before each test, so
 * the protected actions go through typePassword. Singletons are cleared before and after each
 * test, and tearDown stops any server a test started. Networked steps finish on background
 * threads, so waitFor polls the main looper until their effect shows.
 */
package com.zalsario.dominacao;

import static com.zalsario.dominacao.MissionKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import com.zalsario.dominacao.core.mission.Mission;
import com.zalsario.dominacao.core.mission.MissionEvent;
import com.zalsario.dominacao.core.mission.MissionHost;
import com.zalsario.dominacao.core.mission.MissionServer;
import com.zalsario.dominacao.core.mission.MissionState;
import com.zalsario.dominacao.core.mission.Objective;
import com.zalsario.dominacao.core.mission.OperatorSession;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 12 to 15 through the mission list, as the user presses it. */
@RunWith(RobolectricTestRunner.class)
public class MissionListTest {

    /**
     * Tests save missions through it before opening the list, and read them back to check what the
     * screens did.
     */
    private MissionStore store;
    /**
     * Only job14 starts a server, and tearDown stops it when set.
     */
    private MissionServer server;
    /**
     * Null when the port was already taken, in which case there is nothing to close.
     */
    private DatagramSocket udpGuard;

    @Before public void setUp() throws Exception {
        reset();
        store = new MissionStore(app());
        adminPassword();
        // Holds the discovery port, so a hosted mission never answers anyone on the network.
        try { udpGuard = new DatagramSocket(new InetSocketAddress(MissionServer.DISCOVERY_PORT)); }
        catch (java.io.IOException busy) { udpGuard = null; }
    }

    /**
     * reset also ends a running mission before dropping the singletons.
     */
    @After public void tearDown() throws Exception {
        reset();
        if (server != null) server.stop();
        if (udpGuard != null) udpGuard.close();
    }

    /**
     * Each call builds a new MissionListActivity through its full setup.
     */
    private Activity list() {
        return Robolectric.buildActivity(MissionListActivity.class).setup().get();
    }

    private static View root(Activity a) { return a.findViewById(android.R.id.content); }

    /** The screen the app opened last. */
    private static String next() {
        // Takes the next started activity off the queue; null when nothing was started since the
        // last read.
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Alfa has a navigation and a visit objective, and its summary counts 1 to fulfil out of 2.
     * Bravo has an 800x600 image map and no objectives, so it shows the image-map summary without
     * calibration. No mission is in progress yet.
     */
    @Test public void job10_listShowsMissionsTheOneInProgressAndAdminOptions() throws Exception {
        Mission a = new Mission();
        a.id = "alfa"; a.name = "Alfa"; a.ordered = true; a.shareLocation = true;
        a.objectives.add(objective("n", "Ponte", Objective.TYPE_NAV, -20.31, -40.31));
        a.objectives.add(objective("v", "Casa", Objective.TYPE_VISIT, -20.32, -40.32));
        Mission b = new Mission();
        b.id = "bravo"; b.name = "Bravo"; b.imageW = 800; b.imageH = 600;
        store.save(b); store.saveMap("bravo", new byte[]{-1, -40, 0, 0, 0, 0, 0, 0});
        store.save(a);

        org.robolectric.android.controller.ActivityController<MissionListActivity> c =
                Robolectric.buildActivity(MissionListActivity.class).setup();
        View r = root(c.get());
        assertNotNull(text(r, "2 objetivo(s), 1 a cumprir · mapa GPS · em ordem · posição dos operadores"));
        assertNotNull(text(r, "0 objetivo(s), 0 a cumprir · mapa de imagem (sem calibração)"));
        assertNull(text(r, "MISSÃO EM ANDAMENTO"));

        MissionController.get(app()).startSolo(a, null, "Ana", 1);
        // Pausing and resuming makes the list rebuild, so the running solo mission appears as a
        // clickable line leading to the play screen.
        c.pause().resume();               // back on the list: it is built again
        click(r, "MISSÃO EM ANDAMENTO (jogando): Alfa");
        assertEquals(MissionPlayActivity.class.getName(), next());
        // The mission is left here, so the admin actions below see none in progress.
        MissionController.get(app()).leave();

        // A new mission is stored with the default name before the editor opens, and its id is
        // passed as the extra.
        click(r, "NOVA MISSÃO");
        typePassword();
        Intent ed = shadowOf(app()).getNextStartedActivity();
        assertEquals(MissionEditActivity.class.getName(), ed.getComponent().getClassName());
        assertEquals("Nova missão", store.load(ed.getStringExtra("id")).name);

        click(r, "Bravo");
        item("Editar missão");
        typePassword();
        assertEquals("bravo", shadowOf(app()).getNextStartedActivity().getStringExtra("id"));

        // Deleting needs the password and then a confirmation naming the mission. Both the mission
        // and its map are removed, and only Alfa stays listed.
        click(r, "Bravo");
        item("Excluir missão");
        typePassword();
        assertEquals("Excluir \"Bravo\"?", title(dialog()));
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(store.load("bravo"));
        assertNull(store.loadMap("bravo"));
        assertNull(text(r, "Bravo"));
        assertNotNull(text(r, "Alfa"));
    }

    /**
     * The map is 5000 bytes from a seeded Random with the first two set by hand, so the byte
     * comparison after import covers a real payload. The stored mission's JSON is taken before
     * export and compared with the one read back after import.
     */
    @Test public void job12_exportedMissionOpensBackEqualAndJunkIsInvalid() throws Exception {
        Mission m = captures("m12", "Operação Volta");
        m.imageW = 640; m.imageH = 480;
        m.objectives.get(0).x = 0.5; m.objectives.get(0).y = 0.25;
        byte[] map = new byte[5000];
        new java.util.Random(3).nextBytes(map);
        map[0] = (byte) 0xFF; map[1] = (byte) 0xD8;
        store.save(m);
        store.saveMap(m.id, map);
        String before = store.load(m.id).toJsonString();
        File out = store.export(store.load(m.id));
        // The exported file is named after the mission with the .missao extension.
        assertEquals("Operação Volta.missao", out.getName());
        // Deleting before the import proves that the mission and its map come from the file.
        store.delete(m.id);

        Activity act = list();
        open(act, Uri.fromFile(out));
        // The import completes off the main thread; it is done when the mission is stored and a
        // dialog titled with its name shows.
        waitFor("import", () -> store.load("m12") != null && dialog().isShowing()
                && "Operação Volta".equals(title(dialog())));
        assertEquals("Missão \"Operação Volta\" salva.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, store.load("m12").toJsonString());
        assertArrayEquals(map, store.loadMap("m12"));
        assertNotNull(text(root(act), "Operação Volta"));
        dialog().dismiss();

        // A plain text file in the cache dir must be refused with a dialog and not saved.
        File junk = new File(app().getCacheDir(), "lista.txt");
        try (FileOutputStream f = new FileOutputStream(junk)) { f.write("não é missão".getBytes("UTF-8")); }
        open(act, Uri.fromFile(junk));
        waitFor("refusal", () -> "Arquivo inválido".equals(title(dialog())));
        assertEquals("Este arquivo não contém uma missão.", message(dialog()));
    }

    /** ABRIR ARQUIVO DE MISSÃO, then the file manager answers with the file. */
    private void open(Activity act, Uri file) {
        // The click must start a chooser for a result. The answer is RESULT_OK with the file's Uri
        // as data, as a file manager would return.
        click(root(act), "ABRIR ARQUIVO DE MISSÃO");
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * As organizer the controller hosts the mission: the role is set, the play screen opens, the
     * access code has six digits and there is no server error.
     */
    @Test public void job13_organizerHostsApprovesARequestAndEnds() throws Exception {
        store.save(captures("m13", "Operação Sede"));
        Activity act = list();
        click(root(act), "Operação Sede");
        item("Iniciar como ORGANIZADOR");
        typePassword();
        MissionController ctl = MissionController.get(app());
        assertEquals(MissionController.ROLE_ORGANIZER, ctl.role());
        assertEquals(MissionPlayActivity.class.getName(), next());
        assertTrue(ctl.accessCode().matches("\\d{6}"));
        assertNull(ctl.serverError());

        Activity play = Robolectric.buildActivity(MissionPlayActivity.class).setup().get();
        String code = ctl.accessCode();
        // The wrong code differs only in its first digit: 482913 becomes 182913, and 123456
        // becomes 223456.
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        OperatorSession.JoinResult no = OperatorSession.join("127.0.0.1", ctl.serverPort(), wrong,
                "dev9", "Bia", 2, null);
        assertEquals("Código de acesso incorreto.", no.error);
        OperatorSession op = OperatorSession.join("127.0.0.1", ctl.serverPort(), code,
                "dev9", "Bia", 2, null).session;
        assertEquals("Operação Sede", op.mission.name);
        MissionEvent req = new MissionEvent();
        req.kind = MissionEvent.REQUEST; req.obj = "o2";
        // act returns 0 for the request; syncOnce, with a NaN position, then exchanges state with
        // the host.
        assertEquals(0, op.act(req));
        assertTrue(op.syncOnce(Double.NaN, Double.NaN, Double.NaN, 0, false));

        View r = root(play);
        // The request reaches the organizer's screen in the background, so the test polls for its
        // line.
        waitFor("request shown", () -> text(r, "1 pedido(s) de captura aguardando você") != null);
        click(r, "1 pedido(s) de captura");
        click(r, "APROVAR CAPTURA");
        assertEquals("Captura aprovada.", ShadowToast.getTextOfLatestToast());
        // The approval shows in the host state right after the click. The operator sees it, with
        // Bia as the one who completed it, only after its next sync.
        assertEquals(MissionState.COMPLETED, ctl.state().status("o2").s);
        assertTrue(op.syncOnce(Double.NaN, Double.NaN, Double.NaN, 0, false));
        assertEquals(MissionState.COMPLETED, op.view().status("o2").s);
        assertEquals("Bia", op.view().status("o2").by);

        click(r, "MENU");
        item("ENCERRAR MISSÃO");
        typePassword();
        // Ending asks the password again; the operator learns of the end on its next sync.
        assertTrue(ctl.ended());
        assertTrue(op.syncOnce(Double.NaN, Double.NaN, Double.NaN, 0, false));
        assertTrue(op.ended());
    }

    @Test public void job14_operatorJoinsByAddressCapturesByCodeAndGetsApproval() throws Exception {
        Mission m = captures("m14", "Operação Campo");
        m.shareLocation = true;
        // The host is built directly, with access code 246810 and wall-clock time; location
        // sharing is on so the operator may send its position.
        MissionHost host = new MissionHost(m, new MissionState(), null, "246810", System::currentTimeMillis);
        org.robolectric.shadows.ShadowLocationManager lm = gpsOn();
        server = new MissionServer(host);
        int port;
        // A throwaway ServerSocket on port 0 finds a free port and is closed before the server
        // starts. server.start returns the port it actually bound.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        port = server.start(port, false);

        Activity act = list();
        // The typed address is reached from the host list after a search; the search itself
        // (a broadcast) is left out, so the list opens with nothing found.
        Method choose = MissionListActivity.class.getDeclaredMethod("chooseHost", List.class,
                String.class, int.class);
        choose.setAccessible(true);
        // Called with no hosts found, the list offers only the typed address.
        choose.invoke(act, Collections.emptyList(), "Caio", 1);
        item("Digitar o endereço do organizador");
        fill("127.0.0.1:" + port);
        assertEquals("Código de acesso", title(dialog()));
        fill("246810");
        MissionController ctl = MissionController.get(app());
        // The join completes in the background, and the role turns to operator once it is done.
        waitFor("joined", () -> ctl.role() == MissionController.ROLE_OPERATOR);
        assertEquals(MissionPlayActivity.class.getName(), next());
        assertEquals("Caio", host.operators().get(0).name);

        Activity play = Robolectric.buildActivity(MissionPlayActivity.class).setup().get();
        View r = root(play);
        click(r, "OBJETIVOS");
        item("1. [");
        click(r, "DIGITAR CÓDIGO DO LOCAL");
        fill("XYZ999");
        assertEquals("Código incorreto", message(dialog()));
        click(r, "DIGITAR CÓDIGO DO LOCAL");
        // The code stored as a hash of ABC123 is accepted with spaces around it and in lower case,
        // while XYZ999 above is refused.
        fill(" abc123 ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Objetivo concluído!"));
        waitFor("code capture at the host", () -> host.stateCopy().status("o1").s == MissionState.COMPLETED);

        click(r, "OBJETIVOS");
        item("2. [");
        // Objective 2 needs the organizer. The request puts it in progress at the host, the host
        // approves it, and syncNow fetches the approval, so no request stays pending.
        click(r, "SOLICITAR CAPTURA");
        waitFor("request at the host", () -> host.stateCopy().status("o2").s == MissionState.IN_PROGRESS);
        MissionEvent ok = new MissionEvent();
        ok.kind = MissionEvent.APPROVE; ok.obj = "o2";
        assertEquals(0, host.organizerEvent(ok));
        ctl.syncNow();
        waitFor("approval back", () -> ctl.state().status("o2").s == MissionState.COMPLETED);
        assertEquals(0, ctl.operatorSession().pendingCount());
        click(r, "OBJETIVOS");
        // With both objectives done, the objectives title shows 2/2.
        assertTrue(title(dialog()).startsWith("Objetivos (2/2"));
        dialog().dismiss();

        // A fix is given before sharing is allowed; after AUTORIZO the host receives this fix's
        // latitude.
        fix(lm, -20.3155, -40.3125, 6f);
        click(r, "MENU");
        item("Compartilhar minha posição");
        button(dialog(), AlertDialog.BUTTON_POSITIVE);           // AUTORIZO
        waitFor("position at the host", () -> host.operators().get(0).hasPosition());
        assertEquals(-20.3155, host.operators().get(0).lat, 1e-9);
    }

    /**
     * Jogar sem rede needs neither a password nor a server, and the operator session is not
     * networked.
     */
    @Test public void job15_soloPlaysWithoutNetwork() throws Exception {
        Mission m = new Mission();
        m.id = "solo"; m.name = "Treino";
        Objective v = objective("v1", "Casa", Objective.TYPE_VISIT, -20.3, -40.3);
        // Without requireGps the visit can be completed with CHEGUEI and no fix at all.
        v.requireGps = false;
        m.objectives.add(v);
        store.save(m);

        Activity act = list();
        click(root(act), "Treino");
        item("Jogar sem rede");                     // no password for this one
        AlertDialog who = dialog();
        assertEquals("Identificação", title(who));
        List<RadioButton> teams = new java.util.ArrayList<>();
        collect(who.getWindow().getDecorView(), RadioButton.class, teams);
        // The second radio button picks team 2, which the play screen shows as EQUIPE AMARELA.
        teams.get(1).setChecked(true);
        // fill types the name Duda into the dialog's only text field and presses its positive
        // button.
        fill("Duda");
        MissionController ctl = MissionController.get(app());
        assertEquals(MissionController.ROLE_OPERATOR, ctl.role());
        assertFalse(ctl.operatorSession().isNetworked());
        assertEquals(2, ctl.myTeam());
        assertEquals(MissionPlayActivity.class.getName(), next());

        Activity play = Robolectric.buildActivity(MissionPlayActivity.class).setup().get();
        View r = root(play);
        assertNotNull(text(r, "sem rede (registro local)"));
        assertNotNull(text(r, "EQUIPE AMARELA"));
        click(r, "OBJETIVOS");
        item("1. [");
        click(r, "CHEGUEI — CONCLUIR");
        assertEquals("Objetivo concluído!", ShadowToast.getTextOfLatestToast());
        assertEquals("Duda", ctl.state().status("v1").by);
        // The completion is recorded locally under the player's name and shown with the team.
        assertNotNull(text(r, "Concluído por Duda (Amarela)"));
    }
}
