/*
 * Drives a MissionHost built from the rules mission, a fixed map and the access code. Requests
 * first go through handle() with a caller address, then through MissionServer on loopback with
 * MissionLink. Time comes from the now array, so the tests move the clock instead of waiting.
 */
package com.zalsario.dominacao.core.mission;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MissionNetTest {

    private static final byte[] MAP = MissionFilesTest.jpeg(100_000);
    /**
     * A one-element array, so the clock lambda reads a value the tests can change.
     */
    private final long[] now = {1_000};
    private final MissionHost host = new MissionHost(MissionRulesTest.rules(), new MissionState(), MAP,
            "012345", () -> now[0]);

    private static Map<String, Object> req(String op, Object... kv) {
        Map<String, Object> m = Json.map();
        m.put("op", op);
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> hello(String code) {
        return req("hello", "code", code, "name", "Ana", "team", 1.0, "dev", "dev1");
    }

    private Map<String, Object> call(Map<String, Object> r, String ip) {
        MissionHost.Response res = host.handle(Json.write(r), ip);
        return Json.parseObject(res.json, Integer.MAX_VALUE);
    }

    @Test
    public void hostWantsTheAccessCodeThenServesMapAndSync() {
        // Five wrong codes from one address lock it, so even the right code then gets locked,
        // while another address signs in. A minute later the first address is let in.
        for (int i = 0; i < 5; i++) assertEquals("code", call(hello("999999"), "10.0.0.9").get("err"));
        assertEquals("locked", call(hello("012345"), "10.0.0.9").get("err"));
        Map<String, Object> in = call(hello("012345"), "10.0.0.7");       // another address
        assertEquals(true, in.get("ok"));
        now[0] += 60_000;
        assertEquals(true, call(hello("012345"), "10.0.0.9").get("ok"));
        String token = Json.str(in, "token", "", 64);
        assertEquals(32, token.length());
        assertEquals("m", Json.obj(in, "mission").get("id"));
        assertEquals((double) MAP.length, in.get("mapLen"));

        assertEquals("auth", call(req("map", "token", "x"), "10.0.0.7").get("err"));
        MissionHost.Response map = host.handle(Json.write(req("map", "token", token)), "10.0.0.7");
        // The map is returned as the host's own array, not a copy.
        assertSame(MAP, map.binary);

        MissionEvent e = MissionRulesTest.ev("dev1-1", MissionEvent.COMPLETE, "v");
        e.reached = true;
        Map<String, Object> sync = call(req("sync", "token", token, "since", 0.0,
                "events", Arrays.asList(e.toJson(false))), "10.0.0.7");
        // The result echoes the event id with code 0, the version goes to 1 and the new state is
        // sent. The completer's name comes from the hello, not from the event.
        assertEquals(Arrays.asList(Json.parseObject("{\"id\":\"dev1-1\",\"r\":0}", 99)), sync.get("results"));
        assertEquals(1.0, sync.get("ver"));
        assertNotNull(Json.obj(sync, "state"));
        assertEquals("Ana", host.stateCopy().status("v").by);
        // Asking since the current version returns no state.
        Map<String, Object> idle = call(req("sync", "token", token, "since", 1.0), "10.0.0.7");
        assertNull(idle.get("state"));
        // An unknown op without a token is answered with bad.
        assertEquals("bad", call(req("nope"), "10.0.0.7").get("err"));
    }

    @Test
    public void serverAnswersLinkRequestsOverLoopback() throws IOException {
        int free;
        // Binding port 0 and closing at once finds a port that was free a moment before.
        try (ServerSocket s = new ServerSocket(0)) { free = s.getLocalPort(); }
        MissionServer server = new MissionServer(host);
        int port = server.start(free, false);                 // no UDP discovery
        try {
            MissionLink.Reply in = MissionLink.request("127.0.0.1", port, hello("012345"));
            assertEquals(true, in.json.get("ok"));
            assertNull(in.binary);
            MissionLink.Reply map = MissionLink.request("127.0.0.1", port,
                    req("map", "token", in.json.get("token")));
            assertArrayEquals(MAP, map.binary);
            assertEquals("code", MissionLink.request("127.0.0.1", port, hello("1")).json.get("err"));
        } finally {
            server.stop();
        }
    }
}
