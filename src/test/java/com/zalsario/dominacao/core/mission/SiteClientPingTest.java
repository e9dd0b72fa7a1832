/*
 * Checks SiteClient.ping against SiteStandIn. The right panel password passes, and a wrong or
 * missing one throws an IOException whose message is compared word for word. One server is started
 * for the whole class and stopped after it.
 */
package com.zalsario.dominacao.core.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sitestub.SiteStandIn;

/**
 * SiteClient.ping against the site stand-in (stubs/java/sitestub) on port 443, at the event
 * site's address. Needs the surefire argLine: -Djdk.net.hosts.file=stubs/hosts and
 * stubs/site.p12 as the trust store. Panel password from stubs/site-data.properties.
 */
public class SiteClientPingTest {

    static final String EVENT_URL = "https://evento.example";   // SiteSync.DEFAULT_URL

    @BeforeClass
    public static void startSite() throws IOException {
        SiteStandIn.start(443);
    }

    @AfterClass
    public static void stopSite() {
        // Stopping frees port 443, which SiteClientStandInTest binds again.
        SiteStandIn.stop();
    }

    @Test
    public void pingWithThePanelPasswordSucceeds() throws IOException {
        // Success here is only the absence of an exception.
        new SiteClient(EVENT_URL, "painel-teste-123").ping();
    }

    @Test
    public void pingWithAWrongPasswordFailsWithTheSiteError() {
        try {
            new SiteClient(EVENT_URL, "senha-errada").ping();
            fail("a wrong panel password must be refused");
        } catch (IOException refused) {
            // The exact message must reach the caller unchanged.
            assertEquals("Senha do painel incorreta.", refused.getMessage());
        }
    }

    @Test
    public void pingWithoutPasswordFails() {
        try {
            new SiteClient(EVENT_URL, null).ping();
            fail("a call without password must be refused");
        } catch (IOException refused) {
            assertEquals("Senha do painel não informada.", refused.getMessage());
        }
    }
}
