/*
 * Exercises the rest of SiteClient against SiteStandIn: account login, listing and logout,
 * publishing and fetching packages, per-game catalogs, the game clock with its emergency and
 * clear, receipts and the score board. EVENT clients act on the event site and PORTAL clients on
 * accounts. A null password or token makes an anonymous client.
 */
package com.zalsario.dominacao.core.mission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sitestub.SiteStandIn;

/**
 * The rest of SiteClient against the site stand-in (see SiteClientPingTest for the setup):
 * account sign-in, publishing, the game clock and its emergency, receipts, board and catalog.
 */
public class SiteClientStandInTest {

    static final String EVENT = "https://evento.example";
    static final String PORTAL = "https://portal.example";
    static final String PANEL = "painel-teste-123";

    @Before
    public void startSite() throws IOException {
        SiteStandIn.start(443);     // fresh memory for every test
    }

    @After
    public void stopSite() {
        SiteStandIn.stop();
    }

    @Test
    public void accountSignInListsGamesAndSignOutRevokesTheToken() throws IOException {
        // The e-mail is padded with spaces and is still accepted.
        SiteClient.Account acct = new SiteClient(PORTAL, null)
                .login(" organizador@example.com ", "conta-teste-123", "Pixel");
        assertTrue(SiteClient.isAccountToken(acct.token));
        assertEquals("Organizador de Teste", acct.organizer);
        assertEquals(2, acct.games.size());
        assertEquals("TESTE1", acct.games.get(0).code);
        assertTrue(acct.games.get(0).published());
        assertFalse(acct.games.get(1).published());
        assertEquals("2030-05-18", acct.games.get(0).date);

        // games() with the stored token lists the games again and keeps the same token.
        SiteClient.Account again = new SiteClient(PORTAL, acct.token).games();
        assertEquals(2, again.games.size());
        assertEquals(acct.token, again.token);

        // After logout the same token is refused with a disconnected-access message.
        new SiteClient(PORTAL, acct.token).logout();
        try {
            new SiteClient(PORTAL, acct.token).games();
            fail("a revoked token must be refused");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Acesso desconectado"));
        }
    }

    @Test
    public void wrongAccountPasswordIsRefused() {
        try {
            new SiteClient(PORTAL, null).login("organizador@example.com", "errada", "Pixel");
            fail();
        } catch (IOException expected) {
            assertEquals("E-mail ou senha incorretos.", expected.getMessage());
        }
    }

    @Test
    public void publishedPackagesAreListedAndServed() throws IOException {
        SiteClient org = new SiteClient(EVENT, PANEL);
        byte[] pack = {1, 2, 3, 4, 5};
        // publish returns the revision it was given, 7. The key action then attaches the
        // emergency-key hash and the name the catalog shows.
        assertEquals(7, org.publish("canal23456", 1, 7, pack));
        Map<String, Object> key = Json.map();
        key.put("sosHash", SiteClient.sosHash("chave"));
        key.put("name", "Missão Norte");
        org.game("canal23456", "key", key, 0);

        SiteClient anon = new SiteClient(EVENT, null);
        List<SiteClient.Published> listed = anon.catalog();
        assertEquals("Evento de Teste", anon.catalogEvent);
        assertEquals(1, listed.size());
        assertEquals("canal23456", listed.get(0).channel);
        assertEquals("Missão Norte", listed.get(0).name);
        // Each teams entry pairs a team with its package revision, here team 1 at 7.
        assertArrayEquals(new int[]{1, 7}, listed.get(0).teams.get(0));
        // fetchPackage sends the revision the caller already holds: 0 downloads the bytes, and 7
        // matches, so it gives null.
        assertArrayEquals(pack, anon.fetchPackage("canal23456", 1, 0));
        assertNull(anon.fetchPackage("canal23456", 1, 7));       // same:true

        org.unpublish("canal23456");
        // Unpublishing removes the channel from the catalog.
        assertTrue(anon.catalog().isEmpty());
    }

