package com.zalsario.dominacao.core.mission;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

    @Test
    public void writesOneLineAndParsesBackOrFailsWithJsonError() {
        Map<String, Object> m = Json.map();
        m.put("s", "a\"b\\c\nd\u0001é");
        m.put("n", 3.0);
        m.put("f", -1.5);
        m.put("t", 1.7e12);
        m.put("l", Arrays.asList(true, null));
        m.put("o", Json.map());
        String w = Json.write(m);
        assertEquals("{\"s\":\"a\\\"b\\\\c\\nd\\u0001é\",\"n\":3,\"f\":-1.5,\"t\":1700000000000,"
                + "\"l\":[true,null],\"o\":{}}", w);
        Map<String, Object> back = Json.parseObject(w, w.length());
        assertEquals(m.get("s"), back.get("s"));
        assertEquals(3.0, back.get("n"));
        assertEquals(1.7e12, back.get("t"));
        assertEquals(Arrays.asList(true, null), back.get("l"));
        assertEquals("é\u2603/", Json.parseObject(" {\"u\" : \"\\u00e9\\u2603\\/\"} ", 99).get("u"));

        StringBuilder deep = new StringBuilder("{\"a\":");
        for (int i = 0; i < 200; i++) deep.insert(5, '[').append(']');
        deep.append('}');
        String[] bad = {"", "[]", "{", "{\"a\":}", "{\"a\":1,}", "{\"a\":01}", "{\"a\":\"x\ny\"}",
                "{\"a\":1} x", "{'a':1}", "{\"a\":tru}", "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}",
                "{\"a\":1e999}", "{\"a\":-}", deep.toString()};
        for (String b : bad) {
            try { Json.parseObject(b, 10_000); fail(b); } catch (Json.Error expected) { }
        }
        try { Json.parseObject("{\"a\":12}", 7); fail("too long"); } catch (Json.Error expected) { }

        // Tolerant getters: wrong type or absence gives the default, limits apply.
        Map<String, Object> g = Json.parseObject("{\"s\":\"abcdef\",\"n\":\"7\",\"i\":1e10,\"d\":2.9}", 99);
        assertEquals("abc", Json.str(g, "s", null, 3));
        assertEquals(5, Json.integer(g, "n", 5, 0, 10));
        assertEquals(100, Json.integer(g, "i", 0, 0, 100));
        assertEquals(2, Json.integer(g, "d", 0, 0, 100));
        assertEquals(10_000_000_000L, Json.lng(g, "i", 0));
        assertTrue(Json.list(g, "s").isEmpty());
        assertNull(Json.obj(g, "x"));
    }
}