    @Test
    public void accountGamesKeepTheirOwnCatalog() throws IOException {
        String token = new SiteClient(PORTAL, null).login("organizador@example.com", "conta-teste-123", "P").token;
        SiteClient org = new SiteClient(PORTAL, token);
        org.game = "TESTE1";
        // With game set, the account publishes under TESTE1, which the lowercase, hyphenated code
        // still finds. The event site's own catalog stays empty.
        org.publish("jogo123456", 2, 1, new byte[]{9});
        SiteClient player = new SiteClient(PORTAL, null);
        assertEquals(1, player.catalog("teste-1").size());
        assertEquals("Jogo de Teste", player.catalogEvent);
        assertTrue(player.catalog().isEmpty());                 // the event site's own list
        try {
            player.catalog("ZZZZ9");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Jogo não encontrado"));
        }
    }

    @Test
    public void clockEmergencyAndClear() throws IOException {
        SiteClient org = new SiteClient(EVENT, PANEL);
        org.publish("canal34567", 1, 1, new byte[]{1});
        Map<String, Object> start = Json.map();
        start.put("durationMs", 600000.0);
        start.put("sosHash", SiteClient.sosHash("chave-sos"));
        // start sets the clock running for 600000 ms. rev is kept to show that the emergency
        // raises it.
        SiteClient.Game g = org.game("canal34567", "start", start, 1000);
        assertTrue(g.running());
        assertEquals(600000, g.durationMs);
        int rev = g.rev;

        SiteClient anon = new SiteClient(EVENT, null);
        try {
            anon.sos("canal34567", "errada", 1, "Moto", 0);
            fail();
        } catch (IOException refused) {
            assertTrue(refused.getMessage().startsWith("Emergência não aceita"));
        }
        // Only the right key raises the emergency. It pauses the clock, records the team, count,
        // device and time, and raises the revision.
        g = anon.sos("canal34567", "chave-sos", 2, "Moto", 0);
        assertTrue(g.paused());
        assertTrue(g.emergency);
        assertEquals(2, g.emergencyTeam);
        assertEquals(1, g.emergencyCount);
        assertEquals("Moto", g.emergencyDev);
        assertTrue(g.rev > rev);
        String at = g.emergencyAt;
        // emergencyAt is a timestamp text of at least 19 characters.
        assertTrue(at.length() >= 19);

        // clear ends the emergency but leaves the clock paused and keeps the recorded time.
        g = org.game("canal34567", "clear", null, 0);
        assertFalse(g.emergency);
        assertTrue(g.paused());
        assertEquals(at, g.emergencyAt);

        SiteClient.Live live = anon.live("canal34567", 0);
        assertEquals(g.rev, live.game.rev);
        // revs is indexed by team: team 1 published revision 1, and team 2 has none, so it shows
        // -1. No board has been published yet.
        assertEquals(1, live.revs[1]);
        assertEquals(-1, live.revs[2]);
        assertNull(live.board);
    }

    @Test
    public void receiptsAndBoard() throws IOException {
        SiteClient org = new SiteClient(EVENT, PANEL);
        org.publish("canal45678", 1, 1, new byte[]{1});
        SiteClient anon = new SiteClient(EVENT, null);
        // No board exists before publishScore.
        assertNull(anon.board("canal45678"));
        anon.sendReceipt("canal45678", 1, "obj1", "ABC123", "dev1");
        List<SiteClient.Receipt> got = org.receipts("canal45678");
        assertEquals(1, got.size());
        assertEquals("obj1", got.get(0).objectiveId);
        assertEquals("ABC123", got.get(0).receipt);
        assertEquals(1, got.get(0).team);

        Map<String, Object> board = Json.map();
        Map<String, Object> blue = Json.map();
        blue.put("points", 30.0);
        Map<String, Object> yellow = Json.map();
        yellow.put("points", 10.0);
        // The teams list is in team order, so item 0 becomes points[1] and item 1 becomes
        // points[2].
        board.put("teams", java.util.Arrays.<Object>asList(blue, yellow));
        Map<String, Object> item = Json.map();
        item.put("team", 1.0);
        item.put("oid", "obj1");
        board.put("history", java.util.Arrays.<Object>asList(item));
        org.publishScore("canal45678", board, true);
        SiteClient.Board b = anon.board("canal45678");
        assertEquals(30, b.points[1]);
        assertEquals(10, b.points[2]);
        assertEquals("obj1", b.oids.get(0));
        // live carries the published board as well.
        assertEquals(30, anon.live("canal45678", 0).board.points[1]);
    }
}
